/*
 * Lets the user pick meeting attendees from an address book cached in the local database,
 * refreshing it from the server through a retained fragment when a connection exists. A fresh
 * start takes the previous selection from the launching intent and either asks the fragment to
 * load or, offline, shows the cached rows at once. Each load or search edit rereads the
 * addressBook table, sorts it, rebuilds the letter headers and creates or refreshes the adapter.
 * The selected IDs live in mContactIds, are changed through the adapter's add/remove callbacks,
 * survive recreation via the instance bundle and are returned as KEY_ATTENDEES when the check
 * button is pressed.
 */
package ru.pelraro.calendar.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.AddressBookAdapter;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.comparator.ContactNameComparator;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.fragment.AddressBookFragment;
import ru.pelraro.calendar.library.ui.views.RobotoButton;
import ru.pelraro.calendar.library.ui.views.RobotoEditText;
import ru.pelraro.calendar.listeners.AddContactListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.adapters.TextWatcherAdapter;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.ui.DialogHelper;

/**
 * Экран с адресной книжной. Загрузка с сервера и отображение с возможностью
 * выбора контактов и поиска
 */
public class AddressBookActivity extends BaseActivity implements View.OnClickListener,
		AsyncExecutor.OnAsyncTaskCompleteListener, DateTimeUtil.OnDayChangeListener {

	/**
	 * Result extra key under which the selected contact IDs are returned.
	 */
	public static final String KEY_ATTENDEES = "attendees";

	/**
	 * Fragment tag that lets a recreated activity find the same retained loader fragment instead
	 * of adding a second one.
	 */
	static final String TAG_LOAD_DATA = "loadData";

	static final String EXTRA_SEARCH = "search";

	private RobotoEditText mSearchView;
	private ListView mList;

	/**
	 * Uppercase first letter mapped to the ID of the first contact, in sorted order, whose name
	 * starts with it.
	 */
	private Map<String, String> mHeaders;
	private List<Contact> mOriginalContacts;

	private AddressBookAdapter mAdapter;

	/**
	 * Selected contact IDs; can be null until initAdapter creates an empty list.
	 */
	private ArrayList<String> mContactIds;

	private CalendarDatabase mDatabase;

	private LinearLayout mNoContactsLayout;

	private AddressBookFragment mAddressBookFragment;

	private View mProgressView;
	private View mEmptyView;

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_book);
		setOnDayChangeListener(this);

		initTools();
		initUI();
		// Only on a first start; after recreation onRestoreInstanceState reattaches the fragment
		// and restores the selection instead.
		if (savedInstanceState == null) {
			initLoadFragment();
			loadArguments();
			if (OSSystemHelper.isInternetConnected(this.getApplicationContext())) {
				loadContactsFromServer();
			} else {
				hideProgressView();
				loadContacts();
				// On this first pass mAdapter is still null, so the filter call does nothing.
				search("");
				initAdapter();
				DialogHelper.showErrorDialog(this, getString(R.string.err__internet_connected),
						null);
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

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same key that loadArguments reads from the intent, so both sources fill
		// mContactIds the same way.
		outState.putStringArrayList("biz.cactussoft.mail.calendar.extras.SELECTED_CONTACT_IDS", mContactIds);
		outState.putString(EXTRA_SEARCH, getText(mSearchView));
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mContactIds = savedInstanceState.getStringArrayList("biz.cactussoft.mail.calendar.extras.SELECTED_CONTACT_IDS");
		initLoadFragment();
		mAddressBookFragment.checkTaskExecuted();

		final String searchString = savedInstanceState.getString(EXTRA_SEARCH);
		// With no saved search text no adapter is built here.
		if (StringUtils.isNotEmpty(searchString)) {
			search(searchString);
			initAdapter();
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.ib__actionbar_main_left:
			closeActivity(RESULT_CANCELED, null);
			break;
		case R.id.ib__actionbar_main_right:
			saveResults();
			break;
		// Retry button shown in the empty view after a failed load.
		case R.id.btn__get_address_book:
			mEmptyView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
			loadContactsFromServer();
			break;
		default:
			break;
		}
	}

	private void loadContactsFromServer() {
		if (mAddressBookFragment != null) {
			mAddressBookFragment.loadContactsFromServer(mApp, mSession);
		}
	}

	@Override
	public void onBackPressed() {
		// When the day has changed the default back handling is skipped, while closeActivity runs
		// in both cases.
		if (!isDayChanged) {
			super.onBackPressed();
		}
		closeActivity(RESULT_CANCELED, null);
	}

	@Override
	public void onTasksCompletedWithError(Exception exception) {
		mProgressView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		processException(exception);
	}

	@Override
	public void onTaskCompleted(AbstractRequest abstractRequest) {
		hideProgressView();
		loadContacts();
		search("");
		initAdapter();
	}

	@Override
	public void onDayChanged() {
		isDayChanged = true;
		L.verbose("onDayChanged Address");
	}

	private void initUI() {
		mProgressView = findViewById(android.R.id.progress);
		mEmptyView = findViewById(android.R.id.empty);
		RobotoButton tryAgainBtn = (RobotoButton) findViewById(R.id.btn__get_address_book);
		tryAgainBtn.setOnClickListener(this);

		mList = (ListView) findViewById(R.id.lv__attendees);

		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(null);
		mNoContactsLayout = (LinearLayout) findViewById(R.id.ll__no_contacts);

		initSearch();
		initActionBar();
	}

	private void initLoadFragment() {
		Fragment loadFragment = getSupportFragmentManager().findFragmentByTag(TAG_LOAD_DATA);
		// The instanceof check is also false when no fragment has the tag yet.
		if (!(loadFragment instanceof AddressBookFragment)) {
			loadFragment = new AddressBookFragment();
			// Retained so the fragment and its running load survive configuration changes.
			loadFragment.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction()
					.add(loadFragment, TAG_LOAD_DATA).commit();
		}
		mAddressBookFragment = (AddressBookFragment) loadFragment;
	}

	private void initSearch() {
		mSearchView = (RobotoEditText) findViewById(R.id.et__address_book_search);

		mSearchView.addTextChangedListener(new TextWatcherAdapter() {
			@SuppressLint("DefaultLocale")
			@Override
			public void afterTextChanged(final Editable editable) {
				loadContacts();
				// loadContacts first resets the list to the whole table, so each edit filters from
				// the full set rather than from the previous result.
				search(editable.toString().toLowerCase());
				initAdapter();
			}
		});
	}

	private void initActionBar() {
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

		actionBar.setMainLeftClickListener(this, R.drawable.ic_up, true);
		actionBar.setMainRightClickListener(this, R.drawable.ic_ab_check, true);
		actionBar.setTitle(getString(R.string.label__invite_attendee));
	}

	private void initTools() {
		mDatabase = CalendarApplication.openDatabase();
		mHeaders = new HashMap<String, String>();
	}

	private void initAdapter() {

		// Sorting must come first, because populateHeaders keeps the first contact per letter in
		// list order.
		Collections.sort(mOriginalContacts, new ContactNameComparator());
		populateHeaders();

		// The adapter is made once; later calls only notify it, relying on loadContacts refilling
		// the same list instance it holds.
		if (mAdapter == null) {

			if (mContactIds == null) {
				mContactIds = new ArrayList<String>();
			}

			AddContactListener addContactListener = new AddContactListener() {

				@Override
				public void add(final String contactId) {
					if (mContactIds != null) {
						mContactIds.add(contactId);
					}
				}

				@Override
				public void remove(final String contactId) {
					if (!CollectionUtils.isEmpty(mContactIds)) {
						mContactIds.remove(contactId);
					}
				}
			};

			// A copy is passed, so the adapter's initial selection is a separate list from
			// mContactIds.
			if (CollectionUtils.isEmpty(mContactIds)) {
				mAdapter = new AddressBookAdapter(getApplicationContext(), mOriginalContacts,
						addContactListener, mHeaders);
			} else {
				mAdapter = new AddressBookAdapter(getApplicationContext(),
						mOriginalContacts, new ArrayList<String>(mContactIds), addContactListener,
						mHeaders);
			}
			mList.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void loadContacts() {

		final List<Contact> contacts = CursorParser.getContacts(mDatabase
				.query("SELECT * FROM addressBook"));
		// The first load keeps the returned list; later loads clear and refill it in place so the
		// adapter sees new data without being rebuilt.
		if (mOriginalContacts == null) {
			mOriginalContacts = contacts;
		} else {
			mOriginalContacts.clear();
			if (contacts != null) {
				mOriginalContacts.addAll(contacts);
			}
		}

		// An empty or null list shows the no-contacts layout.
		if (!CollectionUtils.isEmpty(mOriginalContacts)) {
			mNoContactsLayout.setVisibility(View.GONE);
		} else {
			mNoContactsLayout.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("DefaultLocale")
	private void search(final String pattern) {
		if (mAdapter != null) {
			mAdapter.getFilter().filter(pattern);
		}
	}

	private void saveResults() {

		// With nothing selected a toast is shown and the screen stays open.
		if (!CollectionUtils.isEmpty(mContactIds)) {

			final Intent data = new Intent();
			data.putStringArrayListExtra(KEY_ATTENDEES, new ArrayList<String>(mContactIds));
			closeActivity(RESULT_OK, data);
		} else {
			showToastMessage(R.string.dlg_msg__select_contacts);
		}
	}

	@SuppressLint("DefaultLocale")
	private void populateHeaders() {
		mHeaders.clear();

		if (!CollectionUtils.isEmpty(mOriginalContacts)) {

			String nameString;
			char letter;
			String capital;

			// Example: sorted contacts "Boris" (id 5) then "bella" (id 7) both give "B", so only
			// id 5 is stored; empty names and names starting with a digit get no header.
			for (Contact c : mOriginalContacts) {
				nameString = c.getTargetNameString();

				if (!TextUtils.isEmpty(nameString)) {

					letter = nameString.charAt(0);

					if (Character.isLetter(letter)) {
						capital = String.valueOf(letter).toUpperCase();

						if (!mHeaders.containsKey(capital)) {
							mHeaders.put(capital, c.getId());
						}
					}
				}
			}
		}
	}

	private void hideProgressView() {
		mProgressView.setVisibility(View.GONE);
	}

	private void loadArguments() {
		// Null when the intent carries no such extra; initAdapter then starts with an empty list.
		mContactIds = getIntent().getStringArrayListExtra("biz.cactussoft.mail.calendar.extras.SELECTED_CONTACT_IDS");
	}

}
