/*
 * Retained fragment that starts the address book download, so the request outlives activity
 * re-creation. Internet-refusal callbacks go through a delegate that onAttach points at the
 * current activity, followed by a call to consume(), and that onDetach clears. The download result
 * goes to mDelegateListener, inherited from RetainedTaskFragment.
 */
package ru.pelraro.calendar.fragment;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.DelegateInternetRefuseListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;

/**
 * Retained fragment which keeps complex tasks in order to do not miss their results after reconfiguring changes
 */
public class AddressBookFragment extends RetainedTaskFragment {

    private DelegateInternetRefuseListener mDelegateInternetRefuseListener = new DelegateInternetRefuseListener();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AsyncExecutor.OnInternetTaskRefuseListener) {
            mDelegateInternetRefuseListener.delegate = (AsyncExecutor.OnInternetTaskRefuseListener) activity;
            mDelegateInternetRefuseListener.consume();
        }
    }

    @Override
    public void onDetach() {
        mDelegateInternetRefuseListener.delegate = null;
        super.onDetach();
    }

    /**
     * Downloads contacts from server
     *
     * @param context     context for the request
     * @param userSession {@link UserSession}
     */
    public void loadContactsFromServer(Context context, UserSession userSession) {
        // Earlier results are cleared before a new download starts.
        cleanResults();
        // The request uses -1 as its task id.
        RequestInfo info = new RequestInfo(context, AbstractRequest.RequestType.HTTP, -1L, userSession);
        HttpCalendarRequest request = new HttpCalendarRequest(info, mUnauthorizedListener);
        request.setQuanity(AbstractRequest.RequestQuanity.SINGLE);
        request.setSingleTaskListener(mDelegateListener);
        request.setTask(Task.GET_ADDRESS_BOOK);
        request.setInternetRefuseListener(mDelegateInternetRefuseListener);
        AsyncExecutor.startHttpRequest(request);
    }
}
