/*
 * Forwards task results and unauthorized-state events to whichever activity is attached at the
 * moment. The two delegate listeners are created once, in the constructor, and only their target
 * is swapped on attach and detach, so they outlive any one activity instance.
 */
package ru.pelraro.calendar.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import ru.pelraro.calendar.listeners.DelegateAuthorizedStateListener;
import ru.pelraro.calendar.listeners.DelegateTaskListener;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;

public class RetainedTaskFragment extends Fragment {

    protected DelegateTaskListener mDelegateListener;
    protected DelegateAuthorizedStateListener mUnauthorizedListener;

    public RetainedTaskFragment() {
        mDelegateListener = new DelegateTaskListener();
        mUnauthorizedListener = new DelegateAuthorizedStateListener();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement both interfaces. If this first check fails, the exception is
        // thrown before the task delegate is set. consume runs right after the new activity
        // becomes the delegate.
        if(getActivity() instanceof OnUnAuthorizeStateListener) {
            mUnauthorizedListener.delegate = (OnUnAuthorizeStateListener) getActivity();
            mUnauthorizedListener.consume();
        } else {
            throw new IllegalStateException("Parent Activity must implement interface 'OnUnAuthorizeStateListener'!");
        }

        if (getActivity() instanceof AsyncExecutor.OnAsyncTaskCompleteListener) {
            mDelegateListener.delegate = (AsyncExecutor.OnAsyncTaskCompleteListener) getActivity();
        } else {
            throw new IllegalStateException("Parent Activity must implement interface 'OnAsyncTaskCompleteListener'!");
        }
    }

    @Override
    public void onDetach() {
        // Clearing both targets keeps the delegates from holding or calling the detached activity.
        mUnauthorizedListener.delegate = null;
        mDelegateListener.delegate = null;
        super.onDetach();
    }

    /**
     * Asks the task delegate to consume any result it holds, passing false.
     */
    public void checkTaskExecuted() {
        mDelegateListener.consumeResult(false);
    }

    protected void cleanResults() {
        mDelegateListener.clean();
    }
}
