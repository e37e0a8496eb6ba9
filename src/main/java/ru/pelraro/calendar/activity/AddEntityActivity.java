package ru.pelraro.calendar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.fragment.AddEventFragment;
import ru.pelraro.calendar.fragment.AddTodoFragment;
import ru.pelraro.calendar.fragment.AlertDialogFragment;
import ru.pelraro.calendar.fragment.OnAlertDialogClickListener;
import ru.pelraro.calendar.listeners.OnActionbarNeedDoneListener;
import ru.pelraro.calendar.listeners.OnEntityRemoveListener;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.OfflineEntityHolder;
import ru.pelraro.calendar.utils.ui.DialogHelper;

/**
 * Deliver the work to select entity type (event or todo) and entity information retrieve.
 * 
 * 
 */
public class AddEntityActivity extends FragmentActivity implements View.OnClickListener, OnEntityRemoveListener,
		OnActionbarNeedDoneListener, DialogInterface.OnClickListener, AddEventFragment.OnNotExistEntityListener,
		DateTimeUtil.OnDayChangeListener {

	public final static String TAG_FRAGMENT_EVENT = "EventFragment";
	public final static String TAG_FRAGMENT_TODO = "TodoFragment";
	/**
	 * The KEY_ constants are keys in the internal result maps built by getEventInfo and
	 * getTodoInfo and in the delete dialog's argument bundle; they never leave the activity.
	 */
	private static final String KEY_VALID = "Valid";
	private static final String KEY_TASK = "Task";
	private static final String KEY_ENTITY_TYPE = "EntityType";
	private static final String KEY_DATE_CHANGED = "IsChanged";
	private static final String KEY_ENTITY = "Entity";
	private static final String KEY_DELETE_UID = "DeleteUid";
	private static final String KEY_DELETE_TYPE = "DeleteEntityType";
	private static final String KEY_DELETE_TASK = "DeleteTask";

	// ---------------------------------------------------------- FIELDS --
	private ActionBar mActionBar;
	private Container mContainer;
	private String mTitle;
	private Fragment mUsedFragment;
	private boolean mIsEditMode;
	/**
	 * Stays true after a successful apply, so further taps on done are ignored until the activity
	 * finishes; only a validation failure resets it.
	 */
	private boolean isApplyClicked;
	/**
	 * Guards createEntity against re-entry and is cleared again as soon as the call returns.
	 */
	private boolean mIsEntityCreating;
	/**
	 * Holds information about day start at current time is changed or not
	 */
	private boolean isDayChanged;

	protected CalendarDatabase mDatabase;

	// ------------------------------------------------- Lifecycle overrides --

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryWorker.sendEvent(FlurryEvent.VIEW_FULL_FORM);
		setContentView(R.layout.add_event_home);
		mContainer = Container.getsInstance();

		// readExtra must come before initUi, because initUi puts the mTitle chosen there on the
		// action bar.
		readExtra();
		initUi();
		// After recreation the retained dialog still holds a listener bound to the old activity,
		// so it is rebound from the uid, type and task kept in its arguments.
		Fragment deleteDialog = getSupportFragmentManager().findFragmentByTag("dialog");
		if (deleteDialog instanceof AlertDialogFragment && deleteDialog.getArguments() != null) {
			setDeleteDialogListener((AlertDialogFragment) deleteDialog);
		}

		// The database is needed only later, when uids are resolved at apply time.
		mDatabase = CalendarApplication.openDatabase();

	}

	@Override
	protected void onStart() {
		super.onStart();

		DateTimeUtil.initMainData(this, null, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// --------------------------------------------- OnClickListener inteface --
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Action bar widgets controls:
		case R.id.ib__actionbar_main_left: {
			closeFragmentActivity(RESULT_CANCELED, null);
			break;
		}
		// Сreate entity:
		case R.id.ib__actionbar_main_right: {
			// Both guards must be clear before createEntity runs, so double taps on done create
			// the entity once.
			if (!isApplyClicked) {
				isApplyClicked = true;
				if (!mIsEntityCreating) {
					mIsEntityCreating = true;
					createEntity();
					mIsEntityCreating = false;
				}
			}
			break;
		}
		}
	}

	// ------------------------------------ OnEntityRemoveListener interface --
	@Override
	public void onEventRemove(String uid) {
		showDeletedDialog(uid, getString(R.string.dlg_msg__delete_event), EntityType.EVENT.toString(),
				Task.REMOVE_EVENT);
	}

	@Override
	public void onTodoRemove(String uid) {
		showDeletedDialog(uid, getString(R.string.dlg_msg__delete_todo), EntityType.TODO.toString(), Task.REMOVE_TODO);
	}

	@Override
	public void onDoneNeeded() {
		if (mActionBar != null) {
			// The done button is shown only when the fragment asks for it; until then the action
			// bar shows only the cancel button.
			mActionBar.setMainRightClickListener(this, R.drawable.ic_ab_done, true);

		}
	}

	// =========================================================================
	// DialogInterface.OnClickListener implementation
	// =========================================================================

	@Override
	public void onClick(DialogInterface dialog, int arg) {
		// Used as the click listener of the not-found error dialogs, so dismissing them leaves the
		// screen with the entity-not-exist result.
		closeActivityByReasonOfEntityNotExist();
	}

	@Override
	public void onEntityNotExisted() {
		closeActivityByReasonOfEntityNotExist();
	}

	/**
	 * Initiates all view's controls
	 */
	private void initUi() {
		// ActionBar initialization
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setMainLeftClickListener(this, R.drawable.ic_ab_cancel, true);
		mActionBar.setTitle(mTitle);

	}

	/**
	 * Builds the entity from the current fragment, validates it and returns it to the caller
	 */
	private void createEntity() {
		BaseEntity entity;
		Map<String, Object> valuesIntent;
		if (mUsedFragment instanceof AddEventFragment) {
			valuesIntent = getEventInfo((AddEventFragment) mUsedFragment);
		} else {
			valuesIntent = getTodoInfo((AddTodoFragment) mUsedFragment);
		}
		// 0 means valid, -1 marks a bad end date, and any other value is a string resource id
		// shown in a toast.
		int validId = (Integer) valuesIntent.get(KEY_VALID);
		if (validId == 0) {
			entity = (BaseEntity) valuesIntent.get(KEY_ENTITY);
			boolean isExistEntity = true;
			// Entities with numeric uids skip the existence check; any other uid must still match
			// a stored entity.
			if (!Validator.isNumber(entity.getUid())) {
				isExistEntity = existEntity(entity.getUid(), valuesIntent.get(KEY_ENTITY_TYPE).toString());
			}
			if (isExistEntity) {
				Intent intent = new Intent();
				// The entity is placed in the shared container and the offline holder before the
				// result is returned, so the caller can find it by the uid in the extras.
				mContainer.addEntity(entity);
				OfflineEntityHolder.getInstance().addEntity(entity);

				intent.putExtra("biz.cactussoft.mail.calendar.extras.TASK", valuesIntent.get(KEY_TASK).toString());
				intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE",
						valuesIntent.get(KEY_ENTITY_TYPE).toString());
				intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", entity.getUid());
				// We need to report a change only in real change of entity date
				Boolean isDateChanged = (Boolean) valuesIntent.get(KEY_DATE_CHANGED);
				// Reported as changed only when an existing entity is edited and its date actually
				// moved; a new entity never reports a change.
				intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_CHANGED", isDateChanged && mIsEditMode);

				if (mIsEditMode) {
					// If we are editing entity - send type to highlight cell
					// with
					// necessary color
					// We need highlight only in real change of entity date
					if (isDateChanged) {
						intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE",
								(String) valuesIntent.get(KEY_ENTITY_TYPE));
					}
					boolean wasRecurrenceChanged = mUsedFragment instanceof AddEventFragment
							&& ((AddEventFragment) mUsedFragment).isRecurrenceChanged();
					if (wasRecurrenceChanged) {
						intent.putExtra("biz.cactussoft.mail.calendar.extras.WAS_RECURRENCE_CHANGED", true);
					}
				}
				closeFragmentActivity(RESULT_OK, intent);

			} else {
				// Event and fullday event share one message; the dialog click then closes with the
				// entity-not-exist result.
				EntityType type = EntityType.findTypeByName(valuesIntent.get(KEY_ENTITY_TYPE).toString());
				switch (type) {
				case EVENT:
				case EVENT_FULLDAY: {
					DialogHelper.showErrorDialog(AddEntityActivity.this, getString(R.string.err__event_not_found), this);
					break;
				}
				case TODO: {
					DialogHelper.showErrorDialog(AddEntityActivity.this, getString(R.string.err__todo_not_found), this);
					break;
				}

				}
			}

		} else {
			// Re-enables the done button so the user can correct the input and try again.
			isApplyClicked = false;
			if (-1 == validId) {
				if (mUsedFragment instanceof AddEventFragment) {
					((AddEventFragment) mUsedFragment).indicateWrongField(R.id.tv__event_end_date);
				}
			} else {
				Toast.makeText(this, getString(validId), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Get information that need for creation Todo
	 * 
	 * @param fragment
	 *            fragment that we read values from
	 * @return Map with set of parameters need for creation entity
	 */
	private Map<String, Object> getTodoInfo(AddTodoFragment fragment) {
		int result;
		// ConcurrentSkipListMap rejects null keys and values, so every value put here must be
		// non-null.
		Map<String, Object> map = new ConcurrentSkipListMap<String, Object>();
		Todo todo = fragment.buildTodo();
		if (Validator.isNumber(todo.getUid())) {
			String uid = UidContainer.getInstance(mDatabase).getReplacedUid(todo.getUid());
			if (!TextUtils.isEmpty(uid)) {
				todo.setUid(uid);
			}
		}
		result = Validator.isTodoValid(todo);
		if (result == 0) {
			map.put(KEY_ENTITY, todo);
			// Unlike the event variant, the date flag is already combined with edit mode here.
			map.put(KEY_DATE_CHANGED, fragment.isDateChanged() && mIsEditMode);
			map.put(KEY_ENTITY_TYPE, EntityType.TODO.name());
			if (Validator.isNumber(todo.getUid())) {
				// Numeric uid selects POST_TODO and any other uid PUT_TODO; the event variant
				// follows the same rule.
				map.put(KEY_TASK, Task.POST_TODO);
			} else {
				map.put(KEY_TASK, Task.PUT_TODO);
			}
		}
		// Always present; the other keys exist only when result is 0, so callers must check this
		// first.
		map.put(KEY_VALID, result);
		return map;
	}

	/**
	 * Get information that need for creation Event
	 * 
	 * @param fragment
	 *            fragment that we read values from
	 * @return Map with set of parameters need for creation entity
	 */
	private Map<String, Object> getEventInfo(AddEventFragment fragment) {
		Event event = fragment.buildEvent();
		if (Validator.isNumber(event.getUid())) {
			String uid = UidContainer.getInstance(mDatabase).getReplacedUid(event.getUid());
			if (!TextUtils.isEmpty(uid)) {
				event.setUid(uid);
			}
		}
		int result = Validator.isEventValid(event);
		Map<String, Object> map = new ConcurrentSkipListMap<String, Object>();
		if (result == 0) {
			map.put(KEY_ENTITY, event);
			if (event.isFullday()) {
				// The type name separates fullday events from timed ones; both map back to the
				// same entity kind in existEntity.
				map.put(KEY_ENTITY_TYPE, EntityType.EVENT_FULLDAY.name());
			} else {
				map.put(KEY_ENTITY_TYPE, EntityType.EVENT.name());
			}
			map.put(KEY_DATE_CHANGED, fragment.isDateChanged());
			Task eventTask;
			if (Validator.isNumber(event.getUid())) {
				eventTask = Task.POST_EVENT;
			} else {
				eventTask = Task.PUT_EVENT;
			}
			map.put(KEY_TASK, eventTask);
		}
		map.put(KEY_VALID, result);
		return map;
	}

	/**
	 * Read input extras for init inner variables
	 */
	private void readExtra() {
		Intent startIntent = getIntent();
		Bundle extras = startIntent.getExtras();
		// Without extras the event fragment is used; with extras but no INITIAL_FRAGMENT,
		// fragmentTag becomes null and the event branch is taken too.
		String fragmentTag = TAG_FRAGMENT_EVENT;
		if (extras != null) {
			fragmentTag = extras.getString("biz.cactussoft.mail.calendar.extras.INITIAL_FRAGMENT");

			// A UID extra alone switches on edit mode, which later controls the change and
			// recurrence extras.
			if (extras.getString("biz.cactussoft.mail.calendar.extras.UID") != null) {
				mIsEditMode = true;
			}
		}
		// After recreation the fragment already sits in the container and is reused, so only a
		// fresh start creates, configures and adds one.
		mUsedFragment = getSupportFragmentManager().findFragmentById(R.id.fl__add_entity_fragment_container);
		boolean needCreateFragement = mUsedFragment == null;
		if (TAG_FRAGMENT_TODO.equals(fragmentTag)) {
			if (needCreateFragement) {
				mUsedFragment = new AddTodoFragment();
			}
			// The title is chosen on every start, including recreation, because initUi reads it
			// each time.
			mTitle = getString(R.string.title__add_todo);
		} else {
			if (needCreateFragement) {
				mUsedFragment = new AddEventFragment();
			}
			mTitle = getString(R.string.title__add_event);
		}
		if (needCreateFragement) {
			// keeps the fragment instance across configuration changes
			mUsedFragment.setRetainInstance(true);
			// The fragment receives the same extras, so in edit mode it can load the entity by its
			// uid.
			mUsedFragment.setArguments(extras);

			getSupportFragmentManager().beginTransaction()
					.add(R.id.fl__add_entity_fragment_container, mUsedFragment).commit();
		}
	}

	/**
	 * Show a confirmation dialog after Delete button is clicked
	 * 
	 * This logic shared across event and Todo create screens.
	 * 
	 */
	private void showDeletedDialog(final String uid, String message, final String entityType, final Task task) {
		Bundle arguments = new Bundle();
		arguments.putString("title", getString(R.string.dlg_title__attention));
		arguments.putString("message", message);
		arguments.putString("positive", getString(R.string.label__delete));
		arguments.putString("negative", getString(R.string.btn__cancel));
		// uid, type and task are stored in the arguments so setDeleteDialogListener can rebuild
		// the listener from them after recreation.
		arguments.putString(KEY_DELETE_UID, uid);
		arguments.putString(KEY_DELETE_TYPE, entityType);
		arguments.putString(KEY_DELETE_TASK, task.toString());

		AlertDialogFragment dialog = new AlertDialogFragment();

		dialog.setArguments(arguments);
		setDeleteDialogListener(dialog);
		dialog.setRetainInstance(true);
		// The tag must match the one onCreate looks up when reattaching the listener.
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Sets the delete confirmation listener bound to this activity instance
	 */
	private void setDeleteDialogListener(AlertDialogFragment dialog) {
		Bundle arguments = dialog.getArguments();
		final String uid = arguments.getString(KEY_DELETE_UID);
		final String entityType = arguments.getString(KEY_DELETE_TYPE);
		final String task = arguments.getString(KEY_DELETE_TASK);
		dialog.setOnAlertDialogClickListener(new OnAlertDialogClickListener() {

			@Override
			public void onPositiveClick(DialogInterface dialog) {
				dialog.dismiss();
				// An empty uid closes the screen as cancelled instead of returning a delete
				// result.
				if (!TextUtils.isEmpty(uid)) {
					Intent intent = new Intent();
					// A delete is always reported as a change, with the remove task passed by
					// onEventRemove or onTodoRemove.
					intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_CHANGED", true);
					intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE", entityType);
					intent.putExtra("biz.cactussoft.mail.calendar.extras.TASK", task);
					intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", uid);
					closeFragmentActivity(RESULT_OK, intent);
				} else {
					closeFragmentActivity(RESULT_CANCELED, null);
				}

			}

			@Override
			public void onNegativeClick(DialogInterface dialog) {
				dialog.dismiss();

			}
		});
	}

	/**
	 * Validate entity depends of type. Check if entity with such UID exists.
	 * 
	 * @param uid
	 *            - uid for search
	 * @param typeString
	 *            - String representation of type of entity
	 * @return <code>true</code> all parameters are OK,
	 *         otherwise <code>false</code>
	 */
	private boolean existEntity(final String uid, final String typeString) {
		// Both arguments must be non-empty; either failure throws IllegalArgumentException instead
		// of returning false.
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalArgumentException("Uid cannot be null");
		}
		if (TextUtils.isEmpty(typeString)) {
			throw new IllegalArgumentException("Type cannot be empty");
		}
		boolean isValid = false;
		EntityType entityType = EntityType.findTypeByName(typeString);
		Entities type = null;
		switch (entityType) {
		case EVENT:
		case EVENT_FULLDAY:
			type = Entities.EVENT;
			break;
		case TODO:
			type = Entities.TODO;
			break;
		}
		BaseEntity original = EntityUtil.getBaseEntityByUid(uid, type, false);
		// The entity counts as existing only when the lookup returns an object.
		isValid = (original != null);
		return isValid;
	}

	/**
	 * Closes the activity with a flag that the entity no longer exists
	 */
	private void closeActivityByReasonOfEntityNotExist() {
		Intent intent = new Intent();
		// The result is cancelled with this flag set, telling the caller the entity was missing.
		intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_NOT_EXIST", Boolean.TRUE);
		closeFragmentActivity(RESULT_CANCELED, intent);
	}

	/**
	 * Adds to intent extras info about date change and Finishes this {@link FragmentActivity} with input result and
	 * intent
	 * 
	 * @param resultCode
	 *            code of result
	 * @param data
	 *            Intent with necessary data
	 */
	private void closeFragmentActivity(int resultCode, Intent data) {
		// A null intent is replaced so the DAY_CHANGED extra can always be attached.
		if (data == null) {
			data = new Intent();
		}
		// Every exit path goes through here, so the caller always learns whether the day rolled
		// over while this screen was open.
		data.putExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", isDayChanged);
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void onDayChanged() {
		// Once set, the flag stays true until the activity finishes.
		isDayChanged = true;
	}

}
