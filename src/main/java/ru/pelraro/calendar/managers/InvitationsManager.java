package ru.pelraro.calendar.managers;

import android.content.DialogInterface;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.tasks.AbstractBackgroundTask;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.AsyncLoadCountInvitations;

/**
 * Answers and removes invitations through the offline queue of the held OfflineManager, counts the
 * unanswered ones, and tells the registered screen when an operation has finished.
 */
public class InvitationsManager implements OnOfflineTaskListener {

    public interface OnInvitationOperationFinishListener {
        void onInvitationOperationFinished();

        void showNonExistDialog(int messageId, DialogInterface.OnClickListener listener);
    }

    private final OfflineManager mOfflineManager;
    private OnInvitationOperationFinishListener mListener;
    private DialogInterface.OnClickListener mDialogListener;

    public InvitationsManager(OfflineManager offlineManager) {
        mOfflineManager = offlineManager;
    }

    public void register(OnInvitationOperationFinishListener listener) {
        mListener = listener;
    }

    public void unregister() {
        mListener = null;
    }

    public CalendarDatabase getDatabase() {
        return mOfflineManager.getDatabase();
    }

    public void loadCountInvitations(AbstractBackgroundTask.OnBackgroundTaskCallback<Integer> callback) {
        AsyncExecutor.startTask(new AsyncLoadCountInvitations(callback, getDatabase()));
    }

    /**
     * The answer is already set on the invitation; it is saved locally and sent to its action URL.
     */
    public void answerInvitation(Invitation invitation, DialogInterface.OnClickListener dialogListener) {
        mDialogListener = dialogListener;
        mOfflineManager.processEntity(invitation, Task.POST_NOTIFICATION, this);
    }

    /**
     * Answered invitations are removed here and on the server, so they no longer count.
     */
    public void removeInvitations() {
        for (Invitation invitation : CursorParser.getInvitationList(
                "SELECT * FROM invitations WHERE answer IS NOT NULL", getDatabase())) {
            mOfflineManager.processEntity(invitation, Task.REMOVE_NOTIFICATION, this);
        }
    }

    @Override
    public void onOfflineTaskProcessed(Task task, BaseEntity entity) {
        if (mListener == null) {
            return;
        }
        if (entity == null && task == Task.POST_NOTIFICATION) {
            mListener.showNonExistDialog(R.string.err__event_not_found, mDialogListener);
        } else {
            mListener.onInvitationOperationFinished();
        }
    }
}
