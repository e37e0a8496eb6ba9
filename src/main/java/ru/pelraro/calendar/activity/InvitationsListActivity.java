/*
 * Shows the user's invitations in a list and lets them answer each one inline or open it on a
 * detail screen. On creation the activity reads any push extras, builds the list with an empty
 * header and the action bar badge, then starts loader 1002. The loader's result replaces
 * mInvitations and refreshes both the adapter and the count badge. Coming back from the detail
 * screen reloads with fromServer false, while a new intent reloads with fromServer true. Inline
 * answers go through an InvitationAnswerHelper per row, which calls back into the adapter so the
 * list and the badge are redrawn.
 */
package ru.pelraro.calendar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.calendar.server.HostSetting;
import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Answer;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.ObjectData;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.loader.InvitationsLoader;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.views.ColoredPreviewEntityLayout;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.InvitationAnswerHelper;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

/**
 * Активити для обработки приглашений
 */

public class InvitationsListActivity extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnClickListener,
        DateTimeUtil.OnDayChangeListener, LoaderManager.LoaderCallbacks<List<Invitation>> {

    /**
     * Key of the loader argument that onCreateLoader reads to decide the fromServer flag passed to
     * InvitationsLoader.
     */
    private static final String EXTRA_FROM_SERVER = "fromServer";

    /**
     * Код запроса на просмотр приглашения
     */
    private static final int REQUEST_VIEW_NOTIFICATION = 1;
    /**
     * Last list delivered by the loader; it is null until the first successful load, and getCount
     * treats null as an empty list.
     */
    private List<Invitation> mInvitations;
    private ListView mListView;
    private InvitationsAdapter mAdapter;
    private TextView mCountInvitationsTv;
    private LayoutInflater mInflater;
    /**
     * Handed to every InvitationAnswerHelper; a weak reference does not by itself keep the
     * activity reachable.
     */
    private WeakReference<BaseActivity> mWeakActivity = new WeakReference<BaseActivity>(this);
    /**
     * Set to true once a push bundle is found in the launching extras and never reset here; it
     * becomes the fromServer flag of the first load in onCreate.
     */
    private boolean mFromPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invites);
        setOnDayChangeListener(this);
        // readExtra has to run before loadInvitations, otherwise mFromPush would still be false
        // when the first load is started.
        readExtra(getIntent());
        // initUI sets mListView and mInflater, which initAdapter and getView use, so it must come
        // before initAdapter.
        initUI();
        initActionbar();
        initAdapter();
        listenInvitations();
        loadInvitations(mFromPush);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the receiver is only active while the
        // activity is started.
        mReceiverManager.registerReceiver(mInternetReceiver, mInternetIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        mReceiverManager.unregisterReceiver(mInternetReceiver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view and adapter references once the activity is destroyed.
        mListView = null;
        mAdapter = null;
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent is read for push extras like the first one, but the reload that follows
		// always asks for server data, whether or not a push bundle was present.
		readExtra(intent);
		loadInvitations(true);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the detail screen reloads the list with fromServer false; resultCode and
        // data are not checked.
        switch (requestCode) {
            case REQUEST_VIEW_NOTIFICATION:
                loadInvitations(false);
                break;
        }
    }

    @Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.ib__actionbar_main_left:
				closeActivity(RESULT_CANCELED, null);
				break;
			case R.id.ll__header_preview:
				// The tag is the invitation uid that getView sets on each header, so only headers
				// carrying a string tag open the detail screen.
				Object tag = view.getTag();
				if (tag instanceof String) {
					openDetailedInvitationForm((String) tag);
                }
				break;
			default:
				break;
        }
	}

    @Override
	public void onBackPressed() {
		// When the day has not changed, the default back handling runs first; closeActivity with
		// RESULT_CANCELED is then called in both cases.
		if (!isDayChanged) {
			super.onBackPressed();
        }
        closeActivity(RESULT_CANCELED, null);

    }

    private void openDetailedInvitationForm(String uid) {
        // Opens the detail screen for this uid as a notification entity; its result comes back to
        // onActivityResult under REQUEST_VIEW_NOTIFICATION.
        Intent intent = new Intent(this, PreviewEntityActivity.class);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", uid);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE", Entities.NOTIFICATION.toString());
        startActivityForResult(intent, REQUEST_VIEW_NOTIFICATION);
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
        // Any button of any dialog that uses this listener closes the activity as cancelled.
        closeActivity(RESULT_CANCELED, null);
    }

    @Override
    public void onDayChanged() {
        // Read by onBackPressed to choose how the activity closes.
        isDayChanged = true;
    }

    /**
     * Инициализация элементов UI
     */
    private void initUI() {
        mListView = (ListView) findViewById(R.id.lv__notifications);

        // Пустой заголовок списка
        mInflater = LayoutInflater.from(this);
        // Inflated with the list as parent but not attached, so it gets list layout params. As a
        // header it takes the first ListView row, so ListView positions are one higher than
        // adapter positions.
        View emptyHeaderView = mInflater.inflate(R.layout.header_empty, mListView, false);
        mListView.addHeaderView(emptyHeaderView);
    }

    private void initActionbar() {
        mActionbar = (ActionBar) findViewById(R.id.actionbar);
        mActionbar.setMainLeftClickListener(this, R.drawable.ic_up, true);
        mActionbar.setTitle(R.string.label__notifications);

        View calendarRight = mActionbar.findViewById(R.id.ib__actionbar_main_right);
        // INVISIBLE rather than GONE keeps the button's space in the action bar layout.
        calendarRight.setVisibility(View.INVISIBLE);

        View rightButtonLayout = mActionbar.findViewById(R.id.actionbar_right_button_layout);
        rightButtonLayout.setVisibility(View.INVISIBLE);
        // The count badge starts visible; showCountInvitations hides it once a load reports zero
        // invitations.
        mCountInvitationsTv = (TextView) findViewById(R.id.tv__actionbar_count_invitations_right);
        mCountInvitationsTv.setVisibility(View.VISIBLE);
        mCountInvitationsTv.setEnabled(true);
    }

    private void initAdapter() {
        // The guard keeps a single adapter attached even if this is called again.
        if (mAdapter == null) {
            mAdapter = new InvitationsAdapter();
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Requires mInvitations to be set, because the badge count comes from its size.
     */
    private void updateAdapter() {
        mAdapter.notifyDataSetChanged();
        showCountInvitations(mInvitations.size());
    }

    private void showCountInvitations(Integer count) {
        // For example, a count of 0 hides the badge, while a count of 3 shows it with the text
        // "3".
        if (count <= 0) {
            mCountInvitationsTv.setVisibility(View.GONE);
        } else {
            mCountInvitationsTv.setVisibility(View.VISIBLE);
            mCountInvitationsTv.setText(String.valueOf(count));
        }
    }

    /**
     * Reads rows straight from the outer mInvitations, so it only reflects new data after
     * notifyDataSetChanged. It also listens for inline answers, redrawing the whole list and the
     * badge.
     */
    private class InvitationsAdapter extends BaseAdapter implements InvitationAnswerHelper.OnInvitationAnswerListener {

        /**
         * Replaced by a new AQuery each time a row with a sender email is bound.
         */
        private AQuery mAquery;

        @Override
        public void onAnswerChanged() {
            updateAdapter();
        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of failing.
            return mInvitations != null ? mInvitations.size() : 0;
        }

        @Override
        public Invitation getItem(int position) {
            return mInvitations != null ? mInvitations.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InviteHolder inviteHolder;

            // строим View
            if (convertView == null) {
                // A fresh row looks up its views once and keeps them in an InviteHolder tag, so
                // recycled rows skip the findViewById calls.
                convertView = mInflater.inflate(R.layout.notification, parent, false);
                inviteHolder = new InviteHolder();

                inviteHolder.name = (RobotoTextView) convertView.findViewById(R.id.tv__header_preview_entity_name);
                inviteHolder.place = (RobotoTextView) convertView.findViewById(R.id.tv__header_preview_entity_place);
                inviteHolder.time = (RobotoTextView) convertView.findViewById(R.id.tv__header_preview_entity_time);
                inviteHolder.description = (RobotoTextView) convertView.findViewById(R.id.tv__invite_content);
                inviteHolder.headerLayout = (ColoredPreviewEntityLayout) convertView.findViewById(R.id.ll__header_preview);
                inviteHolder.avatar = (ImageView) convertView.findViewById(R.id.iv__ava_owner);
                inviteHolder.icTime = (ImageView) convertView.findViewById(R.id.ic__entity_time);
                inviteHolder.timeLayout = (LinearLayout) convertView.findViewById(R.id.ll__header_preview_time);

                convertView.setTag(inviteHolder);
            } else {
                inviteHolder = (InviteHolder) convertView.getTag();
            }

            // Refreshed on every bind because showAnswer passes this root view to
            // InvitationAnswerHelper.
            inviteHolder.base = convertView;

            // заполняем данными
            Invitation invitation = getItem(position);
            showHeaderInfo(inviteHolder, invitation);

            // The category decides the layout: calendar sharing hides the time block, event
            // sharing shows it, and both get answer controls. Any other category is drawn as a
            // temporary entity with no answer controls bound.
            switch(invitation.getInvitationCategory()) {
                case CALENDAR_SHARING:
                    inviteHolder.time.setVisibility(View.GONE);
                    inviteHolder.icTime.setVisibility(View.GONE);
                    inviteHolder.timeLayout.setVisibility(View.GONE);
                    showAnswer(inviteHolder, invitation);
                    break;

                case EVENT_SHARING:
                    inviteHolder.time.setVisibility(View.VISIBLE);
                    inviteHolder.icTime.setVisibility(View.VISIBLE);
                    inviteHolder.timeLayout.setVisibility(View.VISIBLE);
                    showAnswer(inviteHolder, invitation);
                    break;

                default:
                    inviteHolder.headerLayout.drawTemporaryEntity();
                    break;
            }

            // onClick reads this uid back to open the detail screen.
            inviteHolder.headerLayout.setTag(invitation.getUid());
            inviteHolder.headerLayout.setOnClickListener(InvitationsListActivity.this);

            return convertView;
        }

        private void showSender(final String email, InviteHolder inviteHolder) {
            // The template takes the sender's email, URL-encoded, in place of its %s.
            final String URL_PIC = HostSetting.apply("https://avatars.example/pic?email=%s&width=48&height=48");

            // A null or empty email sets the placeholder avatar without starting a download.
            if (!TextUtils.isEmpty(email)) {
                mAquery = new AQuery(inviteHolder.avatar);
                inviteHolder.avatar.setVisibility(View.VISIBLE);
                // Loads the avatar asynchronously, with no_ava_33 as the fallback image.
                mAquery.id(inviteHolder.avatar).image(
                        StringUtil.getFormattedString(URL_PIC, Uri.encode(email)), false, true, 0, R.drawable.no_ava_33,
                        null, 0, 1.0f);
            } else {
                // Recycled rows also need the placeholder, or they would keep the previous
                // sender's avatar.
                inviteHolder.avatar.setImageResource(R.drawable.no_ava_33);
            }
        }

        /**
         * Показывает информацию, публикуемую в заголовке приглашения.
         *
         * @param inviteHolder {@link InviteHolder}, view приглашения
         * @param invitation   {@link Invitation}, само приглашение
         */

        private void showHeaderInfo(InviteHolder inviteHolder, Invitation invitation) {
            // The invitation data is dereferenced without a check, so every invitation must carry
            // it.
            ObjectData objectData = invitation.getData();
            String summary;

            // Информация из заголовка
            if (!TextUtils.isEmpty(objectData.getSummary())) {
                // A non-empty summary is shown in upper case, and a missing one is replaced with
                // the "name undefined" label.
                summary = objectData.getSummary().toUpperCase();
            } else {
                summary = getString(R.string.label__name_undefined);
            }

            inviteHolder.name.setText(summary);
            showSender(invitation.getSender().getEmail(), inviteHolder);
            // The message is parsed as HTML, so markup in it is rendered and not shown as text.
            inviteHolder.description.setText(Html.fromHtml(invitation.getMessage()));

            // если на событие, то иконка часов, время и место проведения
            inviteHolder.place.setVisibility(View.GONE);
            if (Invitation.Category.EVENT_SHARING.equals(invitation.getInvitationCategory())) {
                // Место проведения
                if (TextUtils.isEmpty(objectData.getLocation())) {
                    inviteHolder.place.setVisibility(View.GONE);
                } else {
                    inviteHolder.place.setVisibility(View.VISIBLE);
                    inviteHolder.place.setText(objectData.getLocation());
                }

                if (Invitation.Category.EVENT_SHARING == invitation.getInvitationCategory()) {
                    inviteHolder.icTime.setVisibility(View.VISIBLE);
                    inviteHolder.time.setVisibility(View.VISIBLE);

                    // The time text is built from the all-day flag, start, end and time zone of
                    // the event data.
                    String time = DateTimeUtil.getFormattedTimeString(getResources(), objectData.getFullday(),
                            objectData.getDtstart(), objectData.getDtend(),
                            objectData.getTz());
                    
                    inviteHolder.time.setText(time);
                } else {
                    inviteHolder.icTime.setVisibility(View.GONE);
                    inviteHolder.time.setVisibility(View.GONE);
                }
            }

            // Sets the default background. In getView, showAnswer runs after this method, so a
            // calendar colour it applies replaces this one.
            inviteHolder.headerLayout.setBackgroundColor(getResources().getColor(
                    R.color.bg__event_temporary));
        }

        /**
         * Установка ответа на приглашение
         *
         * @param invitation   приглашение
         * @param inviteHolder приглашение на вью
         */

        private void showAnswer(InviteHolder inviteHolder, Invitation invitation) {
            // Binds a new answer helper to this row's rg__answers group on every bind, so answers
            // always target the invitation currently shown.
            inviteHolder.headerLayout.setOnClickListener(InvitationsListActivity.this);
            InvitationAnswerHelper answerHelper = new InvitationAnswerHelper(inviteHolder.base, invitation.getActions(), invitation, mWeakActivity, InvitationsListActivity.this);
            answerHelper.init(mInviteManager, R.id.rg__answers);
            answerHelper.setOnInvitationAnswerListener(this);

            // The stored answer is converted to an Answer object; a null result means no answer
            // was given and the default background stays.
            Answer answer = JsonUtil.convertObject(invitation.getAnswer(), Answer.class);
            if (answer != null) {
                Answer.AnswerType type = Answer.AnswerType.fromString(answer.getType());
                // Only accepted or tentative answers take the colour of the chosen calendar. A
                // calendar that is unknown locally, or whose colour value is 0, leaves the default
                // background.
                if (Answer.AnswerType.ACCEPT.equals(type) || Answer.AnswerType.TENTATE.equals(type)) {
                    String calendarUId = answer.getCalendar();
                    Calendar calendar = mDatabase.getCalendarByUid(calendarUId);
                    if (calendar != null) {
                        if (calendar.getColorValue() != 0) {
                            inviteHolder.headerLayout.setBackgroundColor(calendar.getColorValue());
                        }
                    }
                }
            }
        }

    }

    /**
     * View references for one row, stored as the row's tag by getView.
     */
    static class InviteHolder {
        View base;
        ImageView avatar;
        RobotoTextView name;
        RobotoTextView place;
        RobotoTextView time;
        RobotoTextView description;
        ColoredPreviewEntityLayout headerLayout;
        ImageView icTime;
        LinearLayout timeLayout;
    }

    /**
     * Removing the push key from the intent as well means a later read of the same intent does not
     * count the push again.
     */
    private void readExtra(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            processReceivedPushNotificationBundle(extras);
            intent.removeExtra("biz.cactussoft.mail.calendar.extras.PUSH_BUNDLE");
        }
    }

    /**
     * Обрабатывает полученный с push-уведомлением бандл,
     * если таковой был передан
     *
     * @param extr исходный бандл
     */
    private void processReceivedPushNotificationBundle(Bundle extr) {
        Bundle pushBundle = extr.getBundle("biz.cactussoft.mail.calendar.extras.PUSH_BUNDLE");
        if (pushBundle != null) {
            // Logs one analytics event for each push bundle seen, then marks the screen as opened
            // from a push.
            FlurryWorker.sendEvent(FlurryEvent.VIEW_INVITES_FROM_PUSH);
            // Удаляем из принятого бандла ссылку на бандл из push уведомления
            mFromPush = true;
            extr.remove("biz.cactussoft.mail.calendar.extras.PUSH_BUNDLE");
        }
    }

    private void loadInvitations(boolean fromServer) {
        // The loader id 1002 is shared with the restart and init calls below.
        Loader<List<Invitation>> loader = getSupportLoaderManager().getLoader(1002);
        Bundle argsBundle = new Bundle();
        argsBundle.putBoolean(EXTRA_FROM_SERVER, fromServer);
        // An existing loader is restarted so the new fromServer argument takes effect; otherwise
        // it is created. In both cases forceLoad starts the load at once.
        if (loader instanceof InvitationsLoader) {
            getSupportLoaderManager().<List<Invitation>>restartLoader(1002, argsBundle, this).forceLoad();
        } else {
            getSupportLoaderManager().<List<Invitation>>initLoader(1002, argsBundle, this).forceLoad();
        }
    }

    @Override
    public Loader<List<Invitation>> onCreateLoader(int id, Bundle bundle) {
        // The bundle is never null here, because loadInvitations always passes one.
        boolean fromServer = bundle.getBoolean(EXTRA_FROM_SERVER);
        return new InvitationsLoader(this, mSession, fromServer);
    }

    @Override
    public void onLoadFinished(Loader<List<Invitation>> loader, List<Invitation> data) {
        InvitationsLoader invitationsLoader = (InvitationsLoader) loader;
        // A loader error takes precedence: it is handed to processException and the current list
        // stays as it is.
        if (invitationsLoader.getException() != null) {
            processException(invitationsLoader.getException());
        } else {
            // A null result also leaves the previous list and badge unchanged.
            if (data != null) {
                mInvitations = data;
                updateAdapter();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Invitation>> loader) {

    }
}
