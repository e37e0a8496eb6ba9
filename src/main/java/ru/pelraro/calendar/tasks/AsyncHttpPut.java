package ru.pelraro.calendar.tasks;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.HttpResultInfo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.server.RestHelper;
import ru.pelraro.calendar.server.response.AbstractResponse;
import ru.pelraro.calendar.server.response.PostCalendarResponse;
import ru.pelraro.calendar.server.response.PostEventResponse;
import ru.pelraro.calendar.server.response.PostTodoResponse;
import ru.pelraro.calendar.server.response.UserResponse;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.entity.EntityConverter;
import ru.pelraro.calendar.utils.log.L;

public class AsyncHttpPut extends AbstractHttpRequest implements Runnable {

    /**
     * Only this code counts as a successful update in checkHttpStatus.
     */
    private static final int EXPECTED_STATUS = 202;

    /**
     * Both fields are set once from the request and pick the URL format, the response class and
     * the SQLite task.
     */
    private final Task mTask;

    private final BaseEntity mEntity;

    public AsyncHttpPut(OnBackgroundTaskCallback<AbstractRequest> callback, HttpCalendarRequest request) {
        super(callback, request);
        mTask = request.getTask();
        mEntity = request.getEntity();
    }

    @Override
    public void run() {
        try {
            // Serialisation failures are caught like network failures, and nothing is sent.
            mJsonToSend = EntityConverter.toJsonString(mTask.getEntityToSend(), mEntity);
            AbstractResponse response = doRequestPUT();
            checkResponse(response);
            parseResponse(response);
            callbackMainThread(mRequest);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            catchException(e);
        } catch (HttpClientErrorException e) {
            // HttpClientErrorException must be caught before its superclass RestClientException.
            // Unauthorized replies map to the shared unauthorized exception, and anything else to
            // a no-connection error.
            e.printStackTrace();
            if (Validator.isUnauthorized(e, mRequest.getRequestInfo().getContext())) {
                catchException(CalendarApplication.getUnauthorizedException());
            } else {
                catchException(new IllegalStateException("There is not inter;knet connection!"));
            }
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
            // UnsupportedEncodingException and UnknownHostException must be caught before their
            // superclass IOException.
            e.printStackTrace();
            catchException(e);
        } catch (IOException e) {
            e.printStackTrace();
            catchException(e);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            catchException(e);
        } catch (Exception e) {
            e.printStackTrace();
            catchException(e);
        }
    }

    @Override
    protected String getStringHttpResponse(String url, StringEntity stringEntity) throws Exception {
        // The entity is set unconditionally, so every PUT carries the JSON body.
        HttpPut put = RestHelper.getPut(mRequest.getRequestInfo().getSession());
        URL lUrl = new URL(url);
        put.setURI(lUrl.toURI());
        put.setEntity(stringEntity);
        return executeHttpRequest(put);
    }

    @Override
    protected boolean checkHttpStatus(int status, List<String> errors) {
        // Returns false for any status but 202, e.g. 200, after passing an IllegalStateException
        // with the sent JSON and the server errors to catchException. parsePutResult then skips
        // the save.
        boolean isOk = true;
        if (status != EXPECTED_STATUS) {
            String err = buildHttpErrorMessage(status, EXPECTED_STATUS, mJsonToSend, CalendarUtil.listToString(errors));
            isOk = false;
            catchException(new IllegalStateException(err));
        }
        return isOk;
    }

    private <T extends BaseEntity> AbstractResponse doRequestPUT() throws Exception {
        String uid = null;
        String apiKey = mRequest.getRequestInfo().getSession().getApiKey();
        String url;
        // Every task except PUT_USER names the record in the URL. The uid field is read from the
        // sent JSON, and the template is formatted with the uid first and the API key second. The
        // user template takes only the API key.
        if (mTask != Task.PUT_USER) {
            try {
                JSONObject json = new JSONObject(mJsonToSend);
                uid = json.getString(TableEvents.COLUMN_UID.getName());
            } catch (JSONException e) {
                // A parse failure goes to the crash reporter, and the URL is then built with uid
                // null.
                e.printStackTrace();
                CalendarApplication.CrashReporter.sendException(e);
            }
            url = CalendarApplication.getDevelopmentStage().getApiUrl() + StringUtil.getFormattedString(mTask.getRequestUrl(), uid, apiKey);
        } else {
            url = CalendarApplication.getDevelopmentStage().getApiUrl() + StringUtil.getFormattedString(mTask.getRequestUrl(), apiKey);
        }
        L.verbose("PUT. Json : [%s]", mJsonToSend);
        // The API key is part of the URL, so only the URL template is logged.
        L.verbose("PUT = [%s]", mTask.getRequestUrl());
        String response = getStringHttpResponse(url, new StringEntity(mJsonToSend, "UTF-8"));
        L.verbose("PUT. Response : [%s]", response);
        AbstractResponse result = null;
        // Each response class here must match the cast in parseResponse for the same task.
        switch (mTask) {
            case PUT_TODO:
                result = JsonUtil.convertObject(response, PostTodoResponse.class);
                break;
            case PUT_EVENT:
                result = JsonUtil.convertObject(response, PostEventResponse.class);
                break;
            case PUT_USER:
                result = JsonUtil.convertObject(response, UserResponse.class);
                break;
            case PUT_CALENDAR:
                result = JsonUtil.convertObject(response, PostCalendarResponse.class);
                break;
        }
        return result;
    }

    private void parseResponse(AbstractResponse response) {
        // The request entity must have a non-empty uid. Otherwise the thrown
        // IllegalArgumentException reaches catchException and the callback is skipped.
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
            case PUT_TODO:
                result.setTask(SqliteTask.INSERT_TODO);
                result.setEntity(((PostTodoResponse) response).getData());
                parsePutResult(result, response);
                break;
            case PUT_EVENT:
                result.setTask(SqliteTask.INSERT_EVENT);
                result.setEntity(((PostEventResponse) response).getData());
                parsePutResult(result, response);
                break;
            case PUT_USER:
                result.setTask(SqliteTask.INSERT_USER);
                // The user reply carries a list, and only its first element is stored. An empty
                // list throws, and run() hands the exception to catchException.
                result.setEntity((BaseEntity) ((UserResponse) response).getData().get(0));
                parsePutResult(result, response);
                break;
            case PUT_CALENDAR:
                result.setTask(SqliteTask.INSERT_CALENDAR);
                result.setEntity(((PostCalendarResponse) response).getData());
                parsePutResult(result, response);
                break;
        }
    }

    private void parsePutResult(HttpResultInfo result, AbstractResponse response) {
        // A 404 deletes the record with this uid from the task's table. Otherwise the result is
        // saved only when the status is 202.
        int status = response.getStatus();
        if (status == 404) {
            removeNotExistEntity(result.getUid(), result.getTask().getTable());
        } else if (checkHttpStatus(status, response.getErrors())) {
            saveHttpResultIntoDatabase(result);
        }
    }

}
