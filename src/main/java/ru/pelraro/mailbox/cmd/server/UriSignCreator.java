/*
 * Builds an MD5 request signature from a URI's query parameters. The parameters are sorted into a
 * stable order, joined with "&", and a secret string is appended before hashing.
 * PreferenceHostProvider.sign stores the result as md5_signature.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.util.log.Log;
import ru.pelraro.utils.MD5;

public class UriSignCreator implements HostProvider.SignCreator {

	private Uri mUri;
	public static final String SECRET_STRING = "<SIGN_SECRET>";
	private static final Log LOG = Log.getLog(UriSignCreator.class);

	public UriSignCreator(Uri uri) {
		mUri = uri;
	}

	@Override
	public String create() {
		// For parameters b=2 and a=1, the hashed text is the joined a pair, then "&", then the b
		// pair, followed immediately by the secret.
		String data = getUnifiedParamsStr(mUri) + getSecretStr();
		String signMd5 = null;
		try {
			signMd5 = MD5.digest_hex(data);
		} catch (NoSuchAlgorithmException e) {
			LOG.e(e.getMessage(), e);
		}
		// Returns null when MD5 is unavailable, after logging the error.
		return signMd5;
	}

	protected String getUnifiedParamsStr(Uri uri) {
		List<NameValuePair> params = getParams(uri);
		Collections.sort(params, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair object1, NameValuePair object2) {
				// Pairs are ordered by name; when names are equal and both are ParamNameValuePair,
				// getIndex decides the order, so repeated names sort the same way every time.
				int value = object1.getName().compareTo((object2.getName()));
				if (value == 0 && object1 instanceof ParamNameValuePair && object2 instanceof ParamNameValuePair) {
					value = ((ParamNameValuePair) object1).getIndex() - ((ParamNameValuePair) object2).getIndex();
				}

				return value;
			}
		});
		return TextUtils.join("&", params);
	}

	protected List<NameValuePair> getParams(Uri uri) {
		// getQueryParameters returns every value of a name, so "a=1&a=2" produces two pairs named
		// "a".
		List<String> getParamNames = new ArrayList<String>(uri.getQueryParameterNames());
		List<NameValuePair> result = new ArrayList<NameValuePair>();

		for (String key : getParamNames) {
			for (String val : uri.getQueryParameters(key)) {
				result.add(new ParamNameValuePair(key, val));
			}
		}

		return result;
	}

	protected String getSecretStr() {
		return SECRET_STRING;
	}

}
