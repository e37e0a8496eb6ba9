/*
 * Sends one POST to the calendar server on a worker thread. run() first serialises the request
 * entity into mJsonToSend. doRequestPOST() then builds the URL from the task's template and the
 * session API key, sends the request and converts the reply into the response class that matches
 * the task. parseResponse() wraps the reply in an HttpResultInfo, which parsePostResult either
 * saves or, on a 404, uses to delete the local record. An invitation answer takes its own path: a
 * form-encoded body goes to the invitation's action URL instead of the JSON.
 * callbackMainThread(mRequest) is reached only when every step succeeds.
 */
package ru.pelraro.calendar.tasks;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.Answer;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.HttpResultInfo;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TableTodo;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.CrfTokenException;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.server.RestHelper;
import ru.pelraro.calendar.server.response.AbstractResponse;
import ru.pelraro.calendar.server.response.DeviceResponse;
import ru.pelraro.calendar.server.response.PostCalendarResponse;
import ru.pelraro.calendar.server.response.PostEventResponse;
import ru.pelraro.calendar.server.response.PostInvitationResponse;
import ru.pelraro.calendar.server.response.PostTodoResponse;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.entity.EntityConverter;
import ru.pelraro.calendar.utils.log.L;

public class AsyncHttpPost extends AbstractHttpRequest implements Runnable {

    /**
     * checkHttpStatus accepts only this code, and the invitation reply's status is rewritten to it
     * before conversion.
     */
    private static final int EXPECTED_STATUS = 201;

    /**
     * Both fields are copied from the request once in the constructor. They select the URL
     * template, the response class and the SQLite task in every later step.
     */
    private final Task mTask;

    private final BaseEntity mEntity;

    public AsyncHttpPost(OnBackgroundTaskCallback<AbstractRequest> callback, HttpCalendarRequest request) {
        super(callback, request);
        mTask = request.getTask();
        mEntity = request.getEntity();
    }

