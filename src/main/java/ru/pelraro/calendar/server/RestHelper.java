/*
 * Builds what each API call needs: a RestTemplate with JSON and form converters and 20-second
 * timeouts, Spring HttpHeaders, an HttpClient header array, and HttpPost, HttpGet, HttpPut and
 * HttpDelete objects preset with the session cookie and fixed headers. Every builder except
 * getTemplate first calls getCookie, so an unauthorized session throws UnauthorizedException
 * before any request or header object is returned. The request objects are created without a URI
 * or body, which callers must set. The Referer value comes from
 * CalendarApplication.getDevelopmentStage() on each call.
 */
package ru.pelraro.calendar.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpProtocolParams;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.ssl.CalendarHttpUtils;
import ru.pelraro.calendar.utils.StringUtil;

/**
 * This class provides helper methods for API requests.
 * Generates configured Http Requests with headers and cookies, as well as parameter templates for different kinds of api requests.
 * 
 */
public class RestHelper {

	/**
	 * Converted to 20000 ms at HTTP_TIMEOUT and used for both the connect timeout and the read
	 * timeout in getTemplate.
	 */
	private static final int TIMEOUT_SECONDS = 20;

	/** Headers template */
	private static final String KEY_CONTENT_TYPE = "Content-Type";
	private static final String KEY_ACCEPT = "Accept";
	private static final String KEY_ORIGIN = "Origin";
	private static final String KEY_USER_AGENT = "User-Agent";
	private static final String KEY_REFERER = "Referer";
	private static final String KEY_HTTP_X_REQUESTED_WITH = "X-Requested-With";
	private static final String VALUE_XML_HTTP_REQUEST = "XMLHttpRequest";
	private static final String KEY_COOKIE = "Cookie";
	private static final String KEY_X_CSRFTOKEN = "X-CSRFToken";			

	private static final String VALUE_ACCEPT = "application/json";		
	private static final String VALUE_CONTENT_TYPE = "application/json; charset=UTF-8";
	/**
	 * Sent only by getPostForInvitations, together with X-Requested-With and Accept.
	 */
	private static final String VALUE_ORIGIN = "https://calendar.example";
	
	/**
	 * Puts the CSRF token first and the session's own cookie string after it. For example, token
	 * abc and cookie sessionid=x give "csrftoken=abc; sessionid=x".
	 */
	private static final String PATTERN__CSRFTOKEN = "csrftoken=%s; %s";

	/**
	 * Built once when the class loads, from the application's version name.
	 */
	private static final String VALUE_USER_AGENT = StringUtil.getFormattedString("Calendar App for Android v.%s",CalendarApplication.getVersionName());
	
