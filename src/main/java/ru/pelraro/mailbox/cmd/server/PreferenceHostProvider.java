/*
 * Supplies the scheme, host, user agent, query parameters and signature for outgoing server
 * requests, with scheme and host kept in default shared preferences under keys built from a
 * caller-chosen prefix. When no preference value is stored, the scheme and host fall back to
 * string resources resolved once in the constructor. getUrlBuilder starts each request URL,
 * getPlatformSpecificParams adds client and device parameters, and sign appends the signature
 * last. resetDefaults removes the stored values, so later reads return the resource defaults
 * again.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.pelraro.deviceinfo.ClientInformation;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Util;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PreferenceHostProvider")
public class PreferenceHostProvider implements HostProvider
{

	public static final String HOST_PREFIX = "ru.pelraro.preference_host_";
	public static final String SCHEME_PREFIX = "ru.pelraro.preference_scheme_";
	private static final Log LOG = Log.getLog(PreferenceHostProvider.class);
	private final SharedPreferences mPreferences;
	private final Context mApplicationContext;
	private final String mSchemeKey, mHostKey;
	private final String mDefScheme, mDefHost;
	/**
	 * Optional per-request extras and may be null; getPlatformSpecificParams and getDeviceInfo
	 * check for null before reading it.
	 */
	private Bundle mRequestOptions;

	public PreferenceHostProvider(Context context, String prefix, int defScheme, int defHost,
	        Bundle options)
	{
		mApplicationContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Prefix "reg" gives the keys "ru.pelraro.preference_scheme_reg" and
		// "ru.pelraro.preference_host_reg". resetDefaults builds the same keys, so both places must
		// change together.
		mSchemeKey = SCHEME_PREFIX + prefix;
		mHostKey = HOST_PREFIX + prefix;
		// defScheme and defHost are string resource ids, resolved here once; a stored preference
		// value always takes priority over them.
		mDefScheme = context.getString(defScheme);
		mDefHost = context.getString(defHost);
		mRequestOptions = options;
	}

	public PreferenceHostProvider(Context context, String prefix, int defScheme, int defHost)
	{
		this(context, prefix, defScheme, defHost, null);
	}

	public SharedPreferences getPreferences()
	{
		return mPreferences;
	}

	public Context getApplicationContext()
	{
		return mApplicationContext;
	}

	public String getHostKey()
	{
		return mHostKey;
	}

	public String getSchemeKey()
	{
		return mSchemeKey;
	}

	public String getScheme()
	{
		return mPreferences.getString(mSchemeKey, mDefScheme);
	}

	public String getHost()
	{
		return mPreferences.getString(mHostKey, mDefHost);
	}

	@Override
	public Uri.Builder getUrlBuilder()
	{
		// encodedAuthority uses the host string without escaping, so a stored value such as
		// "example.org:8080" keeps its port.
		return new Uri.Builder().scheme(getScheme()).encodedAuthority(getHost());
	}

	@Override
	public String getUserAgent()
	{
		// If the package lookup fails, the error is logged and only this prefix is returned,
		// trailing space included.
		String userAgent = "mobmail android ";
		try
		{
			PackageInfo pInfo = mApplicationContext.getPackageManager().getPackageInfo(
			        mApplicationContext.getPackageName(), 0);
			userAgent += pInfo.versionName + " " + pInfo.packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LOG.e("error while retrieving app version info", e);
		}
		return userAgent;
	}

	@Override
	public void getPlatformSpecificParams(Uri.Builder url)
	{
		ClientInformation clientInformation = ClientInformation
		        .newInstance(mApplicationContext);
		// Fixed client parameters go first, then device info, then the advertising id and request
		// extras; UriSignCreator sorts parameters by name, so this order does not change the
		// signature.
		url.appendQueryParameter("mp", "android").appendQueryParameter("mmp", "mail")
		        .appendQueryParameter("DeviceID", clientInformation.getDeviceId())
		        .appendQueryParameter("client", "mobile");
		getDeviceInfo(clientInformation).appendQueryParameters(url);
		String advertisingId = getAdvertisingId();
		if (advertisingId != null)
		{
			url.appendQueryParameter("idfa", advertisingId);
		}
		// Each extra is added only when its bundle string is non-null, for example the bundle key
		// "extenid" becomes the query parameter "appsflyerid".
		if (mRequestOptions != null)
		{
			appendExtraIfExists(url, "appsflyerid", "extenid");
			appendExtraIfExists(url, "current", "authCurrent");
			appendExtraIfExists(url, "first", "authFirst");
		}

	}

	private void appendExtraIfExists(Uri.Builder url, String queryParameterName, String extraTag)
	{
		// Only called after mRequestOptions has been checked for null.
		String value = mRequestOptions.getString(extraTag);
		if (value != null)
		{
			url.appendQueryParameter(queryParameterName, value);
		}
	}

	@Override
	public void sign(Uri.Builder builder, SignCreator creator)
	{
		// Must run after all other parameters are added, because the creator signs the parameters
		// of the URI it was given.
		builder.appendQueryParameter("md5_signature", creator.create());
	}

	protected DeviceInfo getDeviceInfo(ClientInformation clientInformation)
	{
		// A "deviceInfo" entry in the options replaces the device info collected from the client;
		// the stored value must be a DeviceInfo.
		return (mRequestOptions != null) && mRequestOptions.containsKey("deviceInfo") ? (DeviceInfo) mRequestOptions
		        .getSerializable("deviceInfo") : clientInformation.getDeviceInfo();
	}

	protected String getAdvertisingId()
	{
		// A null result means getPlatformSpecificParams leaves out the idfa parameter.
		return Util.getAdvertisingId(mApplicationContext);
	}

	public static void resetDefaults(Context context, String prefix)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String schemeKey = SCHEME_PREFIX + prefix;
		String hostKey = HOST_PREFIX + prefix;
		// commit writes synchronously, so getScheme and getHost called right after this return the
		// resource defaults for this prefix.
		prefs.edit().remove(schemeKey).remove(hostKey).commit();
	}
}