    @Override
    public void run() {
        try {
            // Serialisation runs inside the try and before anything is sent, so a conversion
            // failure reaches catchException and no request is made. mJsonToSend must be set here
            // because doRequestPOST and checkHttpStatus both read it.
            mJsonToSend = EntityConverter.toJsonString(mTask.getEntityToSend(), mEntity);
            AbstractResponse response = doRequestPOST();
            // checkResponse runs before parseResponse. parseResponse casts the reply to the class
            // that doRequestPOST chose for the same task.
            checkResponse(response);
            parseResponse(response);
            callbackMainThread(mRequest);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            catchException(e);
        } catch (HttpClientErrorException e) {
            e.printStackTrace();
            if (Validator.isUnauthorized(e, mRequest.getRequestInfo().getContext())) {
                catchException(CalendarApplication.getUnauthorizedException());
            } else {
                catchException(new IllegalStateException("There is not internet connection!"));
            }
        } catch (CrfTokenException e) {
            // Unlike every other failure, a CrfTokenException goes to throwException rather than
            // catchException.
            throwException(e);
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            catchException(e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            catchException(e);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            catchException(e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            catchException(e);
        } catch (CertificateException e) {
            e.printStackTrace();
            catchException(e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            catchException(e);
        } catch (RestClientException e) {
            e.printStackTrace();
            if (Validator.isUnauthorized(e, mRequest.getRequestInfo().getContext())) {
                catchException(CalendarApplication.getUnauthorizedException());
            } else {
                catchException(new IllegalStateException("There is not Internet connection!"));
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException and UnknownHostException are IOException subclasses, so
            // they must be caught before the IOException handler.
            e.printStackTrace();
            catchException(e);
        } catch (IOException e) {
            e.printStackTrace();
            catchException(e);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            catchException(e);
        } catch (Exception e) {
            // Anything not listed ends here, such as JSON or cast failures, and unlike the other
            // handlers it prints no stack trace.
            catchException(e);
        }
    }

    @Override
    protected String getStringHttpResponse(String url, StringEntity se) throws Exception {
        HttpPost post;
        // For invitations both arguments are ignored, because buildInvitationHttpPost builds its
        // own URL and form body.
        if (Task.POST_NOTIFICATION.equals(mTask)) {
            post = buildInvitationHttpPost();
        } else {
            post = buildDefaultHttpPost(se, url);
        }
        return executeHttpRequest(post);
    }

    @Override
    protected boolean checkHttpStatus(int status, List<String> errors) {
        // Returns true only for 201. Any other code, e.g. 400, builds a message from the sent JSON
        // and the server's error list, passes it to catchException and returns false, so nothing
        // is saved.
        boolean isOk = false;
        if (status != EXPECTED_STATUS) {
            String err = buildHttpErrorMessage(status, EXPECTED_STATUS, mJsonToSend, CalendarUtil.listToString(errors));
            L.verbose("HttpError. checkHttpStatus");
            catchException(new IllegalStateException(err));
        } else {
            isOk = true;
        }
        return isOk;
    }

    private AbstractResponse doRequestPOST() throws Exception {
        // tempUid carries the uid field of the sent JSON into the response for parseResponse. It
        // stays null for POST_DEVICE, for empty JSON, or when parsing fails.
        String tempUid = null;
        String apiKey = mRequest.getRequestInfo().getSession().getApiKey();
        // The task's URL template takes the API key as its only format argument and is appended to
        // the API base of the current development stage.
        String url = CalendarApplication.getDevelopmentStage().getApiUrl() + StringUtil.getFormattedString(mTask.getRequestUrl(), apiKey);
        // The API key is part of the URL, so only the URL template is logged.
        L.verbose("POST = [%s]", mTask.getRequestUrl());
        L.verbose("POST. JSON = [%s]", mJsonToSend);
        StringEntity se = null;
        // An empty mJsonToSend leaves se null, so buildDefaultHttpPost sends no body.
        if (!TextUtils.isEmpty(mJsonToSend)) {
            se = new StringEntity(mJsonToSend, "UTF-8");
            try {
                JSONObject json = new JSONObject(mJsonToSend);
                if (!Task.POST_DEVICE.equals(mTask)) {
                    tempUid = json.getString(TableTodo.COLUMN_UID.getName());
                }
            } catch (JSONException e) {
                // A parse failure is only printed, and the request is still sent with tempUid
                // null.
                e.printStackTrace();
            }
        }
        String response;
        if (Task.POST_NOTIFICATION.equals(mTask)) {
            response = getStringHttpResponse(url, null);
        } else {
            response = getStringHttpResponse(url, se);
        }
        L.verbose("Post response : [%s]", response);
        AbstractResponse result = null;
        switch (mTask) {
            case POST_CALENDAR:
                result = JsonUtil.convertObject(response, PostCalendarResponse.class);
                result.setTempUid(tempUid);
                break;
            case POST_EVENT:
                result = JsonUtil.convertObject(response, PostEventResponse.class);
                result.setTempUid(tempUid);
                break;
            case POST_TODO:
                result = JsonUtil.convertObject(response, PostTodoResponse.class);
                result.setTempUid(tempUid);
                break;
            case POST_NOTIFICATION: {
                // An empty reply cannot become a JSONObject, so it is rejected with the sent JSON
                // in the message.
                if (TextUtils.isEmpty(response)) {
                    String err = StringUtil.getFormattedString("Response cannot be empty! Json to send : [%s]", mJsonToSend);
                    throw new IllegalStateException(err);
                }
                JSONObject json = new JSONObject(response);
                // The invitation endpoint answers "OK"; map it to the expected status code.
                if (json.has("status")) {
                    String value = json.getString("status");
                    if ("OK".equalsIgnoreCase(value)) {
                        json.put("status", EXPECTED_STATUS);
                    }
                    // The reply is rebuilt from json whenever a status key exists, so the
                    // converter reads the rewritten value. A status other than OK passes through
                    // unchanged.
                    response = json.toString();
                }
                if (TextUtils.isEmpty(response)) {
                    String err = StringUtil.getFormattedString("Response cannot be empty! Json : [%s]", json);
                    throw new IllegalStateException(err);
                }
                result = JsonUtil.convertObject(response, PostInvitationResponse.class);
                result.setTempUid(tempUid);
                break;
            }
            case POST_DEVICE:
                // Device replies get no temp uid.
                result = JsonUtil.convertObject(response, DeviceResponse.class);
                break;
        }
        return result;
    }

    private void parseResponse(AbstractResponse response) {
        // Requires the request entity to have a non-empty uid. Otherwise the
        // IllegalArgumentException reaches catchException through run() and callbackMainThread is
        // skipped. The result holds both the local uid and the temp uid taken from the sent JSON.
        String uid = null;
        if (mEntity != null) {
            uid = mEntity.getUid();
        }
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("Uid cannot be null!");
        }
        HttpResultInfo result = new HttpResultInfo();
        result.setUid(uid);
        result.setNeedRemoveInParentTable(true);
        result.setTempUid(response.getTempUid());
        switch (mTask) {
            case POST_CALENDAR:
                result.setTask(SqliteTask.INSERT_CALENDAR);
                result.setEntity(((PostCalendarResponse) response).getData());
                parsePostResult(result, response);
                break;
            case POST_EVENT:
                result.setTask(SqliteTask.INSERT_EVENT);
                result.setEntity(((PostEventResponse) response).getData());
                parsePostResult(result, response);
                break;
            case POST_TODO:
                result.setTask(SqliteTask.INSERT_TODO);
                result.setEntity(((PostTodoResponse) response).getData());
                parsePostResult(result, response);
                break;
            case POST_NOTIFICATION:
                removeOfflineTask(uid);
                break;
            case POST_DEVICE:
                parsePostResult(result, response);
                break;
            default:
                break;
        }
    }

    private void parsePostResult(HttpResultInfo result, AbstractResponse response) {
        // A 404 deletes the record with this uid from the table of the result's SQLite task. Any
        // other status is saved only if checkHttpStatus accepts it.
        int status = response.getStatus();
        L.verbose("Post. Task : [%s], Status : [%d]", mTask, status);
        if (status == 404) {
            removeNotExistEntity(result.getUid(), result.getTask().getTable());
        } else if (checkHttpStatus(status, response.getErrors())) {
            saveHttpResultIntoDatabase(result);
        }
    }

    private HttpPost buildDefaultHttpPost(StringEntity se, String url) throws IOException, URISyntaxException, UnauthorizedException {
        HttpPost post = RestHelper.getPost(mRequest.getRequestInfo().getSession());
        // new URL throws MalformedURLException, an IOException, for a malformed address, and toURI
        // can throw URISyntaxException; both reach run()'s handlers.
        URL lUrl = new URL(url);
        post.setURI(lUrl.toURI());
        if (se != null) {
            post.setEntity(se);
        }
        return post;
    }

    private HttpPost buildInvitationHttpPost() throws IOException, URISyntaxException, UnauthorizedException {
        HttpPost post = RestHelper.getPostForInvitations(mRequest.getRequestInfo().getSession());
        // Reached only for POST_NOTIFICATION. The answer is stored on the invitation as a JSON
        // string and is parsed here into Answer.
        Invitation invitation = (Invitation) mEntity;
        List<NameValuePair> params = null;
        Answer answer = JsonUtil.convertObject(invitation.getAnswer(), Answer.class);
        switch (Invitation.Category.fromString(invitation.getCategory())) {
            /*
             * Ассоциированный словарь должен быть такой:
             * csrfmiddlewaretoken - crf токен пользователя.
             * <тип ответа>=true, при принятии приглашения на событие доп. поле calendar.
             */
            case EVENT_SHARING: {
                // Accepting an event share also sends the chosen calendar. The capacity of 3 or 2
                // matches the pairs added: calendar, the answer type and the token for an accepted
                // event.
                if (Answer.AnswerType.ACCEPT.equals(Answer.AnswerType.fromString(answer.getType()))) {
                    params = new ArrayList<>(3);
                    params.add(new BasicNameValuePair("calendar", answer.getCalendar()));
                } else {
                    params = new ArrayList<>(2);
                }
                break;
            }
            case CALENDAR_SHARING: {
                params = new ArrayList<>(2);
                break;
            }
        }
        // The answer type itself is used as the field name, with the value "true".
        params.add(new BasicNameValuePair(answer.getType(), "true"));
        String token = mRequest.getRequestInfo().getSession().getApiKey();
        // The session API key is sent as the csrfmiddlewaretoken value.
        params.add(new BasicNameValuePair("csrfmiddlewaretoken", token));
        URL lUrl = new URL(invitation.getAction() + "?client=android&email=" + URLEncoder.encode(mRequest.getRequestInfo().getSession().getEmail(), "UTF-8"));
        post.setURI(lUrl.toURI());
        // The pairs go out as an application/x-www-form-urlencoded body in UTF-8.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        post.setEntity(entity);
        return post;
    }

}
