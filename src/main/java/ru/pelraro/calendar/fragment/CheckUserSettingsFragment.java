/*
 * Retained fragment that shows a progress overlay with the update-user message and starts the
 * GET_USER request. Unauthorized responses go to a DelegateAuthorizedStateListener set in the
 * constructor, and the result goes to the inherited mDelegateListener.
 */
package ru.pelraro.calendar.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.DelegateAuthorizedStateListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;

/**
 * Retained fragment showing the user update progress overlay.
 */
public class CheckUserSettingsFragment extends RetainedTaskFragment {

    /**
     * Message.
     */
    private String mMessage;

    /**
     * Default constructor.
     */
    public CheckUserSettingsFragment() {
        super();
        // Replaces the inherited unauthorized listener with a DelegateAuthorizedStateListener,
        // which loadUser passes to the request.
        mUnauthorizedListener = new DelegateAuthorizedStateListener();
    }

    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
        // Resources are only reachable once the fragment is attached
        mMessage = getString(R.string.prgr__update_user);
        // The layout is inflated with its parent for layout parameters but not attached; the
        // fragment manager attaches it.
        View view = pInflater.inflate(R.layout.layout_progress_overlay, pContainer, false);
        View v = view.findViewById(R.id.progress_overlay_tv);
        // The text is set only when the overlay view is a TextView and the message is non-empty.
        if (v instanceof TextView && !TextUtils.isEmpty(mMessage)) {
            ((TextView) v).setText(mMessage);
        }
        return view;
    }

    /**
     * Loads the user from the server; the result reaches the activity as onTaskCompleted or
     * onTasksCompletedWithError.
     */
    public void loadUser(Context context, UserSession userSession) {
        // Earlier results are cleared before the new request starts.
        cleanResults();
        RequestInfo info = new RequestInfo(context, AbstractRequest.RequestType.HTTP, -1L, userSession);
        HttpCalendarRequest request = new HttpCalendarRequest(info, mUnauthorizedListener);
        request.setQuanity(AbstractRequest.RequestQuanity.SINGLE);
        request.setSingleTaskListener(mDelegateListener);
        request.setTask(Task.GET_USER);
        AsyncExecutor.startHttpRequest(request);
    }
}
