/*
 * Shows and edits the user's working days, working hours and reminder channels, and shows the
 * device time zone. onCreate builds the views, then starts loader 1001. When the loader delivers a
 * User, onLoadFinished keeps it in mUser and fills the views from it. The done button requires the
 * start time to be earlier than the end time. It then copies the views back into mUser, hands it
 * to the offline manager as a PUT_USER task and closes with RESULT_OK. Unsaved edits are carried
 * across recreation through the instance-state bundle, and saving and the SMS check both work on
 * mUser as the loader delivered it.
 */
package ru.pelraro.calendar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.Reminder;
import ru.pelraro.calendar.entities.Timezone;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.entities.WorkingTime;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.loader.UserSettingsLoader;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.views.WorkdayView;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.ui.UIUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, DateTimeUtil.OnDayChangeListener,
      CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<User> {

   /**
    * Bundle keys under which onSaveInstanceState keeps the on-screen days, reminders and hours for
    * onRestoreInstanceState.
    */
   static final String EXTRA_REMINDERS = "reminders";
   static final String EXTRA_WORKING_DAYS = "workingDays";
   static final String EXTRA_WORKING_TIME = "workingTime";

   /**
    * Passed to processUserSmsReminder so that a user without a phone is also told why the SMS box
    * was cleared.
    */
   private static final boolean NEED_SHOW_DIALOG = true;

   /**
    * Only their hour and minute are changed after initData builds them, and onClick compares their
    * milliseconds, so the comparison orders them by time of day.
    */
   private Calendar mDayStart;
   private Calendar mDayEnd;

   private TextView mTimeStartTv;
   private TextView mTimeEndTv;

   private TextView mTvRemindersTime;
   private CheckBox mReminderSmsCheckbox;

   private TextView mTvTimezone;

   private CheckBox mChbReminderMail;
   private CheckBox mChbReminderPush;

   /**
    * Minutes before an event, shared by every reminder built in getReminders; it comes from the
    * first loaded reminder, or is 15 when there are none.
    */
   private int mReminderTime;

   /**
    * Null until onLoadFinished; saveSettings writes the edited values into this object before
    * queuing it.
    */
   private User mUser;

   /**
    * Created once in updateUserData, shown on each reload and dismissed in onLoadFinished.
    */
   private ProgressDialog mProgressDialog;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.settings);
      // onDayChanged sets isDayChanged, which onBackPressed reads.
      setOnDayChangeListener(this);
      // initUI must run first because showTimezone writes to mTvTimezone, which initUI looks up;
      // the data load comes last so the progress dialog covers an already built screen.
      initUI();
      showTimezone();
      initActionBar();
      updateUserData();
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Ends the analytics session each time the screen stops.
      FlurryAgent.onEndSession(this);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // State is read from the views, not from mUser, so edits not yet saved survive recreation.
      int[] workingDays = getWorkingDays();
      outState.putIntArray(EXTRA_WORKING_DAYS, workingDays);
      ArrayList<Reminder> reminders = getReminders();
      outState.putParcelableArrayList(EXTRA_REMINDERS, reminders);
      // Hours are stored as the displayed "HH:mm" text, which initData parses back on restore.
      WorkingTime workingTime = new WorkingTime(UIUtils.getText(mTimeStartTv), UIUtils.getText(mTimeEndTv));
      outState.putParcelable(EXTRA_WORKING_TIME, workingTime);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // onLoadFinished fills the same views, so whichever of the two runs later decides what is
      // shown.
      super.onRestoreInstanceState(savedInstanceState);
      int[] workingDays = savedInstanceState.getIntArray(EXTRA_WORKING_DAYS);
      displayWorkingDays(workingDays);
      ArrayList<Reminder> reminders = savedInstanceState.getParcelableArrayList(EXTRA_REMINDERS);
      displayReminders(reminders);
      WorkingTime workingTime = savedInstanceState.getParcelable(EXTRA_WORKING_TIME);
      initData(workingTime);
   }

   @Override
   public void onClick(View v) {
      // The action bar buttons and the tappable text views all route here and are told apart by
      // id.
      switch (v.getId()) {
         case R.id.ib__actionbar_main_left:
            closeActivity(Activity.RESULT_CANCELED, null);
            break;
         case R.id.ib__actionbar_main_right:
            // Equal times are rejected too: 09:00 to 09:00 shows the order error instead of
            // saving.
            if (mDayStart.getTimeInMillis() < mDayEnd.getTimeInMillis()) {
               saveSettings();
            } else {
               showToastMessage(R.string.err__workday_order);
            }
            break;
         case R.id.tv__timezone:
            selectTimezone();
            break;
         case R.id.tv__workday_start:
            selectTime(mDayStart, mTimeStartTv);
            break;
         case R.id.tv__workday_end:
            selectTime(mDayEnd, mTimeEndTv);
            break;
         default:
            break;
      }
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Only checking the SMS box triggers the phone check; if that check clears the box again,
      // the resulting call arrives with false and is ignored.
      if (buttonView.getId() == R.id.chb__remind_sms && isChecked) {
         processUserSmsReminder(NEED_SHOW_DIALOG);
      }
   }

   @Override
   public void onDayChanged() {
      isDayChanged = true;
   }

   @Override
   public void onBackPressed() {
      if (!isDayChanged) {
         super.onBackPressed();
      }
      // Either way the result is RESULT_CANCELED, so a back press never saves.
      closeActivity(Activity.RESULT_CANCELED, null);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The request codes come from selectTimezone and openBrowser; the result code is not
      // checked, so the label is refreshed or the user reloaded even when those screens were
      // cancelled.
      switch (requestCode) {
         case 1005:
            showTimezone();
            break;
         case 1010:
            updateUserData();
            break;
         default:
            break;
      }
   }

   /**
    * parseTimeString's pair is used as hour of day (first) and minute (second); the labels are
    * then rewritten in 24-hour "HH:mm", so 9:05 shows as "09:05".
    */
   private void initData(WorkingTime workingTime) {
      Pair<Integer, Integer> startTimePair = EntityUtil.parseTimeString(workingTime.getStart());
      mDayStart = DateTimeUtil.getCalendar();
      mDayStart.set(Calendar.HOUR_OF_DAY, startTimePair.first);
      mDayStart.set(Calendar.MINUTE, startTimePair.second);
      mDayStart.set(Calendar.YEAR, DateTimeUtil.getCalendar().get(Calendar.YEAR));
      mTimeStartTv.setText(DateTimeUtil.formatDate(mDayStart, "HH:mm"));

      Pair<Integer, Integer> endTimePair = EntityUtil.parseTimeString(workingTime.getEnd());
      mDayEnd = DateTimeUtil.getCalendar();
      mDayEnd.set(Calendar.HOUR_OF_DAY, endTimePair.first);
      mDayEnd.set(Calendar.MINUTE, endTimePair.second);
      mDayEnd.set(Calendar.YEAR, DateTimeUtil.getCalendar().get(Calendar.YEAR));
      mTimeEndTv.setText(DateTimeUtil.formatDate(mDayEnd, "HH:mm"));
   }

   /**
    * At least one working day is required. The time zone is not chosen here; it is read from the
    * device default, which selectTimezone lets the user change in system settings.
    */
   private void saveSettings() {
      int[] days = getWorkingDays();
      if (days.length == 0) {
         showToastMessage(R.string.err__workday_empty);
      } else {
         TimeZone tz = TimeZone.getDefault();
         Timezone timezone = new Timezone();
         timezone.setName(tz.getID());
         timezone.setDescription(tz.getDisplayName());
         // The offset is divided by 1000 before storing, e.g. 10800000 becomes 10800.
         timezone.setOffset((int) (DateTimeUtil.getTzOffset()/1000));

         mUser.setTimezone(timezone);
         mUser.setWorkingDays(days);

         mUser.setReminders(getReminders());
         // The working time is taken from the label text, in the same format initData writes.
         mUser.getWorkingTime().setStart(UIUtils.getText(mTimeStartTv));
         mUser.getWorkingTime().setEnd(UIUtils.getText(mTimeEndTv));
         // The activity closes with RESULT_OK as soon as the task is handed over, without waiting
         // for its outcome.
         getOfflineManager().processEntity(mUser, Task.PUT_USER, null);
         closeActivity(Activity.RESULT_OK, null);
      }
   }

   private void initActionBar() {
      mActionbar = (ActionBar) findViewById(R.id.actionbar);
      mActionbar.setTitle(R.string.label__option_settings);
      // Both buttons use this activity's onClick, which tells them apart by their ids.
      mActionbar.setMainLeftClickListener(this, R.drawable.ic_up, true);
      mActionbar.setMainRightClickListener(this, R.drawable.ic_ab_done, true);
   }

   /**
    * Child index i of the day row becomes day number i + 1, so the first and third views selected
    * give [1, 3]. No selection gives an empty array, which saveSettings rejects.
    * displayWorkingDays maps the numbers back with day - 1.
    */
   private int[] getWorkingDays() {
      List<Integer> daysList = new ArrayList<Integer>();
      LinearLayout llWorrkdays = (LinearLayout) findViewById(R.id.ll__workdays);
      int size = llWorrkdays.getChildCount();
      for (int i = 0; i < size; i++) {
         WorkdayView wdView = (WorkdayView) llWorrkdays.getChildAt(i);
         if ((wdView != null) && wdView.isSelected()) {
            daysList.add(Integer.valueOf(i));
         }
      }
      int[] workdaysArr = new int[daysList.size()];
      for (int i = 0; i < daysList.size(); i++) {
         workdaysArr[i] = daysList.get(i).intValue() + 1;
      }
      return workdaysArr;
   }

   /**
    * Builds one reminder per checked box, in the order mail, push, SMS, all with the interval
    * mReminderTime in minutes; no checked box gives an empty list.
    */
   private ArrayList<Reminder> getReminders() {
      ArrayList<Reminder> reminders = new ArrayList<Reminder>();
      if (mChbReminderMail.isChecked()) {
         Reminder reminder = new Reminder();
         reminder.setType(Reminder.Type.MAIL.getTypeName());
         reminder.setInterval(mReminderTime);
         reminder.setUnit("minutes");
         reminders.add(reminder);
      }
      if (mChbReminderPush.isChecked()) {
         Reminder reminder = new Reminder();
         reminder.setType(Reminder.Type.PUSH_NOTIFICATIONS.getTypeName());
         reminder.setInterval(mReminderTime);
         reminder.setUnit("minutes");
         reminders.add(reminder);
      }
      if (mReminderSmsCheckbox.isChecked()) {
         Reminder reminder = new Reminder();
         reminder.setType(Reminder.Type.SMS.getTypeName());
         reminder.setInterval(mReminderTime);
         reminder.setUnit("minutes");
         reminders.add(reminder);
      }
      return reminders;
   }

   /**
    * Only checks boxes for the listed types and never clears the mail or push box, so boxes set
    * earlier stay set. Type strings that getFromString does not recognise are skipped. The first
    * reminder's interval is used for all of them; a null or empty list resets it to 15.
    */
   private void displayReminders(List<Reminder> reminders) {
      if (!CollectionUtils.isEmpty(reminders)) {
         for (Reminder reminder : reminders) {
            Reminder.Type type = Reminder.Type.getFromString(reminder.getType());
            if (type != null) {
               switch (type) {
                  case MAIL:
                     mChbReminderMail.setChecked(true);
                     break;
                  case SMS:
                     // mUser can still be null when this runs from onRestoreInstanceState before
                     // the load, and then the SMS box is cleared.
                     if (mUser != null && mUser.isHasPhone()) {
                        // This fires onCheckedChanged, but processUserSmsReminder does nothing for
                        // a user who has a phone.
                        mReminderSmsCheckbox.setChecked(true);
                     } else {
                        mReminderSmsCheckbox.setChecked(false);
                     }
                     break;
                  case PUSH_NOTIFICATIONS:
                     mChbReminderPush.setChecked(true);
                     break;
               }
            }
         }
         mReminderTime = reminders.get(0).getInterval();
      } else {
         mReminderTime = 15;
      }
   }

   /**
    * Clears every day first, then selects child day - 1 for each number. ViewGroup.getChildAt
    * returns null for an index out of range, so a number such as 0 or 8 is ignored, and a null
    * array leaves all days unselected.
    */
   private void displayWorkingDays(int[] days) {
      LinearLayout llWorkdays = (LinearLayout) findViewById(R.id.ll__workdays);
      for (int i = 0; i < llWorkdays.getChildCount(); i++) {
         View childAt = llWorkdays.getChildAt(i);
         if (childAt != null) {
            childAt.setSelected(false);
         }
      }
      if (days != null) {
         for (int day : days) {
            View childAt = llWorkdays.getChildAt(day - 1);
            if (childAt != null) {
               childAt.setSelected(true);
            }
         }
      }
   }

   /**
    * Only the SMS box gets a change listener, because only that channel needs the phone check.
    */
   private void initUI() {
      WorkdayView monday = (WorkdayView) findViewById(R.id.tv__workday_monday);
      monday.setText(getString(R.string.title__monday));

      WorkdayView tuesday = (WorkdayView) findViewById(R.id.tv__workday_tuesday);
      tuesday.setText(getString(R.string.title__tuesday));

      WorkdayView wednesday = (WorkdayView) findViewById(R.id.tv__workday_wednesday);
      wednesday.setText(getString(R.string.title__wednesday));

      WorkdayView thursday = (WorkdayView) findViewById(R.id.tv__workday_thursday);
      thursday.setText(getString(R.string.title__thursday));

      WorkdayView friday = (WorkdayView) findViewById(R.id.tv__workday_friday);
      friday.setText(getString(R.string.title__friday));

      WorkdayView saturday = (WorkdayView) findViewById(R.id.tv__workday_saturday);
      saturday.setText(getString(R.string.title__saturday));

      WorkdayView sunday = (WorkdayView) findViewById(R.id.tv__workday_sunday);
      sunday.setText(getString(R.string.title__sunday));

      mTimeEndTv = (TextView) findViewById(R.id.tv__workday_end);
      mTimeEndTv.setOnClickListener(this);

      mTimeStartTv = (TextView) findViewById(R.id.tv__workday_start);
      mTimeStartTv.setOnClickListener(this);

      mTvTimezone = (TextView) findViewById(R.id.tv__timezone);
      showTimezone();
      mTvTimezone.setOnClickListener(this);

      mChbReminderMail = (CheckBox) findViewById(R.id.chb__remind_mail);
      mReminderSmsCheckbox = (CheckBox) findViewById(R.id.chb__remind_sms);
      mReminderSmsCheckbox.setOnCheckedChangeListener(this);
      mChbReminderPush = (CheckBox) findViewById(R.id.chb__remind_push);
   }

   /**
    * Joins the before-label, the number and the plural word for that number; 15 gives the label,
    * then "15 ", then the quantity string chosen for 15.
    */
   private CharSequence buildRemindersString() {
      StringBuilder builder = new StringBuilder();
      String text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_minutes, mReminderTime);
      builder.append(getString(R.string.label__reminder_time_before));
      builder.append(mReminderTime);
      builder.append(" ").append(text);
      return builder;
   }

   /**
    * The 24-hour picker opens at the calendar's current hour and minute. It changes the passed
    * calendar in place, so the order check in onClick sees the picked value.
    */
   private void selectTime(final Calendar time, final TextView tvResult) {
      final TimePickerDialog timePicker = new TimePickerDialog(this, R.style.dialog,
            new TimePickerDialog.OnTimeSetListener() {

               @Override
               public void onTimeSet(TimePicker view, int hour, int minute) {
                  time.set(Calendar.HOUR_OF_DAY, hour);
                  time.set(Calendar.MINUTE, minute);
                  // The picked time as it was picked: formatDate uses the zone of the last
                  // initMainData, which may have moved on since the calendar was made.
                  tvResult.setText(StringUtil.getFormattedString("%02d:%02d", hour, minute));
               }
            }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
      // runOnUiThread runs the task at once when already on the UI thread and posts it otherwise.
      runOnUiThread(new Runnable() {

         @Override
         public void run() {
            timePicker.show();
         }
      });
   }

   /**
    * Opens the system date settings; the 1005 result only refreshes the label, since saveSettings
    * reads the zone from the device.
    */
   private void selectTimezone() {
      Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivityForResult(intent, 1005);
   }

   private void showTimezone() {
      // Passing true shows the daylight-saving name for zones that have one, even outside that
      // period.
      mTvTimezone.setText(TimeZone.getDefault().getDisplayName(true, TimeZone.LONG));
   }

   /**
    * A user with a phone is left alone. Otherwise the box is cleared, and with the flag set the
    * user sees either a prompt whose button opens the browser screen, or an internet error when
    * offline.
    */
   private void processUserSmsReminder(boolean needShowDialog) {
      if (!mUser.isHasPhone()) {
         mReminderSmsCheckbox.setChecked(false);
         if (needShowDialog) {
            if (OSSystemHelper.isInternetConnected(getApplicationContext())) {
               showConfirmDialog(getString(R.string.dlg_msg__phone_is_required),
                     getString(R.string.btn__adjust), OPEN_BROWSER_CLICK, null);
            } else {
               showErrorDialog(getString(R.string.err__internet_connected), null);
            }
         }
      }
   }

   private final DialogInterface.OnClickListener OPEN_BROWSER_CLICK = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
         openBrowser();
      }
   };

   private void openBrowser() {
      // Request code 1010 makes onActivityResult reload the user when this screen returns.
      startActivityForResult(new Intent(getApplicationContext(), BrowserActivity.class), 1010);
   }

   private void updateUserData() {
      // An existing loader is asked to load again instead of being recreated. initLoader creates it
      // on the first call, and hands a loader kept over a recreation this activity as callbacks.
      Loader<User> loader = getSupportLoaderManager().getLoader(1001);
      if (loader instanceof UserSettingsLoader) {
         ((UserSettingsLoader) loader).setShouldLoad(true);
      }
      // The progress dialog below is created only once and is shown again on every reload.
      getSupportLoaderManager().initLoader(1001, null, this);
      if (null == mProgressDialog) {
         mProgressDialog = new ProgressDialog(this);
         mProgressDialog.setIndeterminate(true);
         mProgressDialog.setMessage(getString(R.string.prgr__update_user));
      }
      mProgressDialog.show();
   }

   @Override
   public Loader<User> onCreateLoader(int id, Bundle args) {
      // The loader gets this activity as context and the session from the base class.
      return new UserSettingsLoader(this, mSession);
   }

   @Override
   public void onLoadFinished(Loader<User> userLoader, User user) {
      // mUser is set before displayReminders so that the SMS case can read the user's phone flag.
      mUser = user;
      initData(user.getWorkingTime());
      displayWorkingDays(user.getWorkingDays());
      displayReminders(user.getReminders());
      mProgressDialog.dismiss();
   }

   @Override
   public void onLoaderReset(Loader<User> userLoader) {
   }
}
