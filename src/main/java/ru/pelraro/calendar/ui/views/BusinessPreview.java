package ru.pelraro.calendar.ui.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.BusinessItem;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.library.ui.views.RobotoEditText;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListenerWrapper;
import ru.pelraro.calendar.tasks.BusinessDataLoader;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.OfflineEntityHolder;
import ru.pelraro.calendar.utils.ui.UIUtils;

/**
 * One instance is the key, click, radio, date-set and dismiss listener for its own views, so each
 * callback tells its sources apart by view id. The IPreview callbacks with empty bodies do nothing
 * for this preview.
 */
public class BusinessPreview implements IPreview, DatePickerDialog.OnDateSetListener, RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, View.OnKeyListener, DialogInterface.OnDismissListener, EmptyPreview.OnEmptyPrviewListener {

    /**
     * Looked up once in initUI, and only while still null, so a repeated initUI keeps the first
     * list together with its group-click listener.
     */
    private ExpandableListView mListView;
    /**
     * True while the quick-add form is expanded. refreshCreateTodoPopup reads it to decide which
     * views are shown.
     */
    private boolean mTodoPopupOpened;
    private FrameLayout mFlAddTodoDivider;
    private RobotoTextView mTvAddTodoHint;
    private RelativeLayout mRlAddTodoBase;
    private RadioGroup mRgDates;
    private RelativeLayout mDetailedTopBar;
    private TextView mTvTodoDate;
    private RobotoTextView mTvTodoDateHint;
    private RobotoEditText mQuickTodoEditText;
    private ImageView mIvAlarmImage;
    private EmptyPreview mEmptyPreview;
    private View mRootView;
    /**
     * Month names from R.array.months_case, handed to DateTimeUtil whenever the chosen date is
     * formatted for mTvTodoDate.
     */
    private String[] mMonthCases;
    private ImageButton mIbArrow;
    private Calendar mCalendar;
    /**
     * Blocks a second DatePickerDialog while one is on screen. It is cleared both in onDateSet and
     * in onDismiss.
     */
    private boolean mIsDatePickerShown;
    private BorderedRobotoButton mBorderedAddButton;
    private Activity mActivity;

    protected ActionBar.OnActionBarChangedListener mActionbarChangedListener;
    private String mDefaultActionbarTitle;
    private OnTodoClickListener mTodoClickListener;

    private OnQuickTodoCreateListener mQuickTodoCreateListener;
    private BusinessGroupAdapter mAdapter;
    /**
     * Set before a loader task starts and cleared in its onPostExecute, so an onUpdate that
     * arrives during a load is dropped, not queued.
     */
    private boolean isBackgroundTaskPerforming;
    /**
     * Since-time in seconds of the last applied load, or -1 before any. A value above zero makes
     * the next task merge instead of append, and lets onClosed touch the views.
     */
    private long mInitializedTime;

    /**
     * Only stores the activity. Views are bound later in initView, so methods that touch views
     * must not run before that.
     */
    public BusinessPreview(Activity context) {
        mActivity = context;
        mInitializedTime = -1;
    }

    @Override
    public void initView(View rootView) {
        mRootView = rootView;
        initUI();
    }


    @Override
    public void onOpened() {
        // The title is built from today's date. initCreateTodoPopup must run before
        // refreshCreateTodoPopup, because the refresh reads the mTodoPopupOpened and mCalendar
        // values that it resets.
        mDefaultActionbarTitle = DateTimeUtil.getStringDayByCalendar(mActivity.getResources()
                .getStringArray(R.array.months_case), DateTimeUtil.getCalendar());
        initCreateTodoPopup();
        refreshCreateTodoPopup();
        onUpdate();
    }

    @Override
    public void reload() {
        onUpdate();
    }

