/*
 * Lets the user edit an event's recurrence rule and returns it to the calling screen as intent
 * extras. The rule is a repeat period, the chosen days of the week or month, and how the series
 * ends: never, on a date, or after a count. Initial values come from the launching intent, from
 * defaults, or from saved instance state, and live in the activity's fields. Every widget callback
 * updates those fields and then redraws the summary text through refreshRepeatSummary. Selected
 * days are kept as zero-based grid positions and only turned into one-based month days when shown
 * or returned.
 */
package ru.pelraro.calendar.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.RecurrenceAdapter;
import ru.pelraro.calendar.adapter.RecurrenceAdapter.OnRecurrenceChangedListener;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Recurrence.Days;
import ru.pelraro.calendar.entities.Recurrence.Freq;
import ru.pelraro.calendar.entities.Recurrence.RepeatMode;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.SpanHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil.OnDayChangeListener;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.ui.DialogHelper;
import ru.pelraro.calendar.utils.ui.UIUtils;

public class RecurrenceActivity extends BaseActivity implements OnClickListener,OnCheckedChangeListener,OnItemClickListener,OnRecurrenceChangedListener,TextWatcher,OnDismissListener,OnDayChangeListener{

	/**
	 * Bundle keys for the instance state written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private final static String EXTRA_FREQ = "freq";
	private final static String EXTRA_ITEMS_MONTH_SELECTED = "itemsMonthSelected";
	private final static String EXTRA_ITEMS_WEEK_SELECTED = "itemsWeekSelected";
	private final static String EXTRA_MODE = "mode";
	private final static String EXTRA_DATE_END = "dateEnd";
	private final static String EXTRA_REPEAT_COUNT = "repeatCount";

	private TextView mTvHint;
	private TextView mTvRepeatSettings;
	private LinearLayout mLlDates;
	private EditText mEtRepeatCount;
	private TextView mTvScheduleSummary;
	private TextView mTvDate;
	private GridView mGvSchedule;
	private RadioGroup mRgRepeatPeriod;
	private Freq mFreq;
	/**
	 * Zero-based positions in the month-day grid, kept sorted by onItemChanged; position n is
	 * returned to the caller as day n+1.
	 */
	private ArrayList<Integer> mItemsMonthSelected;
	/**
	 * Zero-based weekday positions in Days.values() order; initDefaultValues treats 0 as Monday
	 * and 6 as Sunday.
	 */
	private ArrayList<Integer> mItemsWeekSelected;
	private List<String> mDaysMonth;
	private String[] mDaysWeek;
	/**
	 * End date for the Until mode; selectDate changes this same object in place, so only onCreate,
	 * initData and onRestoreInstanceState ever assign a new calendar here.
	 */
	private Calendar mDateEnd;
	private RepeatMode mMode;
	private int mRepeatCount;
	private String[] mMonthCases;
	/**
	 * Set while the mode or date dialog is open so that a second tap cannot open another; cleared
	 * by onDismiss or by the dialog's own selection callbacks.
	 */
	private boolean flagIsDialogShown;

