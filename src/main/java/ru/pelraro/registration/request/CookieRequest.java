/*
 * Authorization request aimed at a URL supplied by the caller. When the resource flag
 * has_ugly_registration_redirect_url is true, the URL's scheme and authority are replaced with
 * those of the host provider. It implements three visitor interfaces, so signup, secret and
 * registration visitors can each dispatch on this type.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.AuthorizeRequest;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "CookieRequest")
public class CookieRequest extends AuthorizeRequest
        implements SignupExecution, SecretCommandExecution, RegistrationCommandExecution
{
	private static final Log LOG = Log.getLog(CookieRequest.class);
	private final boolean mIsUrlUgly;
	private final String url;

	protected CookieRequest(Context context, HostProvider hostProvider, String mUglyUrl)
	{
		super(context, hostProvider);
		// The flag is read once from resources, so it cannot change for the life of the request.
		mIsUrlUgly = context.getResources().getBoolean(
		        R.bool.has_ugly_registration_redirect_url);
		url = mUglyUrl;
	}

	@Override
	protected Uri createUrl(HostProvider mHostProvider)
	{
		Uri uri = Uri.parse(url);
		if (mIsUrlUgly)
		{
			Uri truuu = mHostProvider.getUrlBuilder().build();
			uri = uri.buildUpon().scheme(truuu.getScheme()).authority(truuu.getAuthority())
			        .build();
		}
		return uri;
	}

	@Override
	protected String getLogTag()
	{
		return null;
	}

	@Override
	public void onExecuteCommand(SignupVisitor visitor)
	{
		// Each overload hands this instance to the matching visitor's visit method.
		visitor.visit(this);
	}

	@Override
	public void onExecuteCommand(SecretVisitor visitor)
	{
		visitor.visit(this);
	}

	@Override
	public void onExecuteCommand(RegistrationVisitor visitor)
	{
		visitor.visit(this);
	}

}
