/*
 * Base for requests sent as POST with a form body. initHostProvider wraps the parent's host
 * provider so that signing covers the POST parameters, and prepareConnection switches the
 * connection to POST and writes the body. getPostParams builds the parameter list once from
 * prepareBodyParams and reuses it for both signing and the body, so the signature matches what is
 * sent. Subclasses supply prepareBodyParams, or override writeRequestBody for other content.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.PostSignCreator;
import ru.pelraro.util.log.Log;

/**
 * Request which use POST streaming for execution Override
 * {@link ru.pelraro.mailbox.cmd.server.HostProvider#sign(android.net.Uri.Builder, ru.pelraro.mailbox.cmd.server.HostProvider.SignCreator)}.
 * Data will be written from {@link #writeRequestBody(java.net.HttpURLConnection)}
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "PostRequest")
public abstract class PostRequest extends SingleRequest
{
    private static final Log LOG = Log.getLog(PostRequest.class);

    /**
     * Filled lazily on the first getPostParams call and then kept, so prepareBodyParams runs once
     * per instance as long as it returns a non-null list.
     */
    private List<NameValuePair> mPostParams;

    /**
     * Passes every call straight to the wrapped provider, except sign.
     */
    private class PostHostProvider implements HostProvider
    {
        private HostProvider mBaseProvider;

        PostHostProvider(HostProvider baseProvider)
        {
            mBaseProvider = baseProvider;
        }

        @Override
        public Uri.Builder getUrlBuilder()
        {
            return mBaseProvider.getUrlBuilder();
        }

        @Override
        public String getUserAgent()
        {
            return mBaseProvider.getUserAgent();
        }

        @Override
        public void getPlatformSpecificParams(Uri.Builder url)
        {
            mBaseProvider.getPlatformSpecificParams(url);
        }

        @Override
        public void sign(Uri.Builder builder, SignCreator signCreator)
        {
            // The SignCreator passed in is replaced by a PostSignCreator built from the URL as it
            // stands now and from the POST parameters, so the signature covers the body fields as
            // well as the query.
            final Uri uri = builder.build();
            mBaseProvider.sign(builder,
                    new PostSignCreator(uri, getPostParams()));
        }
    }

    protected PostRequest(HostProvider initialHostProvider, Context appContext)
    {
        super(initialHostProvider, appContext);
    }

    /**
     * @see SingleRequest
     */
    @Override
    protected HostProvider initHostProvider()
    {
        HostProvider hostProvider = super.initHostProvider();
        // When the parent yields no provider, nothing is wrapped and null passes through.
        if (hostProvider != null)
        {
            hostProvider = new PostHostProvider(hostProvider);
        }
        return hostProvider;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException
    {
        // The parent's setup runs first and the body is written last, because obtaining the output
        // stream commits the request headers; subclasses must therefore set headers before calling
        // this method.
        super.prepareConnection(connection);
        try
        {
            // setDoOutput and the request method must be set before writeRequestBody calls
            // getOutputStream. A ProtocolException is only logged, and the request goes on with
            // whatever method is currently set.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            writeRequestBody(connection);
        } catch (ProtocolException e)
        {
            LOG.e("ProtocolException", e);
        }
    }

    /**
     * Override it to write content Default implementation writes
     * application/x-www-form-urlencoded
     */
    protected void writeRequestBody(HttpURLConnection connection) throws IOException
    {
        try
        {
            // Uses UTF-8 form encoding: for example, params (a, "x y") and (b, "1") give
            // "a=x+y&b=1". The list is the same cached one used for signing.
            StringEntity body = new UrlEncodedFormEntity(getPostParams(), "UTF-8");
            if (body != null)
            {
                OutputStream os = null;
                try
                {
                    os = connection.getOutputStream();
                    body.writeTo(os);
                } finally
                {
                    // flush and close run in finally so the stream is released even when writeTo
                    // throws. Errors while closing are only logged, while an IOException from
                    // writeTo still reaches the caller.
                    if (os != null)
                    {
                        try
                        {
                            os.flush();
                            os.close();
                        } catch (IOException e)
                        {
                            LOG.e("IOException while writing request body", e);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e)
        {
            // On this exception the status becomes ERROR and no body is written.
            setStatus(ResponseStatus.ERROR);
            LOG.e("UnsupportedEncodingException", e);
        }
    }

    /**
     * Return list with post parameters.
     * Note, that this list used for signing too
     * @return list of parameters for POST body
     */
    protected List<NameValuePair> getPostParams()
    {
        if(mPostParams == null)
        {
            mPostParams = prepareBodyParams();
        }
        return mPostParams;
    }

    /**
     * Prepares parameters for POST body. Note, that this list is used for signing too
     * @return list of parameters
     */
    protected abstract List<NameValuePair> prepareBodyParams();
}
