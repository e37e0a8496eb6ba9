/*
 * Supplies the parameter list for signing a POST request: the POST body parameters first, then the
 * URI's own parameters that List.contains does not find among them.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PostSignCreator extends UriSignCreator {
    private List<NameValuePair> mPostParams;

    public PostSignCreator(Uri uri, List<NameValuePair> postParams) {
        super(uri);
        mPostParams = postParams;
    }

    @Override
    public List<NameValuePair> getParams(Uri uri) {
        List<NameValuePair> params = super.getParams(uri);
        // Copies the POST list so the stored list is not modified.
        List<NameValuePair> resultParams = new ArrayList<>(mPostParams);
        for (NameValuePair p : params) {
            if (!mPostParams.contains(p)) {
                resultParams.add(p);
            }
        }
        return resultParams;
    }
}
