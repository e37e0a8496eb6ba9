/*
 * Lets the user edit up to five reminders, each made of a type, a numeric offset and an offset
 * unit, and returns them to the caller as three parallel intent lists. The state lives in four
 * index-aligned structures: mOffsets, mReminderTypes, mOffsetUnits and the rows of
 * mRemindersTable. Every add, delete and rebuild touches all four together, so index i in each
 * describes the same reminder. Reminders come from the launching intent, from the saved-state
 * backup, or from the current user's stored reminders, and are edited through row clicks and list
 * dialogs. Choosing SMS when the user has no phone sends them to BrowserActivity, then reloads the
 * user through a retained CheckUserSettingsFragment, and deletes that row if the user still has no
 * phone.
 */
package ru.pelraro.calendar.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.Reminder;
import ru.pelraro.calendar.entities.Reminder.OffsetUnit;
import ru.pelraro.calendar.entities.Reminder.Type;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.fragment.CheckUserSettingsFragment;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.adapters.TextWatcherAdapter;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.ui.DialogHelper;

/**
 * Implements the reminders settings screen.
 *
 */
public class RemindersActivity extends BaseActivity implements View.OnClickListener, DateTimeUtil.OnDayChangeListener, AsyncExecutor.OnAsyncTaskCompleteListener {
    /**
     * Save-related constants
     */
    private static final String  EXTRA_BACKUP                   = "backup";

    /**
     * Map keys for the picker dialogs. The same keys are passed to SimpleAdapter as its "from"
     * list, and selectReminderTimeUnit uses the same two strings as literals.
     */
    private static final String KEY_SELECTED = "Selected";
    private static final String KEY_TYPE     = "Title";
    /**
     * Cap enforced by addReminder. mRemindersTitles is indexed by reminder position, so titles are
     * read only at indexes 0 to 4.
     */
    private static final int    MAX_REMINDERS                   = 5;
    /**
     * Upper bound in minutes, checked by validateReminders. 100800 minutes is 70 days, or 10
     * weeks, so 10 weeks passes and 11 weeks (110880 minutes) fails.
     */
    private static final int    MAX_REMINDER_OFFSET             = 100800;

    /** the default type of reminder */
    private static final String                DEFAULT_TYPE   = Type.MAIL.getTypeName();
    /**
     * Together with DEFAULT_TYPE, the add button creates a mail reminder with offset 15 in
     * minutes.
     */
    private static final          OffsetUnit              DEFAULT_OFFSET_UNIT     = OffsetUnit.Minute;
    private static final          int                     DEFAULT_OFFSET          = 15;
    /**
     * Row i of this table is reminder i. Click handlers find a reminder's index by locating its
     * row among the table's children.
     */
    private              TableLayout             mRemindersTable;

    /** the list of reminders titles */
    private String[] mRemindersTitles;
    /**
     * Re-read from Container before each phone check, because the user can change after the
     * browser round trip.
     */
    private User mUser;
    /**
     * Filled in initData in the order SMS, MAIL, PUSH_NOTIFICATIONS, which is also the order of
     * the type picker. Stored user reminders of any other type are skipped.
     */
    private List<Type> mValidReminderTypes;

    /** the list of units to show on reminders table */
    private final List<OffsetUnit> mOffsetUnits = new ArrayList<OffsetUnit>();

    /** the list of reminders types */
    private final List<String> mReminderTypes    = new ArrayList<String>();

