package ru.pelraro.calendar.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.library.ui.views.RobotoButton;
import ru.pelraro.calendar.listeners.OnActionbarNeedDoneListener;
import ru.pelraro.calendar.listeners.OnEntityRemoveListener;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.SelectDateHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.ui.UIUtils;

/**
 * Passes itself to SelectDateHelper along with the date controls, and its onDismiss re-enables
 * those controls and re-syncs the radio group after the picker closes.
 */
public class AddTodoFragment extends Fragment implements PopupWindow.OnDismissListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private OnEntityRemoveListener mRemoveListener;

    private AddEventFragment.OnNotExistEntityListener mEntityNotExistListener;

    /**
     * Month name forms loaded in onCreateView and handed to DateTimeUtil.getDayStringByFormat to
     * render the date text.
     */
    private String[] mMonthCases;

    private LinearLayout mLlMain;

    private LinearLayout mLlDate;

    /**
     * Inflated in onCreateView; initUi finds every view inside it, so initUi can only run after
     * onCreateView.
     */
    private View mViewRoot;

    /*
    Removing Button
     */
    private RobotoButton mRemoveBtn;

    /*
    current UID todo
     */
    private String mTodoUid;

    /*
    is current todo exist or not?
     */
    private boolean isTodoExist = true;

    private Container mContainer;

    /*
    Current calendar date
     */
    private Calendar mCalendar;

    /**
     * Old calendar
     */
    private Calendar mInitialDate;

    /*
    Summary field int the todos
     */
    private String mSummary;

    /*
    Description field int the todos
     */
    private String mDescription;

    /*
    Todo description input
     */
    private EditText mEtDescription;

    /*
    Todo Name input
     */
    private EditText mSummaryEt;

    /*
    Todo date text view
     */
    private TextView mTvDate;

    /*
  Todo date radio group
   */
    private RadioGroup mRgDates;


    /*
    focus summary runnable
     */
    private final Runnable mFocusSummaryRun = new Runnable() {
        // Posted from onResume so it runs on the UI thread after pending layout; the summary field
        // loses focus and then takes it again, also in touch mode.
        @Override
        public void run() {
                    /*
        Setting Focus to header field
         */
            mSummaryEt.clearFocus();
            mSummaryEt.requestFocusFromTouch();
            mSummaryEt.requestFocus();
        }
    };

    /**
     * Taken from the activity in onAttach and told in onActivityCreated that a done action is
     * needed.
     */
    private OnActionbarNeedDoneListener mDoneNeedListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContainer = Container.getsInstance();
        mDoneNeedListener.onDoneNeeded();
        if (getArguments() != null) {
            mTodoUid = getArguments().getString("biz.cactussoft.mail.calendar.extras.UID");
            if (!TextUtils.isEmpty(mTodoUid)) {
                isTodoExist = EntityUtil.isEntityExist(mTodoUid, Entities.TODO);
                if (isTodoExist) {
                    Todo todo = (Todo) EntityUtil.getBaseEntityByUid(mTodoUid, Entities.TODO, false);
                    if (todo == null) {
                        CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException("Selected todo cannot be null!!!"));
                    } else {
                        // An empty due date leaves mCalendar and mInitialDate null, which the form
                        // shows as "no date".
                        if (!TextUtils.isEmpty(todo.getDtend())) {
                            mCalendar = DateTimeUtil.getCalendar();
                            mCalendar.setTimeInMillis(DateTimeUtil.getJodaSimpleDayInMillis(todo.getDtend()));
                            // A copy is kept so that later in-place changes to mCalendar cannot
                            // alter the initial date that isDateChanged compares against.
                            mInitialDate = (Calendar) mCalendar.clone();
                        }
                        mDescription = todo.getDescription();
                        mSummary = todo.getSummary();
                    }
                } else if (!Validator.isNumber(mTodoUid)) {
                    mEntityNotExistListener.onEntityNotExisted();
                }
            }
        }
        if (isTodoExist) {
            initUi();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each listener is set only if the activity implements its interface; otherwise it stays
        // null.
        if (getActivity() instanceof OnEntityRemoveListener) {
            mRemoveListener = (OnEntityRemoveListener) getActivity();
        }
        if (getActivity() instanceof OnActionbarNeedDoneListener) {
            mDoneNeedListener = (OnActionbarNeedDoneListener) getActivity();
        }
        if (getActivity() instanceof AddEventFragment.OnNotExistEntityListener) {
            mEntityNotExistListener = (AddEventFragment.OnNotExistEntityListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.add_todo, null);
        mMonthCases = getResources().getStringArray(R.array.months_case);
        return mViewRoot;
    }

    @Override
    public void onDismiss() {
        // The picker may have set a date that is today, tomorrow or another day, so the radio
        // group is re-synced with mCalendar.
        enableButtons();
        refreshDateCheck();
    }

    @Override
    public void onClick(View view) {
        // Both the date text and the clock radio button open the date picker; the remove button
        // passes the current UID to the activity.
        switch (view.getId()) {
            case R.id.tv__todo_date:
            case R.id.rb__clock:
                dropEtFocus();
                selectDate();
                break;
            case R.id.btn__remove_todo:
                mRemoveListener.onTodoRemove(mTodoUid);
                break;
        }
    }

    /**
     * Method  building Todo item by inputed values
     *
     * @return todo item
     */
    public Todo buildTodo() {
        FlurryWorker.sendEvent(FlurryEvent.ADD_TASK_FULL_FORM);
        Todo todo = new Todo();
        if (TextUtils.isEmpty(mTodoUid)) {
            todo.setStatus(Status.NEEDS_ACTION.getStatus());
            todo.setTz(DateTimeUtil.getLocaleTimezoneId());
            todo.setUid(String.valueOf(System.currentTimeMillis()));
        } else {
            todo.setStatus(((Todo) mContainer.getEntity(mTodoUid)).getStatus());
            todo.setTz(((Todo) mContainer.getEntity(mTodoUid)).getTz());
            todo.setUid(mTodoUid);
        }
        todo.setSummary(UIUtils.getText(mSummaryEt));
        todo.setDescription(UIUtils.getText(mEtDescription));
        // No date is stored as an empty string, which onActivityCreated reads back as "no date".
        if (mCalendar == null) {
            todo.setDtend("");
        } else {
            // Only the day is kept, as year-month-day, with no time of day.
            todo.setDtend(DateTimeUtil.formatDate(mCalendar, "yyyy-MM-dd"));
        }
        // The update time is stored in seconds: milliseconds divided by 1000.
        todo.setUpdated(System.currentTimeMillis() / 1000);
        return todo;
    }

    /**
     * Checks whether the selected date differs from the initial one.
     *
     * @return True if date changed.
     */
    public boolean isDateChanged() {
        return !DateTimeUtil.isDateEqual(mInitialDate, mCalendar);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mSummaryEt) {
            mSummaryEt.post(mFocusSummaryRun);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View radioButton = group.findViewById(checkedId);
        // Programmatic check() calls from refreshDateCheck also fire this listener, but no button
        // is pressed then, so only user taps change the date and no loop starts.
        if (radioButton.isPressed()) {
            dropEtFocus();
            switch (checkedId) {
                // The clock button is not handled here; it opens the picker through onClick
                // instead.
                case R.id.rb__no_date:
                    setDate(null);
                    break;
                case R.id.rb__today:
                    setDate(DateTimeUtil.getCalendar());
                    break;
                case R.id.rb__tomorrow:
                    setDate(DateTimeUtil.getTomorrow());
                    break;
            }
        }
    }

    /**
     * Initializes all todo components.
     */
    private void initUi() {
        mSummaryEt = (EditText) mViewRoot.findViewById(R.id.et__todo_name);
        mEtDescription = (EditText) mViewRoot.findViewById(R.id.et__todo_description);
        mTvDate = (TextView) mViewRoot.findViewById(R.id.tv__todo_date);
        mRgDates = (RadioGroup) mViewRoot.findViewById(R.id.rg__dates);
        mLlDate = (LinearLayout) mViewRoot.findViewById(R.id.ll__todo_date);
        mLlMain = (LinearLayout) mViewRoot.findViewById(R.id.ll__todo_main);
        // Renders the loaded date, or an empty text when there is none, and checks the matching
        // radio button.
        setDate(mCalendar);
        refreshDateCheck();
        mSummaryEt.setText(mSummary);
        mEtDescription.setText(mDescription);
        // The listener is attached after the initial selection is made.
        mRgDates.setOnCheckedChangeListener(this);
        mRgDates.findViewById(R.id.rb__clock).setOnClickListener(this);
        mTvDate.setOnClickListener(this);
        if (!TextUtils.isEmpty(mTodoUid)) {
            mRemoveBtn = (RobotoButton) mViewRoot.findViewById(R.id.btn__remove_todo);
            mRemoveBtn.setVisibility(View.VISIBLE);
            mRemoveBtn.setOnClickListener(this);
        }
    }

    /**
     * Dropping edittexts focuses.
     */
    private void dropEtFocus() {
        // Moving focus to the main layout takes it off both edit texts before the soft keyboard is
        // hidden.
        mLlMain.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Method refresh Date check.
     */
    private void refreshDateCheck() {
        // If the date is today or tomorrow, the matching radio button is checked and the date row
        // is hidden. Any other date, for example three days ahead, checks the clock button and
        // shows the row.
        if (mCalendar == null) {
            mLlDate.setVisibility(View.GONE);
            mRgDates.check(R.id.rb__no_date);
        } else if (DateTimeUtil.isDateEqual(mCalendar, DateTimeUtil.getCalendar())) {
            mLlDate.setVisibility(View.GONE);
            mRgDates.check(R.id.rb__today);
        } else if (DateTimeUtil.isDateEqual(mCalendar, DateTimeUtil.getTomorrow())) {
            mLlDate.setVisibility(View.GONE);
            mRgDates.check(R.id.rb__tomorrow);
        } else {
            mLlDate.setVisibility(View.VISIBLE);
            mRgDates.check(R.id.rb__clock);
        }
    }

    /**
     * Selecting date for todo
     */
    private void selectDate() {
        // With no date yet, the picker starts from today.
        if (mCalendar == null) {
            mCalendar = DateTimeUtil.getCalendar();
        }
        mRgDates.check(R.id.rb__clock);
        // The date controls stay disabled until onDismiss re-enables them when the picker closes.
        disableButtons();
        SelectDateHelper.showDialogAndSetDate(getActivity(), mCalendar, mTvDate, this, true);
    }

    /**
     * Method setting new date.
     *
     * @param pCalendar Date.
     */
    private void setDate(final Calendar pCalendar) {
        // Null clears the date text; refreshDateCheck then selects the matching radio button.
        this.mCalendar = pCalendar;
        if (pCalendar == null) {
            mTvDate.setText("");
        } else {
            mTvDate.setText(DateTimeUtil.getDayStringByFormat(pCalendar, true, mMonthCases));
        }
        refreshDateCheck();
    }

    /**
     * Enabling buttons.
     */
    private void enableButtons() {
        mRgDates.setEnabled(true);
        mTvDate.setEnabled(true);
    }

    /**
     * Disabling buttons.
     */
    private void disableButtons() {
        mRgDates.setEnabled(false);
        mTvDate.setEnabled(false);
    }
}