	/**
	 * Reads the day labels first because refreshGrid needs them. On a fresh start it defaults the
	 * end date to one month from now before initData may overwrite it, then binds the views and
	 * pushes every field into the UI. When restarting from saved state, those UI updates are left
	 * to onRestoreInstanceState, which runs after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeat_settings);
		setOnDayChangeListener(this);
		mItemsMonthSelected = new ArrayList<Integer>();
		mItemsWeekSelected = new ArrayList<Integer>();
		int[] monthDays = getResources().getIntArray(R.array.days_month);
		mDaysMonth = new ArrayList<String>();
		for (int day : monthDays) {
			mDaysMonth.add(String.valueOf(day));
		}
		mDaysWeek = getResources().getStringArray(R.array.days_week);
		mMonthCases = getResources().getStringArray(R.array.months_case);
		if(savedInstanceState==null){
		    mDateEnd = DateTimeUtil.getCalendar();		    
		    mDateEnd.add(Calendar.MONTH, 1);
			initData();
		}
		initUi();
		initActionBar();
		if(savedInstanceState==null){
			displayDate(mTvDate, mDateEnd);
			refreshGrid();
			refreshRepeatMode();
			mEtRepeatCount.setText(String.valueOf(mRepeatCount));
			// Checking a radio button fires onCheckedChanged when the checked id changes, which
			// sets mFreq again from the same value and redraws the grid and summary.
			switch (mFreq) {
			case DAILY:
				mRgRepeatPeriod.check(R.id.rb__every_day);
				break;
			case MONTHLY:
				mRgRepeatPeriod.check(R.id.rb__every_month);
				break;
			case WEEKLY:
				mRgRepeatPeriod.check(R.id.rb__every_week);
				break;
			case YEARLY:
				mRgRepeatPeriod.check(R.id.rb__every_year);
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	/**
	 * The mode is saved as its display string, which onRestoreInstanceState maps back with
	 * RepeatMode.fromString; the end date is saved as epoch milliseconds.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_FREQ, mFreq.toString());
		outState.putIntegerArrayList(EXTRA_ITEMS_MONTH_SELECTED, mItemsMonthSelected);
		outState.putIntegerArrayList(EXTRA_ITEMS_WEEK_SELECTED, mItemsWeekSelected);
		outState.putString(EXTRA_MODE, mMode.getModeString(this));
		outState.putLong(EXTRA_DATE_END, mDateEnd.getTimeInMillis());
		outState.putInt(EXTRA_REPEAT_COUNT, mRepeatCount);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mFreq = Freq.valueOf(savedInstanceState.getString(EXTRA_FREQ));
		mItemsMonthSelected = savedInstanceState.getIntegerArrayList(EXTRA_ITEMS_MONTH_SELECTED);
		mItemsWeekSelected = savedInstanceState.getIntegerArrayList(EXTRA_ITEMS_WEEK_SELECTED);
		mMode = RepeatMode.fromString(this, savedInstanceState.getString(EXTRA_MODE));
		mDateEnd = DateTimeUtil.getCalendar();
		mDateEnd.setTimeInMillis(savedInstanceState.getLong(EXTRA_DATE_END));
		mRepeatCount = savedInstanceState.getInt(EXTRA_REPEAT_COUNT);
		// Fields are filled before the super call restores view state, so any listener that view
		// restoration fires, such as the radio group or the repeat count text, works on the
		// restored values.
		super.onRestoreInstanceState(savedInstanceState);
		displayDate(mTvDate, mDateEnd);
		refreshGrid();
		refreshRepeatMode();
	}

	/**
	 * Инициализация данных
	 */
	private void initData() {
		// Reads the rule passed in by the caller; without extras it falls back to
		// initDefaultValues. Mode and period extras are parsed with valueOf, so they must hold
		// exact enum names.
		Intent parent = getIntent();
		if (parent.getExtras() != null) {
			mMode = RepeatMode.valueOf(parent.getStringExtra("biz.cactussoft.mail.calendar.extras.REPEAT_MODE"));
			mFreq = Freq.valueOf(parent.getStringExtra("biz.cactussoft.mail.calendar.extras.REPEAT_PERIOD"));
			switch (mFreq) {
			case MONTHLY:
				// Incoming month days are one-based; each is stored minus one as a grid position,
				// e.g. days {1, 15} become positions [0, 14]. A missing array leaves an empty
				// selection.
				Integer [] days = ArrayUtils.toObject(parent.getIntArrayExtra("biz.cactussoft.mail.calendar.extras.REPEAT_ITEMS"));
				mItemsMonthSelected = new ArrayList<Integer>();
				if (days != null) {
					for (int i : days) {
						mItemsMonthSelected.add(i-1);
					}
				}
				break;
			case WEEKLY:
				// Weekday names are matched against Days.values(), so positions come out in enum
				// order whatever the input order; e.g. names of the enum's third and first
				// constants give [0, 2].
				String[] selectedDays = parent.getStringArrayExtra("biz.cactussoft.mail.calendar.extras.REPEAT_ITEMS");
				if (selectedDays != null) {
					Days[] weekdays = Days.values();
					final int daysNum = weekdays.length;
					Integer[] days2 = new Integer[selectedDays.length];
					int dayNumber = 0;
					for (int i = 0; i < daysNum; i++) {
						if( ArrayUtils.contains(selectedDays, weekdays[i].name())){
							days2[dayNumber++] = i;
						}
					}
					mItemsWeekSelected = new ArrayList<Integer>(Arrays.asList(days2));
				} else {
					mItemsWeekSelected = new ArrayList<Integer>();
				}
				break;
			default:
				break;
			}
			// Times reads the count with 0 as default, and Until replaces the one-month-ahead end
			// date with the caller's timestamp. For Infinity neither is read, so the count stays 0
			// and the end date keeps its default.
			switch (mMode) {
			case Times:
				mRepeatCount = parent.getIntExtra("biz.cactussoft.mail.calendar.extras.REPEAT_COUNT", 0);
				break;
			case Until:
				mDateEnd = new GregorianCalendar();
				mDateEnd.setTimeInMillis(parent.getLongExtra("biz.cactussoft.mail.calendar.extras.REPEAT_DATE", 0));
				break;
			}
		} else {
			initDefaultValues();
		}
	}

