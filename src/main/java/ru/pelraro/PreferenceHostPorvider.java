/*
 * Builds request URLs and client identification for one service, named by sysName. The scheme and
 * host come from default shared preferences and fall back to string-resource defaults, so a stored
 * override redirects all later builders until resetDefaults removes it. getPlatformSpecificParams
 * appends fixed client tags, a device id and device info to a caller's builder. It can also append
 * an id taken from an optional options Bundle.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;

import ru.pelraro.deviceinfo.ClientInformation;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PreferenceHostPorvider")
public class PreferenceHostPorvider implements HostProvider
{
	private static final Log LOG = Log.getLog(PreferenceHostPorvider.class);

	public static final String SCHEME_PREFIX = "ru.pelraro.preference_scheme_";
	public static final String HOST_PREFIX = "ru.pelraro.preference_host_";
	private final String mDefHost;
	private final String mDefScheme;
	private final SharedPreferences mPreferences;
	private final String mSchemeKey;
	private final String mHostKey;
	private final Context mApplicationContext;
	/**
	 * Optional and may be null. It is read only for the "extenid" and "deviceInfo" keys.
	 */
	private Bundle mRequestOptions;

	public PreferenceHostPorvider(Context context, String sysName, @StringRes int defScheme, @StringRes int defHost)
	{
		this(context, sysName, defScheme, defHost, null);
	}

	/**
	 * The resource ids are resolved once here, so the defaults are fixed strings for the life of
	 * the object. The context is stored as given, not turned into its application context.
	 */
	public PreferenceHostPorvider(Context context, String sysName, @StringRes int defScheme, @StringRes int defHost, Bundle requestOptions)
	{
		mApplicationContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Keys are prefix plus sysName: sysName "mail" gives "ru.pelraro.preference_host_mail".
		// resetDefaults must build the same keys.
		mSchemeKey = SCHEME_PREFIX + sysName;
		mHostKey = HOST_PREFIX + sysName;
		mDefScheme = context.getString(defScheme);
		mDefHost = context.getString(defHost);
		mRequestOptions = requestOptions;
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
		// Returns the stored override if one exists, otherwise the default resolved in the
		// constructor.
		return mPreferences.getString(mSchemeKey, mDefScheme);
	}

	public String getHost()
	{
		return mPreferences.getString(mHostKey, mDefHost);
	}

	public static void resetDefaults(Context context, String sysName)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String userSchemeKey = PreferenceHostPorvider.SCHEME_PREFIX + sysName;
		String userHostKey = PreferenceHostPorvider.HOST_PREFIX + sysName;

		preferences.edit().remove(userSchemeKey).remove(userHostKey).commit();
	}

	@Override
	public Uri.Builder getUrlBuilder()
	{
		// The host is set with encodedAuthority, so the stored string is used unencoded and may
		// carry a port, such as "example.com:8080".
		Uri.Builder builder = new Uri.Builder().scheme(getScheme()).encodedAuthority(getHost());
		return builder;
	}

	@Override
	public String getUserAgent()
	{
		// The trailing space separates the version. If the package lookup fails, the result is
		// just "mobmail android " with that space.
		String userAgentName = "mobmail android ";
		try
		{
			PackageInfo pInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
			String version = pInfo.versionName;
			userAgentName += version;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LOG.e("error while retrieving app version info", e);
		}
		return userAgentName;
	}

	@Override
	public void getPlatformSpecificParams(Uri.Builder result)
	{
		ClientInformation clientInformation = ClientInformation.newInstance(mApplicationContext);
		result.appendQueryParameter("mp", "android").appendQueryParameter("mmp", "mail").appendQueryParameter("DeviceID", clientInformation.getDeviceId()).appendQueryParameter("client", "mobile");
		// Device info from the options Bundle, if present, takes precedence over the info gathered
		// from the device.
		DeviceInfo deviceInfo = getDeviceInfo(clientInformation);
		deviceInfo.appendQueryParameters(result);
		
		if(mRequestOptions != null)
		{
			String appsflyerid = mRequestOptions.getString("extenid");
			// The Bundle's "extenid" value is sent under the name "appsflyerid" and is omitted
			// when absent.
			if(appsflyerid != null)
			{
				result.appendQueryParameter("appsflyerid", appsflyerid);
			}
		}
	}

	protected DeviceInfo getDeviceInfo(ClientInformation clientInformation)
	{
		// containsKey is checked so that a stored value, even null, wins. The cast requires
		// whatever was put under "deviceInfo" to be a DeviceInfo.
		if(mRequestOptions != null && mRequestOptions.containsKey("deviceInfo"))
		{
			return (DeviceInfo)mRequestOptions.getSerializable("deviceInfo");
		}
		return clientInformation.getDeviceInfo();
	}
}