	private static final int HTTP_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS);

	/**
	 * REST template using the HttpComponents client implementation
	 */
	public synchronized static RestTemplate getTemplate() {
		MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
		List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
		converters.add(jsonConverter);
		converters.add(new FormHttpMessageConverter());

		// Each template gets a new client from CalendarHttpUtils, with the shared 20-second
		// connect and read timeouts applied to it.
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(CalendarHttpUtils.getNewHttpClient());
		requestFactory.setConnectTimeout(HTTP_TIMEOUT);
		requestFactory.setReadTimeout(HTTP_TIMEOUT);

		RestTemplate rest = new RestTemplate();
		rest.setRequestFactory(requestFactory);
		rest.setMessageConverters(converters);
		rest.getMessageConverters().add(new MappingJacksonHttpMessageConverter());

		return rest;
	}

	/**
	 * Getting headers template
	 */
	public static HttpHeaders getHeaders(UserSession session) throws UnauthorizedException {
		HttpHeaders headers = initHeaders(session);
		return headers;
	}

	/**
	 * Getting the template of Http Post request.
	 * Also adds the Referer and X-Requested-With headers
	 */
	public static HttpPost getPost(UserSession session) throws UnauthorizedException {
		HttpPost post = initHttpPost(session);
		return post;
	}

	/**
	 * Getting a Http Get request template.
	 */
	public static HttpGet getGet(UserSession session) throws UnauthorizedException {
		HttpGet get = initHttpGet(session);
		return get;
	}

	/**
	 * Getting a Http Put template.
	 */
	public static HttpPut getPut(UserSession session) throws UnauthorizedException {
		HttpPut put = initHttpPut(session);
		return put;
	}

	/**
	 * Getting a Http Delete template.
	 */
	public static HttpDelete getDelete(UserSession session) throws UnauthorizedException {
		HttpDelete httpDelete = initHttpDelete(session);
		return httpDelete;
	}

	/**
	 * Returns the Http Post template, which is specified for invitation handling.
	 */
	public static HttpPost getPostForInvitations(UserSession session) throws UnauthorizedException {
		// Unlike getPost, this adds Origin and Accept but sends no Content-Type or User-Agent
		// header.
		HttpPost post = new HttpPost();
		post.addHeader(KEY_COOKIE, getCookie(session));
		post.addHeader(KEY_ORIGIN, VALUE_ORIGIN);
		post.addHeader(KEY_REFERER, CalendarApplication.getDevelopmentStage().getReferrer());
		post.addHeader(KEY_HTTP_X_REQUESTED_WITH, VALUE_XML_HTTP_REQUEST);
		post.addHeader(KEY_ACCEPT, VALUE_ACCEPT);
		return post;
	}

	/**
	 * Create new headers with the session cookie
	 */
	private static HttpHeaders initHeaders(UserSession session) throws UnauthorizedException {
		HttpHeaders headers = new HttpHeaders();

		headers.add(KEY_COOKIE, getCookie(session));
		// Order matters here. The raw Content-Type is added first and setContentType then replaces
		// it, so these headers declare form-urlencoded content; swapping the two lines would
		// change what is sent.
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.add(KEY_CONTENT_TYPE, VALUE_CONTENT_TYPE);
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		headers.setUserAgent(VALUE_USER_AGENT);
		headers.add(KEY_REFERER, CalendarApplication.getDevelopmentStage().getReferrer());
		return headers;
	}

	/**
	 * Get headers template
	 *
	 */
	public static Header[] getDefaultHeaders(UserSession session) throws UnauthorizedException {
		// This is the same header set as the Put and Delete templates (cookie, JSON content type,
		// user agent and referer), as an array for callers that attach headers themselves.
		Header[] headers = new Header[]{
				new BasicHeader(KEY_COOKIE, getCookie(session)),
				new BasicHeader(KEY_CONTENT_TYPE, VALUE_CONTENT_TYPE),
				new BasicHeader(KEY_USER_AGENT, VALUE_USER_AGENT),
				new BasicHeader(KEY_REFERER, CalendarApplication.getDevelopmentStage().getReferrer())
		};
		return headers;
	}

	/**
	 * Create new Http Post from the template
	 */
	private static HttpPost initHttpPost(UserSession session) throws UnauthorizedException {
		HttpPost post = new HttpPost();
		post.addHeader(KEY_COOKIE, getCookie(session));
		post.addHeader(KEY_CONTENT_TYPE, VALUE_CONTENT_TYPE);
		post.addHeader(KEY_REFERER, CalendarApplication.getDevelopmentStage().getReferrer());
		post.addHeader(KEY_USER_AGENT, VALUE_USER_AGENT);
		// X-Requested-With is set only on Posts, here and in getPostForInvitations; the Get, Put
		// and Delete templates omit it.
		post.addHeader(KEY_HTTP_X_REQUESTED_WITH, VALUE_XML_HTTP_REQUEST);
		return post;
	}

	private static HttpGet initHttpGet(UserSession session) throws UnauthorizedException {
		HttpGet get = new HttpGet();
		get.addHeader(KEY_COOKIE, getCookie(session));
		get.addHeader(KEY_CONTENT_TYPE, VALUE_CONTENT_TYPE);
		get.addHeader(KEY_REFERER, CalendarApplication.getDevelopmentStage().getReferrer());

		// The user agent is set both in the request parameters and as a header. Because setHeader
		// replaces any existing User-Agent header, the request carries exactly one.
		HttpProtocolParams.setUserAgent(get.getParams(), VALUE_USER_AGENT);
		get.setHeader("User-Agent", VALUE_USER_AGENT);
		return get;
	}

	/**
	 * Put and Delete get the same four headers: cookie, JSON content type, referer and user agent.
	 */
	private static HttpPut initHttpPut(UserSession session) throws UnauthorizedException {
		HttpPut put = new HttpPut();
		put.addHeader(KEY_COOKIE, getCookie(session));
		put.addHeader(KEY_CONTENT_TYPE, VALUE_CONTENT_TYPE);
		put.addHeader(KEY_REFERER, CalendarApplication.getDevelopmentStage().getReferrer());
		put.addHeader(KEY_USER_AGENT, VALUE_USER_AGENT);
		return put;
	}

	private static HttpDelete initHttpDelete(UserSession session) throws UnauthorizedException {
		HttpDelete httpDelete = new HttpDelete();
		httpDelete.addHeader(KEY_COOKIE, getCookie(session));
		httpDelete.addHeader(KEY_CONTENT_TYPE, VALUE_CONTENT_TYPE);
		httpDelete.addHeader(KEY_REFERER, CalendarApplication.getDevelopmentStage().getReferrer());
		httpDelete.addHeader(KEY_USER_AGENT, VALUE_USER_AGENT);
		return httpDelete;
	}

	public static String getCookie(UserSession session) throws UnauthorizedException {
		// Authorization is checked before anything else, so every request and header builder that
		// calls this throws for a session that is not logged in.
		if (!session.isAuthorized()) {
			throw new UnauthorizedException();
		}

		String cookie;
		// With a CSRF token present, the token is placed in front of the session cookie using
		// PATTERN__CSRFTOKEN; without one, the session cookie is returned unchanged.
		if(session.getCsrfToken() != null) {
			cookie = StringUtil.getFormattedString(PATTERN__CSRFTOKEN, session.getCsrfToken(), session.getCookie());
		} else {
			cookie = session.getCookie();
		}
		
		return cookie;
	}
}