    @Override
    public void onUpdate() {
        loadData();
    }
    //DatePickerDialog.OnDateSetListener interface implementation
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Clearing the flag lets the picker open again.
        disableScrolling(false);
        mIsDatePickerShown = false;
        // Created lazily when no date was chosen yet. Only year, month and day are replaced below,
        // so the time of day comes from DateTimeUtil.getCalendar.
        if (mCalendar == null) {
            mCalendar = DateTimeUtil.getCalendar();
        }
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mTvTodoDate.setText(DateTimeUtil.getDayStringByFormat(mCalendar, true, mMonthCases));
        // Picks the radio button for the new date. For example, picking today's date checks
        // rb__today and hides the date text block again.
        refreshDateCheck();
    }

    public void setOnQuickTodoCreateListener(OnQuickTodoCreateListener quickTodoCreateListener){
        mQuickTodoCreateListener = quickTodoCreateListener;
    }

    @Override
    public void invokeEntityCreationForm() {
        openNewTodoCreationForm();
    }

    @Override
    public void scrollToToday() {}

    //DialogInterface.OnDismissListener implementation
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The dialog also closes after a date is set, so this runs after onDateSet too. On a
        // cancel it re-syncs the radio group to the date still held in mCalendar, undoing the
        // rb__clock check that the tap on that button made.
        mIsDatePickerShown = false;
        disableScrolling(false);
        refreshDateCheck();
    }
    //RadioGroup.OnCheckedChangeListener interface implementation
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        //event is triggered also when some radiobutton becomes
        //non-checked, so we need to filter false events
        if(radioGroup.findViewById(checkedId).isPressed()){
            // Hides the keyboard before the date changes. Only the three fixed-date buttons are
            // handled here; rb__clock opens the picker through its own click listener in onClick.
            dropEtFocus();
            switch (checkedId) {
                case R.id.rb__no_date:
                    setTodoDate(null);
                    break;
                case R.id.rb__today:
                    setTodoDate(DateTimeUtil.getCalendar());
                    break;
                case R.id.rb__tomorrow:
                    setTodoDate(DateTimeUtil.getTomorrow());
                    break;
            }
        }
    }

    //View.OnClickListener interface implementation
    @Override
    public void onClick(View view) {
        // Both the date text and the rb__clock button open the date picker.
        switch (view.getId()){
            case R.id.tv__todo_date:
                dropEtFocus();
                selectTodoDate();
                break;
            case R.id.brb__add_quick_todo:
                // The add button is enabled only while the form is open, as set by
                // refreshCreateTodoPopup.
                if (view.isEnabled()){
                    OSSystemHelper.hideKeyboard(mActivity);
                    createQuickTodo();
                }
                break;
            case R.id.rl__base_add_quick_todo:
                mTodoPopupOpened = true;
                refreshCreateTodoPopup();
                if (view.isEnabled()) {
                    OSSystemHelper.hideKeyboard(mActivity);
                    createQuickTodo();
                }
                break;
            case R.id.ic__business_arrow:
                // The arrow collapses the form, which also clears the text and drops focus.
                mTodoPopupOpened = false;
                refreshCreateTodoPopup();
                break;
            case R.id.rb__clock:
                dropEtFocus();
                selectTodoDate();
                break;
        }
    }

    @Override
    public boolean onKey(View view, int key, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (key) {
                case KeyEvent.KEYCODE_ENTER:
                    OSSystemHelper.hideKeyboard(mActivity);
                    createQuickTodo();
                    break;
            }

        }
        return false;
    }

    @Override
    public void onEntityDateChanged(EntityType type, String oldEntityDay) {
        if (type == EntityType.TODO) {
            mAdapter.removeTodo(oldEntityDay);
            updateListState();
        }
    }

    @Override
    public void allowClicking() {
        //nothing to do
    }

    @Override
    public void disableScrolling(boolean disable) {
        //nothing to do
    }

    @Override
    public void setOnEventClickListener(OnEventClickListener eventClickListener) {
        //nothing to do
    }

    @Override
    public void setOnTodoClickListener(OnTodoClickListener todoClickListener) {
        mTodoClickListener = new OnTodoClickListenerWrapper(todoClickListener) {
            @Override
            public void onTodoDone(Todo todo) {
                super.onTodoDone(todo);
                mAdapter.notifyDataSetChanged();
            }
        };

    }

    @Override
    public void setOnActionbarChangedListener(ActionBar.OnActionBarChangedListener actionbarChangedListener) {
        mActionbarChangedListener = actionbarChangedListener;
    }

    @Override
    public void onClosed() {
        // Collapses the form only after at least one load has been applied and the views are
        // bound.
        if (mInitializedTime > 0 && mRlAddTodoBase != null) {
            mTodoPopupOpened = false;
            refreshCreateTodoPopup();
        }
    }

    @Override
    public void onUserChangedActivity() {
        //nothing to do
    }

    @Override
    public void onOfflineTaskComplete(Task offlineTask, BaseEntity baseEntity) {
        // Any finished offline task triggers a full reload through the normal loader path.
        onUpdate();
    }

    @Override
    public void onNewEventClick() {
        //nothing to do
    }

    @Override
    public void onNewTodoClick() {
        openNewTodoCreationForm();
    }

    protected void openNewTodoCreationForm() {
        // Asks the host to open the full creation form on the business page index, with the
        // current time as the start point. Nothing happens if no listener was set.
        if (mActionbarChangedListener != null) {
            mActionbarChangedListener.onOpenCreationEntityFormClickListener(Preview.BUSINESS.getIndexPage(),
                    DateTimeUtil.getCalendar().getTimeInMillis());
        }
    }

    @Override
    public String getDefaultActionbarTitle() {
        return mDefaultActionbarTitle;
    }

    @Override
    public int sizeOfContainer() {
        // This preview keeps no container of its own, so it reports a size of zero.
        return 0;
    }

    @Override
    public void listenContainer() {

    }

    @Override
    public void resetPreview(boolean isNeedToResetContainer) {

    }

    @Override
    public void wasFirstDataLoaded(boolean wasFirstDataLoaded) {

    }

    @Override
    public void onDayChanged() {

    }

    @Override
    public void setIsUpdatingEntitiesFinished(boolean isUpdatingEntitiesFinished) {

    }


    /**
     * Binds the views and registers this object as their listener. The list, the empty preview and
     * the adapter are created only while still null, so if this runs again they keep their first
     * instances.
     */
    private void initUI(){
        mMonthCases = mActivity.getResources().getStringArray(R.array.months_case);
        mQuickTodoEditText = (RobotoEditText) mRootView.findViewById(R.id.et__add_quick_todo);
        mQuickTodoEditText.setOnKeyListener(this);
        mTvTodoDateHint = (RobotoTextView) mRootView.findViewById(R.id.tv__todo_date_hint);
        mIvAlarmImage = (ImageView) mRootView.findViewById(R.id.ic__business_clock);
        // The alarm icon starts disabled and hidden; refreshCreateTodoPopup shows it only in the
        // collapsed state.
        mIvAlarmImage.setEnabled(false);
        mIvAlarmImage.setVisibility(View.GONE);
        mIbArrow = (ImageButton) mRootView.findViewById(R.id.ic__business_arrow);
        mIbArrow.setOnClickListener(this);
        mTvTodoDate = (TextView) mRootView.findViewById(R.id.tv__todo_date);
        mTvTodoDate.setOnClickListener(this);

        mRgDates = (RadioGroup) mRootView.findViewById(R.id.rg__business_date);
        mRgDates.setOnCheckedChangeListener(this);
        mRgDates.findViewById(R.id.rb__clock).setOnClickListener(this);

        if (mListView == null){
            mListView = (ExpandableListView) mRootView.findViewById(R.id.lv__business);
            // Returning true consumes every group click, so groups cannot be collapsed by the
            // user. updateData expands all of them after each change.
            mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
        }
        mDetailedTopBar = (RelativeLayout) mRootView.findViewById(R.id.rl__detailed_todo_bar);

        mRgDates.setVisibility(View.VISIBLE);
        mTvTodoDate.setVisibility(View.VISIBLE);
        mTvTodoDateHint.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);


        mRlAddTodoBase = (RelativeLayout) mRootView.findViewById(R.id.rl__base_add_quick_todo);
        mRlAddTodoBase.setEnabled(true);
        mRlAddTodoBase.setOnClickListener(this);
        mTvAddTodoHint = (RobotoTextView) mRootView.findViewById(R.id.tv__add_quick_todo_hint);
        mFlAddTodoDivider = (FrameLayout) mRootView.findViewById(R.id.fl__business_date_divider);
        mTvAddTodoHint.setVisibility(View.VISIBLE);

        if (mEmptyPreview == null){
            View emptyView = mRootView.findViewById(R.id.layout__empty);
            mEmptyPreview = new EmptyPreview(emptyView, this, Preview.BUSINESS);
        }
        mBorderedAddButton = (BorderedRobotoButton) mRootView.findViewById(R.id.brb__add_quick_todo);
        // Stays disabled until the form opens.
        mBorderedAddButton.setEnabled(false);
        if (mAdapter == null) {
            mAdapter = new BusinessGroupAdapter(mActivity);
            mListView.setAdapter(mAdapter);
        }

    }


    /**
     * Resets the form state only and leaves visibility alone, so refreshCreateTodoPopup must
     * follow to apply it.
     */
    private void initCreateTodoPopup(){
        mTodoPopupOpened = false;
        mCalendar = null;
        mTvTodoDate.setText(null);
    }

    /**
     * Moving focus to the base row takes it away from the edit text. The keyboard is then hidden
     * for whatever view holds focus, if any.
     */
    private void dropEtFocus(){
        mRlAddTodoBase.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mActivity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Both branches toggle the same set of views in opposite directions. Opening clears the text,
     * focuses the edit text, requests the soft keyboard and attaches this object to the add
     * button. Closing reverses all of that and detaches the button's listener.
     */
    private void refreshCreateTodoPopup(){
        if (mTodoPopupOpened){
            mRlAddTodoBase.setEnabled(false);
            mIbArrow.setVisibility(View.VISIBLE);
            mIvAlarmImage.setVisibility(View.GONE);
            mQuickTodoEditText.setText("");
            mQuickTodoEditText.setVisibility(View.VISIBLE);
            mRgDates.setVisibility(View.VISIBLE);
            mTvTodoDate.setVisibility(View.VISIBLE);
            mFlAddTodoDivider.setVisibility(View.VISIBLE);
            mTvTodoDateHint.setVisibility(View.VISIBLE);
            mDetailedTopBar.setVisibility(View.VISIBLE);
            mTvAddTodoHint.setVisibility(View.GONE);
            mQuickTodoEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mQuickTodoEditText,InputMethodManager.SHOW_IMPLICIT);
            mBorderedAddButton.setEnabled(true);
            mBorderedAddButton.setOnClickListener(this);
            mBorderedAddButton.setVisibility(View.VISIBLE);
            // Runs last, so it overrides the date views shown just above. With mCalendar null, the
            // date hint, date text and divider end up GONE and rb__no_date is checked.
            refreshDateCheck();
        } else{
            mRlAddTodoBase.setEnabled(true);
            mIbArrow.setVisibility(View.GONE);
            mIvAlarmImage.setVisibility(View.VISIBLE);
            mQuickTodoEditText.setText("");
            mQuickTodoEditText.setVisibility(View.GONE);
            mRgDates.setVisibility(View.GONE);
            mTvTodoDate.setVisibility(View.GONE);
            mFlAddTodoDivider.setVisibility(View.GONE);
            mTvTodoDateHint.setVisibility(View.GONE);
            mDetailedTopBar.setVisibility(View.GONE);
            mTvAddTodoHint.setVisibility(View.VISIBLE);
            mBorderedAddButton.setEnabled(false);
            mBorderedAddButton.setOnClickListener(null);
            mBorderedAddButton.setVisibility(View.GONE);

            dropEtFocus();
        }
    }


    /**
     * The picker opens on the chosen day, or on today when none is chosen. The dismiss listener is
     * set so a cancel also clears the flag and re-syncs the radios.
     */
    private void selectTodoDate(){
        disableScrolling(true);
        if (!mIsDatePickerShown){
            mIsDatePickerShown = true;
            Calendar calendar = mCalendar == null ? DateTimeUtil.getCalendar() :mCalendar;
            DatePickerDialog datePicker = new DatePickerDialog(mActivity, R.style.dialog, this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePicker.setOnDismissListener(this);
            datePicker.show();
        }
    }

    /**
     * Maps mCalendar to one button. Null gives rb__no_date, today gives rb__today and tomorrow
     * gives rb__tomorrow, each with the date block hidden. Any other day, such as five days ahead,
     * shows the block and checks rb__clock. These checks are programmatic, and the pressed-state
     * filter in onCheckedChanged keeps them from calling setTodoDate again.
     */
    private void refreshDateCheck(){
        if(mCalendar == null){
            showTodoDateBlock(false);
            mRgDates.check(R.id.rb__no_date);
            return;
        }
        if (DateTimeUtil.isDateEqual(mCalendar, DateTimeUtil.getCalendar())){
            showTodoDateBlock(false);
            mRgDates.check(R.id.rb__today);
            return;
        }
        if (DateTimeUtil.isDateEqual(mCalendar, DateTimeUtil.getTomorrow())){
            showTodoDateBlock(false);
            mRgDates.check(R.id.rb__tomorrow);
        }else {
            showTodoDateBlock(true);
            mRgDates.check(R.id.rb__clock);
        }
    }

    private void showTodoDateBlock(boolean shouldBeVisible){
        if (shouldBeVisible){
            mTvTodoDateHint.setVisibility(View.VISIBLE);
            mTvTodoDate.setVisibility(View.VISIBLE);
            mFlAddTodoDivider.setVisibility(View.VISIBLE);
        } else {
            mTvTodoDateHint.setVisibility(View.GONE);
            mTvTodoDate.setVisibility(View.GONE);
            mFlAddTodoDivider.setVisibility(View.GONE);
        }

    }

    /**
     * Stores the date and formats its text, with the formatter flag false here while onDateSet
     * passes true. The text is made visible, but refreshDateCheck hides it again for the null,
     * today and tomorrow values that the callers pass.
     */
    private void setTodoDate(Calendar calendar){
        mCalendar = calendar;
        if (calendar == null){
            mTvTodoDate.setText("");
        } else {
            mTvTodoDate.setText(DateTimeUtil.getDayStringByFormat(calendar, false, mMonthCases));
        }
        mTvTodoDate.setVisibility(View.VISIBLE);
        refreshDateCheck();
    }

    /**
     * Starts at most one loader at a time. Calls made while one is running are ignored.
     */
    private void loadData(){
        if (!isBackgroundTaskPerforming) {
            isBackgroundTaskPerforming = true;
            new BusinessDataLoaderTask().execute();
        }

    }

    /**
     * The adapter applies deletions and new groups first, then the empty view is toggled from the
     * resulting group count.
     */
    private void showBusiness (List<BusinessItem> businessItems, List<String> deletedTodo, boolean isUpdate){
        mAdapter.updateData(businessItems, deletedTodo, isUpdate);
        updateListState();
    }

    /**
     * With zero groups the empty preview replaces the list, and with any groups the list is shown.
     */
    private void updateListState() {
        if (mAdapter.getGroupCount() > 0) {
            mEmptyPreview.hide();
            mListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyPreview.show();
            mListView.setVisibility(View.GONE);
        }
    }

    private void createQuickTodo(){
        FlurryWorker.sendEvent(FlurryEvent.ADD_TASK_SMALL_FORM);
        Todo todo = new Todo();
        String tempUid = String.valueOf(System.currentTimeMillis());
        todo.setUid(tempUid);
        todo.setStatus(Status.NEEDS_ACTION.getStatus());
        todo.setSummary(UIUtils.getText(mQuickTodoEditText));
        if (mCalendar == null) {
            todo.setDtend("");
        } else {
            todo.setDtend(DateTimeUtil.formatDate(mCalendar, "yyyy-MM-dd"));
        }
        todo.setTz(DateTimeUtil.getLocaleTimezoneId());
        long updated = System.currentTimeMillis() / 1000L;
        todo.setUpdated(updated);
        int idIsValid = Validator.isTodoValid(todo);
        if (idIsValid == 0){
            mTodoPopupOpened = false;
            initCreateTodoPopup();
            refreshCreateTodoPopup();
            OfflineEntityHolder.getInstance().addEntity(todo);
            Container.getsInstance().addEntity(todo);
            mQuickTodoCreateListener.onQuickTodoCreated(todo.getUid());

        } else {
            Toast.makeText(mActivity, idIsValid, Toast.LENGTH_LONG).show();
        }
    }

    public interface OnQuickTodoCreateListener {
        void onQuickTodoCreated(String uid);
    }

    class BusinessDataLoaderTask extends AsyncTask<Void, Void, Boolean> {

        BusinessDataLoader loader;
        private List<BusinessItem> items;
        long updatedAt;
        private List<String> deletedTodo;

        boolean update;

        public BusinessDataLoaderTask() {
            // Both values are captured when the task is created, before loading starts. Creation
            // at second 1000 gives updatedAt 995, so the next since-window overlaps this load by
            // five seconds.
            update = mInitializedTime > 0 ;
            updatedAt = System.currentTimeMillis() / 1000 - 5;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            loader = new BusinessDataLoader();
            items = loader.load(mInitializedTime);
            deletedTodo = loader.loadDeletedTodo(mInitializedTime);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result){
                // When both lists are empty nothing is shown and mInitializedTime is not advanced,
                // so the next load asks again from the same since-time. Each group is sorted
                // before it reaches the adapter.
                if (!items.isEmpty() || !deletedTodo.isEmpty()) {
                    for (BusinessItem item : items) {
                        item.sort();
                    }
                    showBusiness(items, deletedTodo, update);
                    mInitializedTime = updatedAt;
                }
            }
            // Cleared whatever the outcome, so the next onUpdate can start a new task.
            isBackgroundTaskPerforming = false;
        }
    }

    private class BusinessGroupAdapter extends BaseExpandableListAdapter {

        private final Typeface font;
        private LayoutInflater mInflater;
        private Context context;

        private List<BusinessItem> items;

        private BusinessGroupAdapter(Context context) {
            super();
            this.context = context;
            mInflater = LayoutInflater.from(context);
            font = RobotoFontFactory.getInstance()
                    .getFont(context, RobotoFontHelper.getFontPath(3));

            items = new LinkedList<BusinessItem>();
        }

        public void updateData(List<BusinessItem> data, List<String> deletedTodo, boolean isUpdate) {
            BusinessItem completeBlock;
            BusinessItem listItem;
            for (String deletedTodoUid : deletedTodo) {
                for (int i = 0; i < items.size(); i++) {
                    listItem = items.get(i);
                    if (listItem.getTodoMap().containsKey(deletedTodoUid)) {
                        listItem.getTodoMap().remove(deletedTodoUid);
                        if (listItem.isEmpty()) {
                            items.remove(i--);
                        } else {
                            listItem.sort();
                        }
                    }
                }
            }
            if (isUpdate && !items.isEmpty()) {
                completeBlock = null;
                for (BusinessItem item : items) {
                    if (item.getType() == 3) {
                        completeBlock = item;
                        break;
                    }
                }
                for (BusinessItem item : data) {
                    if (item.getType() == 3) {
                        for(Todo todo : item.getTodoList()) {
                            for (int i = 0; i < items.size(); i++) {
                                listItem = items.get(i);
                                if (listItem.getType() != 3 &&
                                        listItem.getTodoMap().containsKey(todo.getUid())) {
                                    listItem.getTodoMap().remove(todo.getUid());
                                    if (listItem.isEmpty()) {
                                        items.remove(i--);
                                    } else {
                                        listItem.sort();
                                    }
                                }
                            }
                        }
                    } else if (completeBlock != null) {
                        for(Todo todo : item.getTodoList()) {
                            if (completeBlock.getTodoMap().containsKey(todo.getUid())) {
                                completeBlock.getTodoMap().remove(todo.getUid());
                                if (completeBlock.isEmpty()) {
                                    items.remove(completeBlock);
                                    break;
                                } else {
                                    completeBlock.sort();
                                }
                            }
                        }
                    }
                    // the list may have been emptied by the removals above
                    if (items.isEmpty()) {
                        items.add(item);
                        continue;
                    }
                    for (int i = 0; i < items.size(); i++) {
                        listItem = items.get(i);
                        if (item.getTime() == listItem.getTime()) {
                            listItem.getTodoMap().putAll(item.getTodoMap());
                            listItem.sort();

                            break;
                        } else if (listItem.getTime() > item.getTime()) {
                            items.add(i, item);
                            break;
                        } else if (i == items.size() - 1) {
                            items.add(item);
                        }
                    }
                }
            } else {
                // On the first load, or when the list is empty, the groups are appended in the
                // order the loader returned them.
                items.addAll(data);
            }
            notifyDataSetChanged();
            // Expands every group after each change, matching the group-click handler that blocks
            // collapsing.
            for (int i = 0; i < getGroupCount(); i++) {
                mListView.expandGroup(i);
            }
        }

        /**
         * Removes the key from every group and drops groups left empty. Stepping i back after a
         * removal keeps the index on the next group.
         */
        public void removeTodo(String uid) {
            BusinessItem listItem;
            for (int i = 0; i < items.size(); i++) {
                listItem = items.get(i);
                if (listItem.getTodoMap().containsKey(uid)) {
                    listItem.getTodoMap().remove(uid);
                    if (listItem.isEmpty()) {
                        items.remove(i--);
                    } else {
                        listItem.sort();
                    }
                }
            }
            notifyDataSetChanged();
        }
        @Override
        public int getGroupCount() {
            // Returns 0 when items is null, although the constructor always creates the list.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroup(groupPosition).getTodoList().size();
        }

        @Override
        public BusinessItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public Todo getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).getTodoList().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group time serves as its id. hasStableIds returns false, so the list does not
            // rely on these ids.
            return getGroup(groupPosition).getTime();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).getDayInMillis();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses recycled views through the GroupItemHolder stored in the view's tag. It binds the
         * group's type and time with the resources needed to format the header.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupItemHolder groupItemHolder;

            if (convertView == null) {
                groupItemHolder = new GroupItemHolder();
                convertView = groupItemHolder.createView(parent, font, mInflater);
                convertView.setTag(groupItemHolder);
            } else {
                groupItemHolder = (GroupItemHolder) convertView.getTag();
            }
            BusinessItem group = getGroup(groupPosition);
            if (group != null) {
                groupItemHolder.bindView(group.getType(), group.getTime(), context.getResources());
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            BusinessItem group = getGroup(groupPosition);
            Todo todo = getChild(groupPosition, childPosition);

            TodoItemHolder todoItemHolder;

            if (convertView == null) {
                todoItemHolder = new BusinessTodoItemHolder(mTodoClickListener);
                convertView = todoItemHolder.createView(parent, mInflater, context);
                convertView.setTag(todoItemHolder);
            } else {
                todoItemHolder = (TodoItemHolder) convertView.getTag();
            }
            if (todo != null && group != null) {
                // The group type and the first and last child flags let the holder style the row
                // for its place in the group.
                todoItemHolder.bindView(group.getType(), todo, childPosition == 0, isLastChild);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