	/**
	 * Инциализация значений по умолчанию в случае, если данные от родительской панели не пришли
	 */
	private void initDefaultValues() {
		// Defaults to a daily rule with no end and preselects today in both grids, so switching to
		// weekly or monthly starts with today already chosen. E.g. a Sunday the 15th gives month
		// positions [14] and week positions [6].
		mFreq = Freq.DAILY;
		mMode = RepeatMode.Infinity;
		Calendar today = DateTimeUtil.getCalendar();
		mItemsMonthSelected = new ArrayList<Integer>();
		mItemsMonthSelected.add(today.get(Calendar.DAY_OF_MONTH) - 1);
		mItemsWeekSelected = new ArrayList<Integer>();
		int weekday = 0;
		// Maps Calendar's Sunday-first constants to the grid's Monday-first positions, Monday 0
		// through Sunday 6.
		switch (today.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			weekday = 6;
			break;
		case Calendar.MONDAY:
			weekday = 0;
			break;
		case Calendar.TUESDAY:
			weekday = 1;
			break;
		case Calendar.WEDNESDAY:
			weekday = 2;
			break;
		case Calendar.THURSDAY:
			weekday = 3;
			break;
		case Calendar.FRIDAY:
			weekday = 4;
			break;
		case Calendar.SATURDAY:
			weekday = 5;
			break;
		}
		mItemsWeekSelected.add(weekday);
	}

	/**
	 * Инициализация компонентов пользовательского интерфейса
	 */
	private void initUi() {
		mTvScheduleSummary = (TextView) findViewById(R.id.tv__schedule_summary);
		mEtRepeatCount = (EditText) findViewById(R.id.et__repeat_count);
		mTvDate = (TextView) findViewById(R.id.tv__date_end);
		mTvRepeatSettings = (TextView) findViewById(R.id.tv__repeat_settings);
		mGvSchedule = (GridView) findViewById(R.id.gv__schedule);
		mRgRepeatPeriod = (RadioGroup) findViewById(R.id.rg__repeat_period);
		mTvHint = (TextView) findViewById(R.id.tv__date_end_hint);
		mLlDates = (LinearLayout) findViewById(R.id.ll__recurrence_unit);
		// Listeners are attached only after every view is found, since their callbacks reach
		// several of these views through refreshRepeatSummary and refreshGrid.
		mRgRepeatPeriod.setOnCheckedChangeListener(this);
		mTvDate.setOnClickListener(this);
		mTvRepeatSettings.setOnClickListener(this);
		mGvSchedule.setOnItemClickListener(this);
		mEtRepeatCount.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		// The summary refresh after opening a dialog runs before the user picks anything; the
		// dialog callbacks redraw it again once a choice is made.
		switch(v.getId()){
		case R.id.ib__actionbar_main_left:
			closeActivity(RESULT_CANCELED, null);
			break;
		case R.id.ib__actionbar_main_right:
			saveResult();
			break;
		case R.id.tv__repeat_settings:
			selectRepeatMode();
			refreshRepeatSummary();
			break;
		case R.id.tv__date_end:
			selectDate(mDateEnd, mTvDate);
			refreshRepeatSummary();
			break;
		}
	}

