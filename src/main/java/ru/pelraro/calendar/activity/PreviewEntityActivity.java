package ru.pelraro.calendar.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.AttendeesAdapter;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.Answer;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.ColorHolder;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.ObjectData;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.ValuableString;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.views.ColoredPreviewEntityLayout;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.ImageFactory;
import ru.pelraro.calendar.utils.InvitationAnswerHelper;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.OfflineEntityHolder;

public class PreviewEntityActivity extends BaseActivity implements View.OnClickListener, OnOfflineTaskListener,
        InvitationAnswerHelper.OnInvitationAnswerListener, DialogInterface.OnClickListener, DateTimeUtil.OnDayChangeListener,
BaseActivity.OnActivityUpdateListener{

    /**
     * Keys for onSaveInstanceState. EXTRA_BUNDLE keeps the launching extras, so processUid can
     * still read the day values after the activity is recreated.
     */
    static final String EXTRA_BUNDLE = "bundle";

    static final String EXTRA_TYPE = "type";

    static final String EXTRA_EVENT = "event";

    static final String EXTRA_TODO = "todo";

    static final String EXTRA_INVITATION = "invitation";

    static final String EXTRA_CAN_USER_REMOVE = "canUserRemove";

    static final String EXTRA_CAN_USER_EDIT = "canUserEdit";

    /**
     * Extras of the launching intent. For events not opened from a push, processUid reads the
     * block-day and end-day longs from it.
     */
    private Bundle mBundle;

    /**
     * Month name forms from resources, passed to DateTimeUtil when building time strings.
     */
    private String[] mMonthCases;

    private LinearLayout mPlaceLLayoyt;

    private RobotoTextView mNameTv;

    private RobotoTextView mPlaceTv;

    private RobotoTextView mTimeTv;

    private ColoredPreviewEntityLayout mBaseLLayout;

    /**
     * Decides which of mEvent, mTodo and mInvitation holds the shown entity; the other two may be
     * null or left over from an earlier entity.
     */
    private EntityType mType;

    private Event mEvent;

    private Todo mTodo;

    private Invitation mInvitation;

    /**
     * Data returned by the edit screen. While it is non-null, finishWithEditResult reports
     * RESULT_OK with it instead of RESULT_CANCELED.
     */
    private Intent mChangedData;

    /**
     * Set by processUid and read by showEntity to decide which action-bar buttons appear.
     */
    private boolean canUserRemoveEntity;

    private boolean canUserEditEntity;

    /**
     * True from onResume, or from an activity result, until onStop or finishWithEditResult;
     * onOfflineTaskProcessed does nothing while it is false.
     */
    private boolean isActivityActive;

    /**
     * Set by readExtra. A push launch is always treated as an event and skips reading the day
     * values from the bundle.
     */
    private boolean isFromPushNotification;

    private View mHeaderView;

    private ListView mListView;

    /**
     * Rows for AttendeesAdapter: an optional description, then an optional participants header
     * followed by attendees. It is cleared on every showEntity.
     */
    private final List<Object> mList = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_entity);

        // onDayChanged then sets the inherited isDayChanged flag, which finishWithEditResult puts
        // into the result.
        this.setOnDayChangeListener(this);

        initTools();
        initUi();

        // On first creation the entity is loaded through the intent. After recreation the saved
        // fields are restored as they were, without a database read, and onStart redraws them.
        if (savedInstanceState == null) {
            readExtra(getIntent());
        } else {
            mType = EntityType.findTypeByName(savedInstanceState.getString(EXTRA_TYPE));
            mEvent = (Event) savedInstanceState.getParcelable(EXTRA_EVENT);
            mTodo = (Todo) savedInstanceState.getParcelable(EXTRA_TODO);
            mInvitation = (Invitation) savedInstanceState.getParcelable(EXTRA_INVITATION);
            canUserRemoveEntity = savedInstanceState.getBoolean(EXTRA_CAN_USER_REMOVE);
            canUserEditEntity = savedInstanceState.getBoolean(EXTRA_CAN_USER_EDIT);
            mBundle = savedInstanceState.getBundle(EXTRA_BUNDLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // showEntity runs on every start, so the screen is redrawn after returning from another
        // activity. A NullPointerException from a missing entity or field shows the error dialog,
        // whose button finishes the activity.
        listenInvitations();

        try {
            showEntity();
        } catch (NullPointerException e) {
            showErrorDialog(e);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        isActivityActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Trims the AQuery file cache in the background: when it is larger than the first size, it
        // is cut down toward the second.
        AQUtility.cleanCacheAsync(this, 3000000L, 2000000L);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The type is saved as a string and read back with EntityType.findTypeByName in onCreate,
        // so the two must agree on the name form.
        outState.putString(EXTRA_TYPE, mType.toString());
        outState.putParcelable(EXTRA_EVENT, mEvent);
        outState.putParcelable(EXTRA_TODO, mTodo);
        outState.putParcelable(EXTRA_INVITATION, mInvitation);
        outState.putBoolean(EXTRA_CAN_USER_EDIT, canUserEditEntity);
        outState.putBoolean(EXTRA_CAN_USER_REMOVE, canUserRemoveEntity);
        outState.putBundle(EXTRA_BUNDLE, mBundle);
    }

    /**
     * Reloads only when the update carries at least one extra. The uid comes from whichever entity
     * mType selects, so the same entity is read again by uid and redrawn. An empty uid is reported
     * to the crash reporter and nothing is redrawn.
     */
    @Override
    public void onActivityUpdated(Bundle extras){
        if (extras != null) {
            if (!CollectionUtils.isEmpty(extras.keySet())) {
                String uid = null;
                switch (mType) {
                case NOTIFICATION:
                    uid = ((Invitation) mInvitation).getUid();
                    break;
                case EVENT:
                    uid = ((Event) mEvent).getUid();
                    break;
                case TODO:
                    uid = ((Todo) mTodo).getUid();
                    break;
                default:
                    break;
                }

                if (TextUtils.isEmpty(uid))
                    CalendarApplication.CrashReporter
                            .sendException(new IllegalStateException("Uid cannot be null!"));
                else {
                    processUid(uid);
                    showEntity();
                }
            }
        }
    }

    /**
     * Lets a running instance switch to the entity in a new intent: readExtra replaces the type,
     * bundle and entity fields before the redraw.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            readExtra(intent);
            showEntity();

        } catch (NullPointerException e) {
            showErrorDialog(e);
        }
    }

    /**
     * The left button leaves with the current result. The right button and the edit button both
     * open the edit form: the right one carries the edit icon when the user may edit but not
     * remove. Remove first asks for confirmation. For invitations both permissions are false, so
     * showEntity adds neither button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib__actionbar_main_left:
            finishWithEditResult();
            break;
        case R.id.ib__actionbar_main_right:
        case R.id.ib__actionbar_edit:
            switch (mType) {
            case EVENT:
                FlurryWorker.sendEvent(FlurryEvent.VIEW_EDIT_EVENT);
                // The fragment name tells AddEntityActivity which form to open first.
                openEntityEditForm(mEvent.getUid(), "EventFragment");
                break;
            case TODO:
                openEntityEditForm(mTodo.getUid(), "TodoFragment");
                break;
            default:
                break;
            }

            break;

        case R.id.ib__actionbar_remove:
            switch (mType) {
            case EVENT:
                removeEvent();
                break;
            case TODO:
                removeTodo();
                break;
            default:
                break;
            }

            break;

        default:
            break;
        }

    }

    @Override
    public void onBackPressed() {
        finishWithEditResult();
    }

    @Override
    public void onOfflineTaskProcessed(Task task, BaseEntity entity) {
        if (isActivityActive) {
            String uid = null;
            switch (mType) {
            case EVENT:
                uid = ((Event) mEvent).getUid();
                break;
            case TODO:
                uid = ((Todo) mTodo).getUid();
                break;
            default:
                break;
            }

            try {
                processUid(uid);
                showEntity();
            } catch (IllegalStateException e) {
                showErrorDialog(e);
            } catch (NullPointerException e) {
                showErrorDialog(e);
            }
        }
    }

    @Override
    public void onAnswerChanged() {
        try {
            showEntity();
        } catch (NullPointerException e) {
            showErrorDialog(e);
        }

    }

    /**
     * The activity's own dialog listener. showNonExistDialog passes it, so confirming a "not
     * found" dialog closes the preview.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Given to InvitationAnswerHelper; clicking it finishes the activity.
     */
    private final DialogInterface.OnClickListener mCancelInvitationClick = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    @Override
    public void onDayChanged(){
        isDayChanged = true;
    }

    /**
     * The flag is set here because onActivityResult runs before onResume, and the offline callback
     * started below checks it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isActivityActive = true;

        // 1000 is the request code used by openEntityEditForm.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                mChangedData = data;
                Task task = Task.findTaskByName(data.getStringExtra("biz.cactussoft.mail.calendar.extras.TASK"));
                String uid = data.getStringExtra("biz.cactussoft.mail.calendar.extras.UID");

                if (Task.REMOVE_EVENT.equals(task)) {
                    performRemoving(task, uid, Entities.EVENT.toString());
                } else if (Task.REMOVE_TODO.equals(task)) {
                    performRemoving(task, uid, Entities.TODO.toString());
                } else {
                    try {
                        sendUpdatedEntity(task, uid, PreviewEntityActivity.this);
                    } catch (IllegalStateException e) {
                        showErrorDialog(e);
                    } catch (IllegalArgumentException e) {
                        showErrorDialog(e);
                    } catch (NullPointerException e) {
                        showErrorDialog(e);
                    }
                    // If the edit changed the recurrence, the preview closes at once with the edit
                    // data instead of waiting for a redraw.
                    if (mChangedData.getExtras().containsKey("biz.cactussoft.mail.calendar.extras.WAS_RECURRENCE_CHANGED"))
                        finishWithEditResult();
                }

            } else if (resultCode == RESULT_CANCELED && data != null) {
                // A cancelled edit that reports the entity no longer exists also closes the
                // preview, since nothing is left to show.
                processCanceledResult(data.getExtras());
            }
        }
    }

    /**
     * Extras without the not-exist key, or null extras, leave the preview open.
     */
    private void processCanceledResult(Bundle extras) {
        if (extras != null) {
            if (extras.containsKey("biz.cactussoft.mail.calendar.extras.ENTITY_NOT_EXIST")) {
                finish();
            }
        }
    }

    /**
     * Accepts two launch shapes: a push bundle holding an object uid, which is always an event, or
     * explicit ENTITY_TYPE and UID extras. A missing bundle, empty type string, unmapped type or
     * empty uid throws IllegalArgumentException. onCreate and onNewIntent catch only
     * NullPointerException, so that exception leaves them.
     */
    private void readExtra(Intent intent) {
        mBundle = intent.getExtras();
        if (mBundle == null)
            throw new IllegalArgumentException("Bundle cannot ve null!");

        String entityUid;

        if (mBundle.containsKey("biz.cactussoft.mail.calendar.extras.PUSH_BUNDLE")) {
            isFromPushNotification = true;
            mType = EntityType.EVENT;
            Bundle pushBundle = mBundle.getBundle("biz.cactussoft.mail.calendar.extras.PUSH_BUNDLE");
            entityUid = pushBundle.getString("biz.cactussoft.mail.calendar.extras.PUSH_OBJECT_UID");

        } else {
            isFromPushNotification = false;
            String entityTypeString = mBundle.getString("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE");
            if (TextUtils.isEmpty(entityTypeString))
                throw new IllegalArgumentException("Entity type string cannot be empty!");

            mType = EntityType.findTypeByName(entityTypeString);
            entityUid = mBundle.getString("biz.cactussoft.mail.calendar.extras.UID");
        }

        // Covers a type name that findTypeByName does not map to an EntityType.
        if (mType == null) {
            throw new IllegalArgumentException("Entity type cannot be empty!");
        }

        if (TextUtils.isEmpty(entityUid)) {
            throw new IllegalArgumentException("Passed entity uid cannot be empty!");
        }

        try {
            processUid(entityUid);

        } catch (IllegalStateException e) {
            e.printStackTrace();
            showErrorDialog(e);
        }

    }

    private void processUid(String uid) throws IllegalStateException {

        try {

            switch (mType) {
            case NOTIFICATION:
                mInvitation = CursorParser.getInvitation(mDatabase, uid);
                canUserRemoveEntity = false;
                canUserEditEntity = false;
                break;
            case EVENT:
                BaseEntity entity = mDatabase.getEventByUid(uid);
                if (entity == null) {
                    showNonExistDialog(R.string.err__event_not_found);
                    break;
                } else {
                    mEvent = (Event) entity;
                }

                checkEvent();

                if (!isFromPushNotification) {
                    try {
                        // The block's start day and end day come from the launching extras, not
                        // from the database record. Bundle.getLong gives 0 for an absent key, and
                        // an end day of 0 lets validateEvent compute one.
                        mEvent.setBlockDayInMillis(mBundle.getLong("biz.cactussoft.mail.calendar.extras.BLOCK_DAY_IN_MILLIS"));
                        mEvent.setEndDayInMillis(mBundle.getLong("biz.cactussoft.mail.calendar.extras.EDN_DAY_IN_MILLIS"));
                    } catch (NullPointerException e) {

                        // The report records the bundle and whether each day key was present, to
                        // help diagnose the failure.
                        String err = StringUtil.getFormattedString(
                                "Bundle : [%s], isBlockDayInMillisExist : [%s], isEndDayInMillisExist : [%s]",
                                mBundle, mBundle.containsKey("biz.cactussoft.mail.calendar.extras.BLOCK_DAY_IN_MILLIS"),
                                mBundle.containsKey("biz.cactussoft.mail.calendar.extras.EDN_DAY_IN_MILLIS"));
                        CalendarApplication.CrashReporter.sendException(new IllegalStateException(
                                err));
                        showNonExistDialog(R.string.err__event_not_found);

                    }

                }

                // Must run after the day values are set, because it may derive the end day from
                // the block day.
                validateEvent();

                canUserRemoveEntity = EntityUtil.canUserRemoveEntity(mEvent);
                canUserEditEntity = true;
                break;
            case TODO:
                BaseEntity base = EntityUtil.getBaseEntityByUid(uid, Entities.TODO, true);
                if (base == null) {
                    showNonExistDialog(R.string.err__todo_not_found);
                    break;
                } else {
                    mTodo = (Todo) base;
                }
                canUserRemoveEntity = true;
                canUserEditEntity = true;
                break;
            default:
                break;
            }

        } catch (IllegalStateException e) {
            CalendarApplication.CrashReporter.handleCaughtException(this, e, null, R.string.label__cannot_show_entity);
        }
    }

    /**
     * Reads the event again from the database by its own uid and replaces mEvent. If the record is
     * gone, mEvent becomes null and the not-found dialog is shown. A null mEvent on entry throws
     * IllegalArgumentException.
     */
    private void checkEvent() {

        if (mEvent == null) {
            throw new IllegalArgumentException("Event cannot be null!");
        }

        mEvent = mDatabase.getEventByUid(mEvent.getUid());

        if (mEvent == null) {
            showNonExistDialog(R.string.err__event_not_found);
        }

    }

    /**
     * Only a recurring event longer than 24 hours with no positive end day gets an end day,
     * computed by EntityUtil from the block day and duration. For example, a weekly 48-hour event
     * opened without the end-day extra has end day 0 and so gets a computed one. Non-recurring or
     * shorter events keep the value they were given.
     */
    private void validateEvent() {
        if (mEvent == null) {
            throw new IllegalStateException("Methods 'validateEvent' works with Event!");
        }
        Boolean takesMoreDay = mEvent.isEventTakesMore24Hours();
        if (takesMoreDay && mEvent.getRecurrence() != null && mEvent.getEndDayInMillis() <= 0)
            mEvent.setEndDayInMillis(EntityUtil.getEndDayInMillis(mEvent.getBlockDayInMillis(),
                    mEvent.getDuration()));
    }

    private void initTools() {
        this.setOnActivityUpdateListener(this);
    }

    /**
     * The header view is inflated once and reused on every redraw. Every view field except the
     * ListView is a child of that header, which showListView attaches to the list.
     */
    private void initUi() {
        mMonthCases = getResources().getStringArray(R.array.months_case);
        initActionBar();
        mHeaderView = LayoutInflater.from(PreviewEntityActivity.this).inflate(
                R.layout.header_preview_entity, null);

        mNameTv = (RobotoTextView) mHeaderView.findViewById(R.id.tv__header_preview_entity_name);
        mPlaceTv = (RobotoTextView) mHeaderView.findViewById(R.id.tv__header_preview_entity_place);
        mPlaceLLayoyt = (LinearLayout) mHeaderView.findViewById(R.id.ll__header_preview_place);
        mTimeTv = (RobotoTextView) mHeaderView.findViewById(R.id.tv__header_preview_entity_time);
        mBaseLLayout = (ColoredPreviewEntityLayout) mHeaderView.findViewById(R.id.ll__header_preview);
        mListView = (ListView) findViewById(R.id.lv__attendees_preview_entity);
    }

    /**
     * The left button shows the up icon and routes to onClick, which finishes with the edit
     * result.
     */
    private void initActionBar() {
        mActionbar = (ActionBar) findViewById(R.id.actionbar);
        mActionbar.setMainLeftClickListener(this, R.drawable.ic_up, true);
    }

    private void showEntity() {

        mList.clear();

        switch (mType) {
        case NOTIFICATION:
            Answer answer = JsonUtil.convertObject(mInvitation.getAnswer(), Answer.class);
            Invitation.Category category = Invitation.Category.fromString(mInvitation.getCategory());

            switch (category) {
            case CALENDAR_SHARING:
            case EVENT_SHARING:
                if (answer == null) // need draw temporary color
                    mBaseLLayout.drawTemporaryEntity();
                else {
                    Answer.AnswerType type = Answer.AnswerType.fromString(answer.getType());
                    if (Answer.AnswerType.ACCEPT.equals(type) || Answer.AnswerType.TENTATE.equals(type)) {
                        String calendarUId = answer.getCalendar();
                        Calendar calendar = mDatabase.getCalendarByUid(calendarUId);

                        if (calendar != null) {
                            if (calendar.getColorValue() != 0)
                                mBaseLLayout.setBackgroundColor(calendar.getColorValue());
                        }
                    }

                }
                break;

            default:
                break;
            }

            showInvitation();
            break;
        case EVENT:
            if (mEvent == null) {
                showNonExistDialog(R.string.err__event_not_found);
                break;
            }

            mBaseLLayout.setBackgroundColor(ImageFactory.getColorByState(mEvent.getColorValue(),
                    ColorHolder.ColorState.NORMAL));
            showEvent();
            break;
        case TODO:
            if (mTodo == null) {
                showNonExistDialog(R.string.err__todo_not_found);
                break;
            }
            mBaseLLayout.setBackgroundColor(Color.GRAY);
            showTodo();
            break;

        default:
            break;
        }

        // A removable entity gets both remove and edit buttons; an entity that is editable only
        // gets the edit icon on the main right button. For example, an event EntityUtil will not
        // let the user remove shows only the edit icon.
        if (canUserRemoveEntity) {
            mActionbar.setRemoveClickListener(this, R.drawable.ic_ab_remove, true);
            mActionbar.setEditClickListener(this, R.drawable.ic_ab_edit, true);
        }else if (canUserEditEntity)
            mActionbar.setMainRightClickListener(this, R.drawable.ic_ab_edit, true);

    }

    /**
     * The description is added to mList before showListView appends the participants rows, so it
     * is the first row under the header.
     */
    private void showEvent() {
        showTitle(mEvent.getSummary());
        showLocation(mEvent.getLocation());
        mTimeTv.setText(DateTimeUtil.getTimeString(Entities.EVENT, mEvent, mMonthCases));
        showDescription(mEvent.getDescription());
        showListView(mEvent.getAttendees());
    }

    @SuppressLint("DefaultLocale")
    private void showLocation(String location) {
        if (TextUtils.isEmpty(location))
            mPlaceLLayoyt.setVisibility(View.GONE);
        else {
            mPlaceLLayoyt.setVisibility(View.VISIBLE);
            mPlaceTv.setText(location.trim().toUpperCase());
        }
    }

    /**
     * An empty title falls back to the "name undefined" label; every title is trimmed and
     * upper-cased.
     */
    private void showTitle(String title) {
        String text;

        if (TextUtils.isEmpty(title))
            text = getString(R.string.label__name_undefined);
        else
            text = title;

        mNameTv.setText(text.trim().toUpperCase());

    }

    /**
     * Turns line breaks into "<br>" for the adapter. "<br>\n" is collapsed first so a line already
     * ending in <br> does not get a second one: "a<br>\nb\nc" becomes "a<br>b<br>c".
     */
    private void showDescription(String description) {
        if (!TextUtils.isEmpty(description)) {
            mList.add(new ValuableString(description.replace("<br>\n", "<br>").replace("\n",
                    "<br>"), ValuableString.Value.DEFAULT_TEXT));
        }
    }

    /**
     * Removing the header before adding it keeps a single copy across repeated redraws. Below OS
     * 3.0 it is added only while the list has no adapter, that is, on the first draw.
     */
    private void showListView(List<Attendee> attendees) {
        if (OSSystemHelper.OS_VERSION >= OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
            mListView.removeHeaderView(mHeaderView);
            mListView.addHeaderView(mHeaderView);
        } else {
            if (mListView.getAdapter() == null) {
                mListView.removeHeaderView(mHeaderView);
                mListView.addHeaderView(mHeaderView);
            }
        }

        // Spring's CollectionUtils.isEmpty is true for null as well as empty, so the participants
        // header appears only when there is at least one attendee.
        if (!CollectionUtils.isEmpty(attendees)) {
            mList.add(new ValuableString(getString(R.string.label__event_participants_caps),
                    ValuableString.Value.HEADER));
            mList.addAll(attendees);
        }

        AttendeesAdapter adapter = new AttendeesAdapter(PreviewEntityActivity.this, mList);

        mListView.setAdapter(adapter);
    }

    /**
     * Clears the rows again and shows the title and time. When the time string is empty and
     * dayInMillis is 0, the "no date" label is shown. An empty attendee list leaves only the
     * description row under the header.
     */
    private void showTodo() {
        mList.clear();
        showTitle(mTodo.getSummary());
        String time = DateTimeUtil.getTimeString(Entities.TODO, mTodo, mMonthCases);
        if (TextUtils.isEmpty(time) && mTodo.getDayInMillis() == 0) {
            time = getString(R.string.btn__nodate);
        }
        mTimeTv.setText(time);
        showLocation(mTodo.getLocation());
        showDescription(mTodo.getDescription());
        showListView(new ArrayList<Attendee>());
    }

    /**
     * Calendar sharing hides the time row; event sharing shows it and fills it from the data's
     * start, end, all-day flag and time zone. Other categories add no description. Each redraw
     * creates a new InvitationAnswerHelper bound to the header's answer group. Its callback,
     * onAnswerChanged, redraws, and its cancel click finishes the activity.
     */
    private void showInvitation() {
        mList.clear();
        ObjectData data = mInvitation.getData();

        switch (mInvitation.getInvitationCategory()) {
        case CALENDAR_SHARING:
            showTimeView(View.GONE);
            showDescription(data.getDescription());
            break;
        case EVENT_SHARING:
            showTimeView(View.VISIBLE);
            showDescription(data.getDescription());
            break;
        default:
            break;
        }

        showTitle(data.getSummary());
        showLocation(data.getLocation());
        showListView(data.getAttendees());

        if (Invitation.Category.EVENT_SHARING == mInvitation.getInvitationCategory()) {
            String time = DateTimeUtil.getFormattedTimeString(getResources(), data.getFullday(),
                    data.getDtstart(), data.getDtend(), data.getTz());
            mTimeTv.setText(time);
        }

        try {
            InvitationAnswerHelper answerHelper = new InvitationAnswerHelper(mHeaderView,
                    mInvitation.getActions(), mInvitation, new WeakReference<>(
                            this), mCancelInvitationClick);
            answerHelper.init(mInviteManager, R.id.rg__answers);
            answerHelper.setOnInvitationAnswerListener(this);
        } catch (IllegalStateException e) {
            CalendarApplication.CrashReporter.handleCaughtException(this, e, null, R.string.err__internal);
        }

    }

    private void showTimeView(int visibility) {
        mHeaderView.findViewById(R.id.ll__header_preview_time).setVisibility(visibility);
    }

    /**
     * The request code 1000 is matched in onActivityResult, and the UID extra tells the form which
     * entity to load.
     */
    private void openEntityEditForm(String uid, String fragment) {
        Intent intent = new Intent(this, AddEntityActivity.class);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.INITIAL_FRAGMENT", fragment);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", uid);
        startActivityForResult(intent, 1000);
    }

    /**
     * Always reports isDayChanged. If an edit returned data, it sends RESULT_OK with that data;
     * otherwise it sends RESULT_CANCELED. Clearing the active flag stops a late offline callback
     * from redrawing.
     */
    private void finishWithEditResult() {

        if (mChangedData == null) {
            Intent intent = new Intent();
            intent.putExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", isDayChanged);
            setResult(RESULT_CANCELED, intent);
        } else {
            mChangedData.putExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", isDayChanged);
            setResult(RESULT_OK, mChangedData);
        }
        isActivityActive = false;
        finish();
    }

    private void removeEvent() {
        showDeletedDialog(mEvent.getUid(), getString(R.string.dlg_msg__delete_event),
                Entities.EVENT.toString(), Task.REMOVE_EVENT);
    }

    private void removeTodo() {
        showDeletedDialog(mTodo.getUid(), getString(R.string.dlg_msg__delete_todo),
                Entities.TODO.toString(), Task.REMOVE_TODO);
    }

    /**
     * Confirming calls performRemoving with the captured uid, type and task; the negative button
     * only dismisses the dialog.
     */
    private void showDeletedDialog(final String uid, String message, final String entityType,
            final Task task) {
        showConfirmDialog(message, null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                performRemoving(task, uid, entityType);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Takes the edited entity from OfflineEntityHolder by uid, sets that uid on it and hands it to
     * the offline manager with the listener. When no entity is held, it throws
     * IllegalArgumentException naming the task and uid, which onActivityResult turns into the
     * error dialog.
     */
    private void sendUpdatedEntity(Task task, String uid, OnOfflineTaskListener listener) {
        BaseEntity entity = OfflineEntityHolder.getInstance().getEntity(uid);
        if (entity == null) {
            String err = StringUtil.getFormattedString(
                    "Offline entity to send cannot be null! Task :[%s], Uid : [%s]", task, uid);
            throw new IllegalArgumentException(err);
        }
        entity.setUid(uid);

        getOfflineManager().processEntity(entity, task, listener);
    }

    /**
     * With an empty uid the result is RESULT_CANCELED. Otherwise the entity is loaded and queued
     * in OfflineEntityHolder, and RESULT_OK carries the changed flag, type, task and uid for the
     * caller. No deletion call is made here. entityTypeString must be a name Entities.valueOf
     * accepts. If the entity is not found, the not-found dialog is shown and the method returns
     * without finishing; the dialog's button closes the screen.
     */
    private void performRemoving(Task task, String uid, String entityTypeString) {
        if (!TextUtils.isEmpty(uid)) {
            Intent intent = new Intent();
            intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_CHANGED", true);
            intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE", entityTypeString);
            intent.putExtra("biz.cactussoft.mail.calendar.extras.TASK", task.toString());
            intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", uid);

            Entities type = Entities.valueOf(entityTypeString);
            BaseEntity entity = EntityUtil.getBaseEntityByUid(uid, type, false);

            if (entity == null) {
                switch (type) {
                case EVENT:
                    showNonExistDialog(R.string.err__event_not_found);
                    break;
                case TODO:
                    showNonExistDialog(R.string.err__todo_not_found);
                    break;
                default:
                    break;
                }
                return;
            }

            // Only event deletions are counted in analytics.
            if (type == Entities.EVENT) {
                FlurryWorker.sendEvent(FlurryEvent.EVENT_DELETED);
            }
            OfflineEntityHolder.getInstance().addEntity(entity);

            setResult(RESULT_OK, intent);

        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Prints the stack trace, then has the crash reporter show the cannot-show message with a
     * button that finishes the activity.
     */
    private void showErrorDialog(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }

        CalendarApplication.CrashReporter.handleCaughtException(this, e, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, R.string.label__cannot_show_entity);
    }

    /**
     * Uses the inherited dialog overload with this activity as listener, so the button reaches
     * onClick(DialogInterface, int) and finishes.
     */
    private void showNonExistDialog(int message) {
        showErrorDialog(getString(message), this);
    }
}