    /** the list of reminders offsets */
    private final List<Integer> mOffsets          = new ArrayList<Integer>();
    /**
     * Row index of the reminder the user tried to switch to SMS, with -1 meaning none. It is set
     * from the browser result and reset to -1 after the user reload ends.
     */
    private int mPositionSmsReminder = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_settings);
        setOnDayChangeListener(this);
        // initUi must run before initData, because addReminder draws rows into mRemindersTable.
        initUi();

        // When restoring, the lists stay empty here, and onRestoreInstanceState fills them from
        // the backup intent instead.
        if(null == savedInstanceState) {
            initData(getIntent());
            // addReminder has already drawn rows. This clears the table and redraws every row from
            // the lists, so the titles and texts follow list order.
            refreshReminders();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The same intent that is returned on Done doubles as the saved-state backup, so initData
        // later reads it through its saved-lists branch.
        Intent intent = saveReminders();
        outState.putParcelable(EXTRA_BACKUP, intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Intent intent = savedInstanceState.getParcelable(EXTRA_BACKUP);
        initData(intent);
        refreshReminders();

        // If a retained CheckUserSettingsFragment from updateUserData is still in the container,
        // checkTaskExecuted is called on it after the lists have been rebuilt.
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragmentCheckUserSettings = fm.findFragmentById(R.id.container_layout__reminder);
        if(fragmentCheckUserSettings instanceof CheckUserSettingsFragment) {
            ((CheckUserSettingsFragment) fragmentCheckUserSettings).checkTaskExecuted();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the Flurry analytics session for this activity.
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDayChanged() {
        // Only records the change; onBackPressed reads this flag.
        isDayChanged = true;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first only when no day change was recorded. closeActivity
        // with RESULT_CANCELED is called in both cases, so Back never returns the edited
        // reminders.
        if(!isDayChanged) {
            super.onBackPressed();
        }

        closeActivity(RESULT_CANCELED, null);
    }

    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.ib__actionbar_main_left:
                closeActivity(RESULT_CANCELED, null);
                break;
            case R.id.ib__actionbar_main_right:
                // Done returns the reminders only if every offset is within MAX_REMINDER_OFFSET
                // minutes. Otherwise the screen stays open and a toast is shown.
                if (validateReminders()) {
                    Intent it = saveReminders();
                    closeActivity(RESULT_OK, it);
                }
                else {
                    showToastMessage(R.string.err__big_reminders);
                }
                break;
            case R.id.tv__reminder_type:
                // The row is found by walking up from the clicked view, and the depth differs per
                // control: two levels for the type text, three for the offset text, one for the
                // delete button. Changing the nesting in row__reminder means changing these calls.
                int	position = mRemindersTable.indexOfChild((View)view.getParent().getParent());
                selectReminderType((TextView)view, position);
                break;
            case R.id.btn__add_reminder:
                // When five reminders already exist, addReminder shows a toast instead of adding
                // one.
                addReminder(DEFAULT_OFFSET, DEFAULT_OFFSET_UNIT, DEFAULT_TYPE);
                break;
            case R.id.tv__reminder_offset:
                position = mRemindersTable.indexOfChild((View)view.getParent().getParent().getParent());
                selectReminderTimeUnit(position);
                break;
            case R.id.btn__delete_reminder:
                position = mRemindersTable.indexOfChild((View)view.getParent());
                deleteReminder(position);
                break;
        }
    }

    @Override
    public void onTaskCompleted(AbstractRequest responseRequest) {
        // Re-enables the screen and removes the check fragment before reading the reloaded user
        // from Container.
        closeFragment();
        mUser = Container.getsInstance().getUser();
        // If the user still has no phone, the remembered row is deleted and the phone prompt is
        // shown again with position -1, since that row no longer exists.
        if (!mUser.isHasPhone()) {
            if (-1 != mPositionSmsReminder) {
                deleteReminder(mPositionSmsReminder);
            }
            mPositionSmsReminder = -1;
            showDialogToUser(mPositionSmsReminder);
        }
    }

    @Override
    public void onTasksCompletedWithError(Exception e) {
        closeFragment();
        // On a failed reload the remembered row is deleted as well, so no SMS attempt stays
        // pending.
        showErrorDialog(getString(R.string.dlg_err_update_user), null);
        if(-1 != mPositionSmsReminder) {
            deleteReminder(mPositionSmsReminder);
        }
        mPositionSmsReminder = -1;
    }

    private void initData(final Intent intent) {
        mUser = Container.getsInstance().getUser();
        // Titles are loaded before any addReminder call, because addReminder reads them by index.
        mRemindersTitles = getResources().getStringArray(R.array.reminders_titles);
        mValidReminderTypes = new ArrayList<Type>();
        mValidReminderTypes.add(Type.SMS);
        mValidReminderTypes.add(Type.MAIL);
        mValidReminderTypes.add(Type.PUSH_NOTIFICATIONS);

        // Reminders passed in the intent are taken as they are, then the lists kept by
        // saveReminders. The user's stored reminders are used only when both are absent, and they
        // are filtered to mValidReminderTypes.
        List<Reminder> reminders = intent.getParcelableArrayListExtra("reminders");
        ArrayList<String> savedTypes = intent.getStringArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_TYPE");
        if (null != reminders) {
            for (Reminder reminder : reminders) {
                addReminder(reminder.getInterval(), OffsetUnit.getFromName(reminder.getUnit()), reminder.getType());
            }
        }
        else if (null != savedTypes) {
            // The three saved lists are read by the same index, so they must have equal lengths.
            // saveReminders writes them that way.
            ArrayList<Integer> savedOffsets = intent.getIntegerArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_OFFSET");
            ArrayList<String> savedUnits = intent.getStringArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_OFFSET_UNITS");
            for (int i = 0; i < savedTypes.size(); i++) {
                addReminder(savedOffsets.get(i), OffsetUnit.getFromName(savedUnits.get(i)), savedTypes.get(i));
            }
        }
        else {
            for (Reminder remind : Container.getsInstance().getUser().getReminders()) {
                if (mValidReminderTypes.contains(Type.getFromString(remind.getType()))) {
                    addReminder(remind.getInterval(), OffsetUnit.getFromName(remind.getUnit()), remind.getType());
                }
            }
        }
    }

    private void initUi() {
        Button addReminderBtn = (Button) findViewById(R.id.btn__add_reminder);
        addReminderBtn.setOnClickListener(this);
        mRemindersTable = (TableLayout) findViewById(R.id.tl__reminders);

        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.title__set_reminders);
        // Both action-bar buttons report to onClick: the right one acts as Done and the left one
        // cancels.
        actionBar.setMainRightClickListener(this, R.drawable.ic_ab_done, true);
        actionBar.setMainLeftClickListener(this,	R.drawable.ic_up, true);
    }

    private void deleteReminder(int position) {
        // Negative positions, such as -1 from indexOfChild or from mPositionSmsReminder, are
        // ignored.
        if (position >= 0) {
            // The row is removed before the titles are renumbered, so later rows already sit at
            // their new indexes. The three lists then drop the same index to stay aligned.
            mRemindersTable.removeViewAt(position);
            fixReminderTitles(position);
            mOffsets.remove(position);
            mReminderTypes.remove(position);
            mOffsetUnits.remove(position);
        }
    }

    /**
     * Renames each row from the removed position onward by its new index. For example, deleting
     * row 1 of three moves the old row 2 to index 1, where it gets mRemindersTitles[1].
     */
    private void fixReminderTitles(int position) {
        for (int i = position; i < mRemindersTable.getChildCount(); i++) {
            ((TextView)mRemindersTable.getChildAt(i).findViewById(R.id.tv__reminder_title)).setText(mRemindersTitles[i]);
        }
    }

    /**
     * Displays a list of reminder type items.
     *
     * @param v the TextView showing the reminder type
     * @param reminderNum reminder number to modify type
     */
    private void selectReminderType(final TextView v, final int reminderNum) {
        View root = getLayoutInflater().inflate(R.layout.dialog_reminders, null);
        ListView lvReminders = (ListView)root.findViewById(R.id.lv__reminders);

        // create the dialog
        final AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        final AlertDialog dialog = builder.create();

        dialog.setView(root, 0, 0, 0, 0);

        final List<Map<String,Object>> maps = new ArrayList<Map<String,Object>>();
        // The row's current type decides which entry shows the check image.
        final String selectedType = mReminderTypes.get(reminderNum);
        Map<String, Object> map;
        for (Type type : mValidReminderTypes) {
            map = new HashMap<String,Object>();
            map.put(KEY_TYPE, type.getTypeName());
            map.put(KEY_SELECTED, type.getTypeName().equals(selectedType));
            maps.add(map);
        }

        // fill in the list with the 'maps' list
        final String[] from = new String[] {KEY_TYPE, KEY_SELECTED};
        SimpleAdapter adapter = new SimpleAdapter(this,
                                                  maps,
                                                  R.layout.item_reminder_type,
                                                  from,
                                                  new int[] {R.id.tv__reminder_type, R.id.iv__reminder_selected});
        // Returning true for every view means SimpleAdapter's own binding never runs. The type
        // name is turned into its short label, and the Boolean switches the check image between
        // VISIBLE and GONE.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
                switch(view.getId()) {
                    case R.id.tv__reminder_type:
                        ((TextView)view).setText(buildReminderTypeText((String)data));
                        break;
                    case R.id.iv__reminder_selected:
                        if((Boolean)data) {
                            view.setVisibility(View.VISIBLE);
                        }
                        else {
                            view.setVisibility(View.GONE);
                        }
                        break;
                }
                return true;
            }
        });

        lvReminders.setAdapter(adapter);
        lvReminders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> a, final View view, final int position, final long id) {
                String typeString = (String)maps.get(position).get(KEY_TYPE);
                Type type = Type.getFromString(typeString);

                // Picking SMS when the user has no phone leaves the row's type unchanged, closes
                // the picker and starts the phone prompt with this row's index.
                if (type == Type.SMS) {
                    mUser = Container.getsInstance().getUser();
                    if (!mUser.isHasPhone()) {
                        showDialogToUser(reminderNum);
                        dialog.dismiss();
                        return;
                    }
                }
                // Both the list entry and the row text are updated, so saveReminders sees the new
                // type.
                mReminderTypes.set(reminderNum, typeString);
                v.setText(buildReminderTypeText(typeString));

                dialog.dismiss();
            }
        });

        // show the dialog
        dialog.show();
    }

    private void showDialogToUser(final int reminderNum) {
        // BrowserActivity is offered only when a connection is present; confirming opens it with
        // the row index. Otherwise an error dialog is shown.
        if (OSSystemHelper.isInternetConnected(getApplicationContext())) {
            showConfirmDialog(getString(R.string.dlg_msg__phone_is_required), getString(R.string.btn__adjust), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    openBrowser(reminderNum);
                }
            }, null);
        }
        else {
            showErrorDialog(getString(R.string.err__internet_connected), null);
        }
    }

    private void selectReminderTimeUnit(final int reminderNum) {
        View root = getLayoutInflater().inflate(R.layout.dialog_reminders, null);
        ListView lvReminders = (ListView)root.findViewById(R.id.lv__reminders);

        // create the dialog
        final AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        final AlertDialog dialog = builder.create();
        dialog.setView(root, 0, 0, 0, 0);

        final List<Map<String,Object>> maps = new ArrayList<Map<String,Object>>();
        // Every OffsetUnit value is offered, not a filtered subset, and the entry equal to the
        // row's current unit is marked.
        final OffsetUnit selectedUnit = mOffsetUnits.get(reminderNum);
        Map<String, Object> map;

        // fill maps list
        for (final OffsetUnit unit : OffsetUnit.values()) {
            map = new HashMap<String,Object>();
            map.put("Title", unit);
            map.put("Selected", unit.equals(selectedUnit));
            maps.add(map);
        }

        // fill in the list with the 'maps' list
        final String[] from = new String[] {"Title", "Selected"};
        SimpleAdapter adapter = new SimpleAdapter(this,
                maps,
                R.layout.item_reminder_time_unit,
                from,
                new int[] {R.id.tv__reminder_unit, R.id.iv__reminder_selected});
        // Unit entries store the enum itself, and the binder shows that unit's string resource
        // through getResId.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
                switch(view.getId()) {
                    case R.id.tv__reminder_unit:
                        ((TextView)view).setText(((OffsetUnit)data).getResId());
                        break;
                    case R.id.iv__reminder_selected:
                        if((Boolean)data) {
                            view.setVisibility(View.VISIBLE);
                        }
                        else {
                            view.setVisibility(View.GONE);
                        }
                        break;
                }
                return true;
            }
        });

        lvReminders.setAdapter(adapter);
        lvReminders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
                OffsetUnit offset = (OffsetUnit)maps.get(position).get("Title");
                // setOffsetUnit both stores the unit and rewrites the row's offset label.
                setOffsetUnit(reminderNum, offset);
                dialog.dismiss();
            }
        });

        // show the dialog
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1010 is the request code set by openBrowser.
        if (requestCode == 1010) {
            if(null != data) {
                L.verbose("Reminder. onActivityResult. bundle : [%s]", data);
                // The position is read from the result when data comes back. Without data, the
                // earlier value of mPositionSmsReminder is kept.
                mPositionSmsReminder = data.getIntExtra("biz.cactussoft.mail.calendar.extras.EXTRA_POSITION_SMS_REMINDER", -1);
            }
            L.verbose("Reminder. onActivityResult. Position : [%d]", mPositionSmsReminder);
            // The user is reloaded whether or not the browser returned data.
            updateUserData();
        }
    }

    private void updateUserData() {
        // Controls stay disabled until closeFragment runs from one of the task callbacks.
        enableControls(false);

        CheckUserSettingsFragment fragmentCheckUserSettings = new CheckUserSettingsFragment();
        // Retaining the fragment lets onRestoreInstanceState find it again after the activity is
        // recreated.
        fragmentCheckUserSettings.setRetainInstance(true);
        getSupportFragmentManager().beginTransaction().add(R.id.container_layout__reminder, fragmentCheckUserSettings).commit();
        fragmentCheckUserSettings.loadUser(getApplicationContext(), mSession);
    }
    /**
     * Builds a reminder type text representation.
     *
     * @param typeName type name
     * @return type text representation
     */
    private String buildReminderTypeText(final String typeName) {
        // Returns the short label for MAIL, SMS or PUSH_NOTIFICATIONS, and null for any other
        // type.
        String typeSummary = null;
        Type type = Reminder.Type.getFromString(typeName);
        switch (type) {
            case MAIL:
                typeSummary = getResources().getString(R.string.label__remind_mail_short);
                break;
            case SMS:
                typeSummary = getResources().getString(R.string.label__remind_sms_short);
                break;
            case PUSH_NOTIFICATIONS:
                typeSummary = getResources().getString(R.string.label__remind_push_short);
                break;
            default:
                break;
        }

        return typeSummary;
    }

    private String buildTimeUnitText(final OffsetUnit unit, final int offset) {
        String text = null;

        // Chooses the plural form of the unit label for the given count through the application's
        // plural resources, so 1 and 5 minutes can get different words. Any unit other than Day,
        // Hour, Minute or Week leaves the result null.
        switch (unit) {
            case Day:
                text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_days, offset);
                break;
            case Hour:
                text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_hours, offset);
                break;
            case Minute:
                text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_minutes, offset);
                break;
            case Week:
                text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_weeks, offset);
                break;
        }

        return text;
    }

    private void setOffsetUnit(final int reminderNum, final OffsetUnit unit) {
        // Only the unit list changes here; mOffsets is not touched. The offset is parsed again
        // from the row's EditText just to choose the label's plural form.
        mOffsetUnits.set(reminderNum, unit);

        final String offsetStr = ((EditText)mRemindersTable.getChildAt(reminderNum).findViewById(R.id.et__reminder_offset)).getText().toString();
        int offset = 0;

        // if we have no correct int value in EditText view then we should display it as zero in reminders list
        if (offsetStr.length() != 0) {
            // Text too long for an int shows the zero form here, while the text watcher stores the
            // same text as Integer.MAX_VALUE.
            try {
                offset = Integer.parseInt(offsetStr);
            } catch (NumberFormatException e) {
                offset = 0;
            }
        }

        final String reminderUnitText = buildTimeUnitText(unit, offset);
        ((TextView)mRemindersTable.getChildAt(reminderNum).findViewById(R.id.tv__reminder_offset)).setText(reminderUnitText);
    }

    private void refreshReminders() {
        // Rows are rebuilt only from the lists, so the lists must already hold every reminder, and
        // each index needs a title.
        mRemindersTable.removeAllViews();
        for (int i = 0; i < mReminderTypes.size(); ++i) {
            final String typeString = mReminderTypes.get(i);
            displayReminder(typeString, mOffsets.get(i), mOffsetUnits.get(i), mRemindersTitles[i]);
        }
    }

    private void displayReminder(final String type, int offset, OffsetUnit offsetUnit, final String title)
    {
        final TableRow newRow = (TableRow)getLayoutInflater().inflate(R.layout.row__reminder, mRemindersTable, false);

        // add row in a table right now because default
        // value of index (position) of a row in a table is known
        // it equals just the index of a created row
        mRemindersTable.addView(newRow);
        final int position = mRemindersTable.getChildCount() - 1;

        // text view which displays reminder unit to select for (minute, hour, etc)
        TextView tvOffset = (TextView)newRow.findViewById(R.id.tv__reminder_offset);
        tvOffset.setOnClickListener(this);
        tvOffset.setText(buildTimeUnitText(offsetUnit, offset));

        // text view which displays reminder type
        TextView tvType = (TextView)newRow.findViewById(R.id.tv__reminder_type);
        tvType.setOnClickListener(this);
        tvType.setText(buildReminderTypeText(type));

        // edit text which displays reminder offset
        EditText etOffset = (EditText)newRow.findViewById(R.id.et__reminder_offset);
        etOffset.setText(String.valueOf(offset));

        // update reminders value lists
        mOffsets.set(position, offset);
        setOffsetUnit(position, offsetUnit);

        // The watcher is attached after the initial setText, so filling the field does not fire
        // it.
        etOffset.addTextChangedListener(new TextWatcherAdapter() {
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                int offset = 0;
                if (s.length() != 0) {
                    try {
                        offset = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        // Empty text stores 0. Text that does not parse, such as a number beyond
                        // int range, stores Integer.MAX_VALUE, which validateReminders then
                        // rejects.
                        offset = Integer.MAX_VALUE;
                    }
                }

                // The index is looked up on every change, because deleting a row above this one
                // shifts it.
                final int currentPosition = mRemindersTable.indexOfChild(newRow);
                RemindersActivity.this.mOffsets.set(currentPosition, offset);
                setOffsetUnit(currentPosition, RemindersActivity.this.mOffsetUnits.get(currentPosition));
            }
        });

        ImageButton btnDelete = (ImageButton)newRow.findViewById(R.id.btn__delete_reminder);
        btnDelete.setOnClickListener(this);

        ((TextView)newRow.findViewById(R.id.tv__reminder_title)).setText(title);
    }

    private void addReminder(final int offset, final OffsetUnit offsetUnit, final String type)
    {
        // With five reminders nothing is added. Otherwise the lists grow first and the row is
        // drawn at the last index, with its title chosen by the new count: adding a third reminder
        // uses mRemindersTitles[2].
        if (mOffsets.size() < MAX_REMINDERS)
        {
            mOffsets.add(offset);
            mReminderTypes.add(type);
            mOffsetUnits.add(offsetUnit);

            displayReminder(type, offset, offsetUnit, mRemindersTitles[mReminderTypes.size() - 1]);
        }
        else
        {
            showToastMessage(R.string.err__max_reminders);
        }
    }

    private Intent saveReminders() {
        Intent intent = new Intent();

        //save reminders data
        intent.putStringArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_TYPE", new ArrayList<String>(mReminderTypes));
        intent.putIntegerArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_OFFSET", new ArrayList<Integer>(mOffsets));
        ArrayList<String> offsetUnits = new ArrayList<String>();
        for (OffsetUnit unit : mOffsetUnits) {
            offsetUnits.add(unit.getUnitName());
        }
        intent.putStringArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_OFFSET_UNITS", offsetUnits);

        return intent;
    }

    // Check if reminder still valid. That is, it's not more than MAX_REMINDER_OFFSET minutes.
    private boolean validateReminders() {
        boolean ret = true;

        for (int i = 0; i < mOffsets.size(); ++i)
        {
            // Minutes are kept in a long, and the factors are long, so large entries such as
            // Integer.MAX_VALUE hours do not wrap around.
            long offsettInMinutes = 0;
            switch (mOffsetUnits.get(i))
            {
                case Minute:
                    offsettInMinutes = mOffsets.get(i);
                    break;
                case Hour:
                    // For example, 1680 hours is 100800 minutes and passes, while 1681 hours is
                    // 100860 minutes and fails.
                    offsettInMinutes = mOffsets.get(i) * 60L;
                    break;
                case Day:
                    offsettInMinutes = mOffsets.get(i) * 60L * 24;
                    break;
                case Week:
                    offsettInMinutes = mOffsets.get(i) * 60L * 24 * 7;
                    break;
                default: break;
            }

            // The first reminder over the limit ends the loop with false. An empty list returns
            // true.
            if (offsettInMinutes > MAX_REMINDER_OFFSET) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    private void openBrowser(int positionSmsReminder) {
        Intent intent = new Intent(getApplicationContext(),BrowserActivity.class);
        // The row index travels in this extra and is read back from the result under the same key
        // in onActivityResult.
        intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_POSITION_SMS_REMINDER", positionSmsReminder);
        startActivityForResult(intent,1010);
    }

    private void enableControls(boolean isEnabled) {
        enableLayout(findViewById(R.id.container_layout__reminder), isEnabled);
    }

    private void closeFragment() {
        // The screen is re-enabled first. If no CheckUserSettingsFragment is in the container,
        // nothing else happens.
        enableControls(true);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentById(R.id.container_layout__reminder);
        if(fragment instanceof CheckUserSettingsFragment) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

}
