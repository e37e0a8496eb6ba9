/*
 * Holds an HTTP status code and the body bytes, which are copied on construction and again on
 * getData. getResponseString decodes the body once with the platform default charset, caches the
 * text and then empties the byte array, so getData called after that returns an empty array.
 */
package ru.pelraro.auth.request;

import java.nio.charset.Charset;
import java.util.Arrays;

import ru.pelraro.util.log.Log;

public class Response {
	private static final Log LOG = Log.getLog(Response.class);

	private int mStatusCode;
	private byte[] mData;
	private String mResponseString;

	public Response(int statusCode, byte[] data)
    {
	    mStatusCode = statusCode;
		mData = Arrays.copyOf(data, data.length);
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public byte[] getData() {
		return Arrays.copyOf(mData, mData.length);
	}

	public String getResponseString() {
		if (mData != null && mResponseString == null) {
			mResponseString = new String(mData, Charset.defaultCharset());
			// Once decoded, the bytes are dropped, and later calls return the cached string.
			mData = new byte[0];
		} else if (mData == null) {
			return "";
		}
		return mResponseString;
	}
}
