/*
 * Builds a radio group with one option per invitation action and submits the option the user
 * checks as the invitation's answer. Call order matters: the constructor validates input and
 * parses any stored answer, and init must then run before any check, because it sets the manager
 * and the radio group. An invitation that already has an answer type is shown read-only. Accept or
 * tentative on an event-sharing invitation needs a target calendar: the shared calendar holding
 * the event is used, or else the user is asked in a dialog, and cancelling that dialog resets the
 * group. Submitting writes the answer JSON into the invitation, sends it through
 * InvitationsManager, may update the user's attendee status and notifies the listener. Failed
 * checks are routed through CrashReporter.throwRuntimeException.
 */
package ru.pelraro.calendar.utils;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;
import java.util.List;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.dialog.SelectCalendarDialog;
import ru.pelraro.calendar.entities.Action;
import ru.pelraro.calendar.entities.Answer;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.ObjectData;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.managers.InvitationsManager;
import ru.pelraro.calendar.ui.views.RobotoRadioButton;

public class InvitationAnswerHelper implements CompoundButton.OnCheckedChangeListener,
        SelectCalendarDialog.OnCalendarSelectedListener, DialogInterface.OnCancelListener {

    /**
     * Fired after each answer has been handed to the manager.
     */
    public interface OnInvitationAnswerListener {
        void onAnswerChanged();
    }

    private final DialogInterface.OnClickListener mDialogListener;
    private final Invitation mInvitation;
    private final View mView;
    private final List<Action> mActions;
    private final LayoutInflater mInflater;
    private InvitationsManager mInviteManager;
    /**
     * Set to false once a stored answer is shown. This stops the setChecked calls in showAnswer,
     * and any later taps, from submitting again.
     */
    private boolean canUserAnswer = true;
    private WeakReference<BaseActivity> mWeakActivity;
    private Answer mAnswer;
    private Invitation.Category mCategory;
    private RadioGroup mAnswersRGroup;
    /**
     * Assigned only when a shared calendar is found, and kept for later answers.
     */
    private String mSharedCalendarUid;
    private OnInvitationAnswerListener mListener;

    /**
     * Preconditions: actions must be non-empty, the category must parse, and weakActivity must
     * still hold an activity, since it is dereferenced here. If the invitation has no parseable
     * answer, a fresh Answer with no type is used.
     */
    public InvitationAnswerHelper(View view, List<Action> actions, Invitation invitation, WeakReference<BaseActivity> weakActivity, DialogInterface.OnClickListener dialogListener) throws IllegalStateException {
        mView = view;
        if (CollectionUtils.isEmpty(actions)) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Actions cannot be empty!"));
        }
        mActions = actions;
        mInvitation = invitation;
        mCategory = Invitation.Category.fromString(mInvitation.getCategory());
        if (mCategory == null) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Invitations category cannot be empty!"));
        }
        mDialogListener = dialogListener;
        mWeakActivity = weakActivity;
        mInflater = LayoutInflater.from(mWeakActivity.get().getApplicationContext());
        mAnswer = JsonUtil.convertObject(mInvitation.getAnswer(), Answer.class);
        if (mAnswer == null) {
            mAnswer = new Answer();
        }
    }


    public void setOnInvitationAnswerListener(OnInvitationAnswerListener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds the group from scratch, so calling init again does not duplicate buttons. Each
     * button carries its action link as its tag, which is later mapped back to an answer type. The
     * last button is flagged, and every button gets equal weight.
     */
    public void init(InvitationsManager manager, int radioGroupId) throws IllegalStateException {
        mInviteManager = manager;
        mAnswersRGroup = (RadioGroup) mView.findViewById(radioGroupId);
        if (mAnswersRGroup == null) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Radio Group cannot be null!"));
        }
        mAnswersRGroup.setVisibility(View.VISIBLE);
        mAnswersRGroup.removeAllViews();
        mCategory = Invitation.Category.fromString(mInvitation.getCategory());

        Action action;
        RobotoRadioButton r;
        int length = mActions.size();
        for (int i = 0; i < length; i++) {
            action = mActions.get(i);
            r = (RobotoRadioButton) mInflater.inflate(R.layout.rb_invitation, null);
            r.setText(action.getTitle());
            r.setVisibility(View.VISIBLE);
            r.setTag(action.getLink());
            r.setOnCheckedChangeListener(this);
            if ((i + 1) == length) {
                r.setIsLastButton(true);
            } else {
                r.setIsLastButton(false);
            }
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            r.setLayoutParams(params);
            mAnswersRGroup.addView(r);
        }

        // A stored answer type makes the group read-only, showing that answer as the checked
        // option.
        if (!TextUtils.isEmpty(mAnswer.getType())) {
            canUserAnswer = false;
            showAnswer();
        }
    }


    /**
     * Acts only when a button becomes checked and answering is still allowed. A tag whose link
     * matches no answer type is reported through CrashReporter.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        if (checked && canUserAnswer) {
            String actionLink = buttonView.getTag().toString();
            Answer.AnswerType type = parseActionLink(actionLink);
            if (type == null) {
                CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Answer type cannot be empty!"));
            }

            // Disables every option first, so a second answer cannot start while this one is
            // pending; onCancel is the only path that re-enables them.
            changeEnableStateRadioGroup(false);

            // The type is stored before branching, so every later buildAnswer serializes it.
            mAnswer.setType(type.getName());

            switch (type) {
                case ACCEPT:
                case TENTATE:
                    switch (mCategory) {
                        // A calendar found for the event skips the dialog; otherwise the dialog's
                        // choice arrives later through onCalendarSelected.
                        case EVENT_SHARING:
                            processEventFromSharedCalendar();
                            if (TextUtils.isEmpty(mSharedCalendarUid)) {
                                openSelectCalendarDialog();
                            } else {
                                onCalendarSelected(mSharedCalendarUid);
                            }
                            break;
                        case CALENDAR_SHARING:
                            // Calendar sharing answers with the shared calendar's own uid and
                            // color from the invitation data.
                            mAnswer.setCalendar(mInvitation.getData().getUid());
                            mAnswer.setColor(mInvitation.getData().getColor());
                            buildAnswer();
                            addAttendee();
                            break;
                        default:
                            break;
                    }
                    break;
                // Decline only submits the answer; no attendee status is changed.
                case DECLINE:
                    buildAnswer();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * buildAnswer must run before addAttendee, because addAttendee reads the answer type back from
     * the invitation JSON that buildAnswer writes.
     */
    @Override
    public void onCalendarSelected(String uid) {
        mAnswer.setCalendar(uid);
        buildAnswer();
        addAttendee();
    }

    /**
     * Re-enables and unchecks every option so the user can choose again; canUserAnswer stays true.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        defaultStateRadioGroup();
    }

    /**
     * Checks the button whose link maps to the stored type and unchecks the others, then disables
     * them all. An unknown stored type is reported through CrashReporter.
     */
    private void showAnswer() {
        Answer.AnswerType type = Answer.AnswerType.fromString(mAnswer.getType());
        if (type == null) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Type cannot be null!"));
        }
        int length = mAnswersRGroup.getChildCount();
        RobotoRadioButton r;
        String actionLink;
        for (int i = 0; i < length; i++) {
            r = (RobotoRadioButton) mAnswersRGroup.getChildAt(i);
            actionLink = r.getTag().toString();
            if (type.equals(parseActionLink(actionLink))) {
                r.setChecked(true);
            } else {
                r.setChecked(false);
            }
        }
        changeEnableStateRadioGroup(false);
    }

    /**
     * Requires init to have supplied a manager. The answer is serialized into the invitation
     * first, so the manager sends the current type and calendar.
     */
    private void buildAnswer() {
        if (mInviteManager == null) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("InvitationManager cannot be null!!!"));
        }

        mInvitation.setAnswer(JsonUtil.generateJson(mAnswer));
        mInviteManager.answerInvitation(mInvitation, mDialogListener);
        notifyCountChanges();
    }

    /**
     * Only RadioButton children are affected; other child views keep their state.
     */
    private void changeEnableStateRadioGroup(boolean enabled) {
        int count = mAnswersRGroup.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = mAnswersRGroup.getChildAt(i);
            if (v instanceof RadioButton) {
                v.setEnabled(enabled);
            }
        }
    }

    private void defaultStateRadioGroup() {
        int count = mAnswersRGroup.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = mAnswersRGroup.getChildAt(i);
            if (v instanceof RadioButton) {
                v.setEnabled(true);
                ((RadioButton) v).setChecked(false);
            }
        }
    }

    private void notifyCountChanges() {
        if (mListener != null) {
            mListener.onAnswerChanged();
        }
    }

    /**
     * Preselects the calendar saved under "Last_calendar", or null if there is none. Cancelling
     * the dialog routes to onCancel, which resets the group.
     */
    private void openSelectCalendarDialog() {
        if (mWeakActivity != null) {
            BaseActivity activity = mWeakActivity.get();
            String calendarUid = PrefUtil.getInstance(activity.getApplicationContext()).loadString("Last_calendar", null);
            SelectCalendarDialog dialog = new SelectCalendarDialog(activity, this, calendarUid, true);
            dialog.setOnCancelListener(this);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Matches by substring in a fixed order: accept, then decline, then tentate. The first match
     * wins, so a link containing both the accept and decline names yields ACCEPT. A link that
     * matches none of them yields null.
     */
    private Answer.AnswerType parseActionLink(String actionLink) {
        if (TextUtils.isEmpty(actionLink)) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalArgumentException("Link cannot be empty!"));
        }
        Answer.AnswerType type = null;
        if (actionLink.contains(Answer.AnswerType.ACCEPT.getName())) {
            type = Answer.AnswerType.ACCEPT;
        } else if (actionLink.contains(Answer.AnswerType.DECLINE.getName())) {
            type = Answer.AnswerType.DECLINE;
        } else if (actionLink.contains(Answer.AnswerType.TENTATE.getName())) {
            type = Answer.AnswerType.TENTATE;
        }
        return type;
    }

    /**
     * Requires a session email, invitation data and a non-empty attendee list. Only the first
     * attendee whose email equals the session email gets a status, mapped from the answer type now
     * stored in the invitation. If no attendee matches, the list is left unchanged. The list is
     * then set back on the data.
     */
    private void addAttendee() throws IllegalStateException {
        UserSession session = UserSession.restore(mWeakActivity.get());
        String userEmail = session.getEmail();
        PrefUtil.getInstance(mWeakActivity.get().getApplicationContext()).loadString("user", null);
        if (TextUtils.isEmpty(userEmail)) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Email  cannot be empty!"));
        } else {
            ObjectData data = mInvitation.getData();
            if (data != null) {
                List<Attendee> attendees = data.getAttendees();
                if (CollectionUtils.isEmpty(attendees)) {
                    CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Attendees  cannot be empty!"));
                }
                Answer answer = JsonUtil.convertObject(mInvitation.getAnswer(), Answer.class);
                Answer.AnswerType type = Answer.AnswerType.fromString(answer.getType());
                for (Attendee attendee : attendees) {
                    if (userEmail.equals(attendee.getEmail())) {
                        switch (type) {
                            case ACCEPT:
                                attendee.setStatus(Status.ACCEPTED.getStatus());
                                break;
                            case TENTATE:
                                attendee.setStatus(Status.TENTATIVE.getStatus());
                                break;
                            case DECLINE:
                                attendee.setStatus(Status.DECLINED.getStatus());
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
                data.setAttendees(attendees);
            } else {
                CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Object data cannot be null!"));
            }
        }
    }

    /**
     * Looks up the calendar that holds the invitation's event in the manager's database; when none
     * is found, any earlier uid is kept.
     */
    private void processEventFromSharedCalendar() {
        ObjectData data = mInvitation.getData();
        Calendar calendar = mInviteManager.getDatabase().getSharedCalendarByEventUid(data.getUid());
        if (calendar != null) {
            mSharedCalendarUid = calendar.getUid();
        }
    }
}
