/*
 * Fetches a captcha as an AsyncTask. onPreExecute shows the progress bar, doInBackground runs the
 * request and decodes the image bytes, and onPostExecute, back on the UI thread, shows the refresh
 * button and the image, then reports success only when both a bitmap and the cookie exist. The
 * nested request builds its URL from the registration host setting and keeps the body and cookie
 * only for a 200 reply. The views are held for the task's whole life; only the callback can be
 * detached.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.Response;
import ru.pelraro.auth.request.SingleRequest;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.registration.request.RegServerRequest;

/**
 * Loads a captcha image (GET /api/v1/captcha on the registration host) into an ImageView; the
 * "mrcu" cookie of the reply ties the typed code to this image and is handed to the callback.
 * The progress bar shows while loading, the refresh button after.
 */
public class LoadCaptchaTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Both methods are called on the UI thread from onPostExecute, and success carries the cookie.
     */
    public interface LoadCaptchaCallback {
        void loadCaptchaSuccess(String cookie);

        void loadCaptchaFail();
    }

    private final CaptchaRequest mRequest;
    /**
     * Not final, because clearCallBackRef sets it to null.
     */
    private LoadCaptchaCallback mCallback;
    private final ImageView mImage;
    private final ProgressBar mProgressBar;
    private final ImageButton mRefreshButton;

    public LoadCaptchaTask(Context context, LoadCaptchaCallback callback, ImageView image, ProgressBar progressBar,
                           ImageButton refreshButton) {
        // The request keeps the application context, not the caller's activity.
        mRequest = new CaptchaRequest(context.getApplicationContext());
        mCallback = callback;
        mImage = image;
        mProgressBar = progressBar;
        mRefreshButton = refreshButton;
    }

    /**
     * The result is still shown in the views, but no longer reported.
     */
    public void clearCallBackRef() {
        mCallback = null;
    }

    @Override
    protected void onPreExecute() {
        mProgressBar.setVisibility(View.VISIBLE);
        // The progress bar takes the refresh button's place while loading.
        mRefreshButton.setVisibility(View.GONE);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Runs the request synchronously on the worker thread; getImage stays null unless the
        // reply was 200.
        mRequest.executeRequest();
        byte[] data = mRequest.getImage();
        // decodeByteArray returns null for bytes it cannot decode, so a missing image and an
        // unreadable one both end as a null bitmap.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mProgressBar.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.VISIBLE);
        // On failure the previously shown image stays in place.
        if (bitmap != null) {
            mImage.setImageBitmap(bitmap);
        }
        if (mCallback != null) {
            // An image without a cookie counts as a failure, since the typed code could not be
            // tied to it.
            if (bitmap != null && mRequest.getCookie() != null) {
                mCallback.loadCaptchaSuccess(mRequest.getCookie());
            } else {
                mCallback.loadCaptchaFail();
            }
        }
    }

    private static class CaptchaRequest extends SingleRequest {

        private byte[] mImage;
        private String mCookie;

        CaptchaRequest(Context context) {
            // Scheme and host come from the preference under RegServerRequest.PREF_KEY, with
            // string resources as defaults.
            super(new PreferenceHostProvider(context, RegServerRequest.PREF_KEY, R.string.registration_default_scheme,
                    R.string.registration_default_host), context);
        }

        @Override
        protected Uri createUrl(HostProvider hostProvider) {
            // Appends the segments to the host's base URL, giving <base>/api/v1/captcha.
            return hostProvider.getUrlBuilder().appendPath("api").appendPath("v1").appendPath("captcha").build();
        }

        @Override
        protected void processResponse(Response response) {
            // Any other status code leaves the image and cookie null, which onPostExecute reports
            // as a failure.
            if (response.getStatusCode() == 200) {
                mImage = response.getData();
                // The cookie named "mrcu" is taken from the connection of this same response.
                mCookie = extractCookie(getConnection(), "mrcu");
                setStatus(ResponseStatus.OK);
            }
        }

        byte[] getImage() {
            return mImage;
        }

        String getCookie() {
            return mCookie;
        }

        @Override
        protected String getLogTag() {
            return "CaptchaRequest";
        }
    }
}