	/**
	 * Сохранение результата в родительскую активити, установка окончания по параметрам
	 */
	private void saveResult() {
		// Builds the result from the fields for the current period: month positions become
		// one-based days, week positions are sent as they are, and daily or yearly rules send a
		// null list.
		Intent intent = new Intent();
		int count = 0;
		long dateLong = 0;
		ArrayList<Integer> selectedDays = null;
		switch (mFreq) {
		case MONTHLY:
			selectedDays = incrementListElements(mItemsMonthSelected, 1);
			break;
		case WEEKLY:
			selectedDays = mItemsWeekSelected;
			break;
		}
		switch (mMode) {
		case Times:
			// The count is read from the text field rather than from mRepeatCount; empty or
			// non-numeric text gives 0.
			String strCount = mEtRepeatCount.getText().toString();
			if (!TextUtils.isEmpty(strCount)) {
				try {
					count = Integer.valueOf(strCount);
				} catch (NumberFormatException e) {
					count = 0;
				}
			}
			break;
		case Until:
			dateLong = mDateEnd.getTimeInMillis();
			break;
		}
		// Count and date stay 0 unless the mode uses them. Validator returns 0 for an acceptable
		// rule; any other value is handed to showToastMessage and the activity stays open.
		Recurrence recur = new Recurrence(mFreq, selectedDays, String.valueOf(count), mMode, dateLong);
		int idIsValid = Validator.isRecurrenceValid(recur, mMode, DateTimeUtil.getTzId());
		if (idIsValid == 0) {
			intent.putIntegerArrayListExtra("biz.cactussoft.mail.calendar.extras.REPEAT_ITEMS", selectedDays);
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_MODE", mMode.name());
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_PERIOD", mFreq.name());
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_COUNT", count);
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_DATE", dateLong);
			closeActivity(RESULT_OK, intent);
		} else {
		    showToastMessage(idIsValid);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the frequency changes here and both selection lists are kept, so switching from
		// weekly to monthly and back restores the earlier weekday choice.
		switch (checkedId) {
		case R.id.rb__every_day:
			mFreq = Freq.DAILY;
			break;
		case R.id.rb__every_week:
			mFreq = Freq.WEEKLY;
			break;
		case R.id.rb__every_month:
			mFreq = Freq.MONTHLY;
			break;
		case R.id.rb__every_year:
			mFreq = Freq.YEARLY;
			break;
		}
		refreshGrid();
		refreshRepeatSummary();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This handler changes no selection; it only redraws the summary.
		refreshRepeatSummary();
	}

	@Override
	public void onItemChanged(int position, boolean busy) {
		// Toggles the tapped position in the current period's list and keeps it sorted, e.g. [2,
		// 5] with position 3 becomes [2, 3, 5], and tapping 5 then gives [2, 3]. Daily and yearly
		// have no list, so only the summary is redrawn.
		List<Integer> items = null;
		switch (mFreq) {
		case MONTHLY:
			items = mItemsMonthSelected;
			break;
		case WEEKLY:
			items = mItemsWeekSelected;
			break;
		}
		if (items != null) {
			if (items.contains(position)) {
				// Integer.valueOf makes remove act on the value rather than on the index.
				items.remove(Integer.valueOf(position));
			} else {
				items.add(position);
				Collections.sort(items);
			}
		}
		refreshRepeatSummary();

	}

	/**
	 * Обновление сводной информации о периоде повторений
	 */
	private void refreshRepeatSummary() {
		// Month positions are shifted to one-based days for display; weekday positions pass
		// unchanged, and other periods pass null.
		List<Integer> selectedDays = null;
	    if(mFreq.equals(Freq.WEEKLY)){
	        selectedDays = mItemsWeekSelected;
	    }else if(mFreq.equals(Freq.MONTHLY)){
	        selectedDays = incrementListElements(mItemsMonthSelected, 1);
	    }
		mTvScheduleSummary.setText(SpanHelper.getSpannedReccurence(this, mFreq, mRepeatCount, mDateEnd.getTimeInMillis(), mMode, selectedDays));
	}
	
	/**
	 * Добавляет к значению (value) каждый элемент списка (list)
	 */
    private ArrayList<Integer> incrementListElements(List<Integer> list, int value){
        // Returns a new list and leaves the stored selection untouched, e.g. [0, 14] with value 1
        // gives [1, 15].
        ArrayList<Integer> editedList = new ArrayList<Integer>();
        for( Integer i : list) {
            editedList.add(i + value);
        }
        return editedList;
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty text means a count of 0; text that does not parse keeps the previous count and
		// only prints the stack trace.
		String text = UIUtils.getText(mEtRepeatCount);
		if (!TextUtils.isEmpty(text)) {
			try {
				mRepeatCount = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			mRepeatCount = 0;
		}
		refreshRepeatSummary();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Инициализация панели с кнопками
	 */
	private void initActionBar() {
		// onClick handles both action bar buttons and tells them apart by their ids.
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.title__set_repeat);
		actionBar.setMainLeftClickListener(this, R.drawable.ic_up, true);
		actionBar.setMainRightClickListener(this, R.drawable.ic_ab_done, true);
	}

	/**
	 * Измение параметров окончания повторений
	 */
	private void refreshRepeatMode() {
		// Times shows the count field and hides the date, Until does the reverse, and Infinity
		// hides the whole end block. The summary is redrawn even when the mode is null.
		if (mMode != null) {
			mTvRepeatSettings.setText(mMode.getModeString(this));
			switch (mMode) {
			case Times:
				mLlDates.setVisibility(View.VISIBLE);
				mTvDate.setVisibility(View.GONE);
				mEtRepeatCount.setVisibility(View.VISIBLE);
				mTvHint.setText(getResources().getString(R.string.label__repeat_times_hint));
				break;
			case Until:
				mLlDates.setVisibility(View.VISIBLE);
				mTvDate.setVisibility(View.VISIBLE);
				mEtRepeatCount.setVisibility(View.GONE);
				mTvHint.setText(getResources().getString(R.string.label__hint_date_end));
				break;
			case Infinity:
				mLlDates.setVisibility(View.GONE);
				break;
			}
		}
		refreshRepeatSummary();
	}

	/**
	 * Изменение значений сетки при измении основного периода
	 */
	private void refreshGrid() {
		// Each switch to weekly or monthly builds a new adapter over the day labels and gives it
		// the stored selection list; daily and yearly hide the grid.
		switch (mFreq) {
		case DAILY:
			mGvSchedule.setVisibility(View.GONE);
			break;
		case MONTHLY:
			mGvSchedule.setVisibility(View.VISIBLE);
			RecurrenceAdapter adapterMonth = new RecurrenceAdapter(this, mDaysMonth, this);
			adapterMonth.setSelectedItems(mItemsMonthSelected);
			mGvSchedule.setAdapter(adapterMonth);
			break;
		case WEEKLY:
			mGvSchedule.setVisibility(View.VISIBLE);
			RecurrenceAdapter adapterWeek = new RecurrenceAdapter(this, mDaysWeek, this);
			adapterWeek.setSelectedItems(mItemsWeekSelected);
			mGvSchedule.setAdapter(adapterWeek);
			break;
		case YEARLY:
			mGvSchedule.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Выбор режима повторения
	 */
	private void selectRepeatMode() {
		// The flag blocks a second dialog while one is open. The list shows Infinity, Until and
		// Times in that order. The picked label is matched back to its mode through
		// RepeatMode.fromString, which then updates the end controls and the summary.
		if(!flagIsDialogShown){
			flagIsDialogShown = true;
			final ArrayList<String> modes = new ArrayList<String>();
			modes.add(getResources().getString(RepeatMode.Infinity.getMode()));
			modes.add(getResources().getString(RepeatMode.Until.getMode()));
			modes.add(getResources().getString(RepeatMode.Times.getMode()));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_repeat_mode, modes);
			ListView lvRepeatMode = (ListView) LayoutInflater.from(this).inflate(R.layout.dialog__list, null);
			lvRepeatMode.setAdapter(adapter);
			Builder builder = DialogHelper.createBuilder(this);
			final AlertDialog dialog = builder.create();
			dialog.setView(lvRepeatMode, 0, 0, 0, 0);
			lvRepeatMode.setOnItemClickListener(new OnItemClickListener() {			
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					for (String mode : modes) {
						if(mode.equals(parent.getAdapter().getItem(position))){
							mMode = RepeatMode.fromString(RecurrenceActivity.this,mode);
							refreshRepeatMode();
							flagIsDialogShown = false;
						}
					}			
					dialog.dismiss();
				}
			});
		    // Closing the dialog by any route, such as back or an outside tap, clears the flag
		    // through onDismiss.
		    dialog.setOnDismissListener(this);
		    runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dialog.show();				
				}
			});
		}	
	}
	
	/**
	 * Выбор даты
	 */
	private void selectDate(final Calendar date, final TextView tvDate) {
	    if(!flagIsDialogShown){
	        flagIsDialogShown = true;
	        final DatePickerDialog datePicker = new DatePickerDialog(this, R.style.dialog, new OnDateSetListener() {
	            
	            @Override
	            public void onDateSet(DatePicker view, int year, int month, int day) {
	                // DatePicker months are zero-based like Calendar.MONTH, so the values go into
	                // the calendar unchanged. Since the calendar passed in is mDateEnd, the new
	                // date is what saveResult returns.
	                date.set(Calendar.YEAR, year);
	                date.set(Calendar.MONTH, month);
	                date.set(Calendar.DAY_OF_MONTH, day);
	                displayDate(tvDate, date);
	                flagIsDialogShown = false;
	            }
	        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	        
	        datePicker.setOnDismissListener(this);
	        runOnUiThread(new Runnable() {
	            
	            @Override
	            public void run() {
	                datePicker.show();
	            }
	        });
	    }   
	}

    /**
     * Отображение даты в указанном формате
     * 
     * @param tvDate
     *            поле для отображения даты
     * @param calendar
     *            дата
     */
	private void displayDate(TextView tvDate, Calendar calendar) {
		// Every date display also redraws the summary, which reads mDateEnd.
		tvDate.setText(DateTimeUtil.getDayStringByFormat(calendar, false, mMonthCases));
		refreshRepeatSummary();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		flagIsDialogShown = false;
		
	}
	
    @Override
    public void onBackPressed() {
        // If the day has not changed, the normal back handling runs and closeActivity is still
        // called with a cancel result afterwards. Once the day has changed, only closeActivity
        // runs.
        if (!isDayChanged) {
            super.onBackPressed();
        }
        closeActivity(RESULT_CANCELED, null);
    }

    @Override
    public void onDayChanged() {
        // Records the day change, which alters onBackPressed as described there.
        isDayChanged = true;
        L.verbose("onDayChanged Recurrence");
    }
	
}
