/*
 * Static helpers that each send one fixed event name to FlurryAgent.logEvent, with no parameters
 * attached. The registration error helpers all go through sendRegistrationError, which puts the
 * shared "Registration_Error_" prefix on a short code. The class keeps no state, so the helpers
 * can be called in any order and from anywhere.
 */
package ru.pelraro;

import com.flurry.android.FlurryAgent;

public class Flurry
{
	public static void sendTwoFactorWebView()
	{
		FlurryAgent.logEvent("Login_TwoFactor");
	}

	public static void sendLoginActionRestorePassword()
	{
		FlurryAgent.logEvent("Login_Action_RestorePassword");
	}

	public static void sendLoginActionRegistration()
	{
		FlurryAgent.logEvent("Login_Action_Registration");
	}

	public static void sendLoginView()
	{
		FlurryAgent.logEvent("Login_View");
	}

	public static void sendRegistrationView()
	{
		FlurryAgent.logEvent("Registration_View");
	}

	public static void sendRegistrationConfirmation()
	{
		FlurryAgent.logEvent("Registration_Action_SignUp");
	}

	public static void sendRegistrationRequestPhoneCode()
	{
		FlurryAgent.logEvent("Registration_Action_RequestCode ");
	}

	public static void sendRegistrationSuccess()
	{
		FlurryAgent.logEvent("Registration_Action_RegistrationSuccess");
	}

	public static void sendRegistrationFail() 
	{
		FlurryAgent.logEvent("Registration_Action_RegistrationFail");
	}

	public static void sendRegistrationEmailValidatorFailed()
	{
		sendRegistrationError("email_local_validator_failed");
	}

	public static void sendRegistrationSecondNameValidatorFailed()
	{
		sendRegistrationError("second_name_local_validator_failed");
	}

	public static void sendRegistrationFirstNameValidatorFailed()
	{
		sendRegistrationError("first_name_local_validator_failed");
	}

	public static void sendRegistrationSecondNameNameServerError()
	{
		sendRegistrationError("second_name_server_error");
	}

	public static void sendRegistrationFirstNameServerError()
	{
		sendRegistrationError("first_name_server_error");
	}

	public static void sendRegistrationDomainServerError()
	{
		sendRegistrationError("domain_server_error");
	}

	public static void sendRegistrationEmailServerError()
	{
		sendRegistrationError("email_server_error");
	}

	public static void sendRegistrationPasswordServerError()
	{
		sendRegistrationError("password_server_error");
	}

	public static void sendRegistrationPasswordValidatorFailed() {
		sendRegistrationError("password_local_validator_failed");
	}

	/**
	 * Builds the event name by plain concatenation: "email_server_error" becomes
	 * "Registration_Error_email_server_error". A null code yields "Registration_Error_null",
	 * because Java turns null into "null" when concatenating.
	 */
	public static void sendRegistrationError(final String error_code) 
	{
		FlurryAgent.logEvent("Registration_Error_" + error_code);
	}

	public static void sendLoginErrorInvalidLoginOrPassword()
	{
		// Distinct from the generic "Login_Error" sent by sendLoginError, so callers pick the
		// helper that matches the failure they saw.
		FlurryAgent.logEvent("Login_Error_Invalid_Login_Or_Password");		
	}
	
	public static void sendLoginActionCheck()
	{
		FlurryAgent.logEvent("Login_Action_Check");
	}
	
	public static void sendLoginError()
	{
		FlurryAgent.logEvent("Login_Error");
	}
	
	public static void sendLoginErrorServerOrNetworkProblem()
	{
		FlurryAgent.logEvent("Login_Error_Server_Or_Network_Problem");		
	}
	
	public static void sendLogin_ManualSettings_View()
	{
		FlurryAgent.logEvent("Login_ManualSettings_View");
	}
	
	public static void sendOAuthWebView()
	{
		FlurryAgent.logEvent("OAuth_WebView");		
	}
	
	public static void sendOAuthNative()
	{
		FlurryAgent.logEvent("OAuth_Native");		
	}
	
	public static void sendLogin_ManualSettings_Success()
	{
		FlurryAgent.logEvent("Login_ManualSettings_Success");					
	}
}
