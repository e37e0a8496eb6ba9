package ru.pelraro.calendar.library.ui.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.library.utils.TextStyleUtil;

/**
 * Action bar laid out from R.layout.actionbar. Each button field stays null until its set method
 * runs, so call that method before using the button.
 */
public class ActionBar extends RelativeLayout {

    /**
     * Callbacks for hosts of the action bar. This class never calls them itself.
     */
    public static interface OnActionBarChangedListener {
        void onActionbarChangedStateClickableTitle(boolean isActivateClickableTitle);

        void onActionbarTitleChanged(String title);

        void onOpenCreationEntityFormClickListener(int correctEntityId, long defaultSelectedDate);

    }

    private ImageButton mUpBtn;
    /**
     * Character limit for text titles, read once at construction from
     * R.integer.max_length_title_actionbar.
     */
    private final int mMaxActionbarTitleLength;
    private ImageButton mPlusImgBtn;
    private ImageButton mMenuBtn;
    private TextView mCountInvitations;
    private ImageButton mEditBtn;
    private ImageButton mRemoveBtn;
    private LayoutInflater mInflater;
    private RobotoTextView mTvTitle;
    private RelativeLayout mBaseView;
    private RelativeLayout mClickableFrameLayout;
    private static final String ERR_UP_BTN_NOT_LISTENER = "You must pass not null listener in order to create Up navigation!";

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxActionbarTitleLength = context.getResources().getInteger(R.integer.max_length_title_actionbar);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null root, the root's layout_ attributes in actionbar.xml are ignored. addView
        // then gives it RelativeLayout's default wrap_content params.
        mBaseView = (RelativeLayout) mInflater.inflate(R.layout.actionbar, null);
        addView(mBaseView);

        mTvTitle = (RobotoTextView) mBaseView.findViewById(R.id.tv__actionbar_title);
        // The view adds an end ellipsis when the text overflows its width. This is separate from
        // the character-count truncation in setTitle(CharSequence).
        mTvTitle.setEllipsize(TextUtils.TruncateAt.END);

        mClickableFrameLayout = (RelativeLayout) mBaseView.findViewById(R.id.fl__clickable_title);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        try {
            // index of the title attribute in R.styleable.ActionBar
            String titleAttr = typedArray.getString(1);
            // The title is set only when a string attribute is present. Otherwise the layout's own
            // text stays.
            if (titleAttr != null) {
                setTitle(titleAttr);
            }
        } finally {
            // Recycling in finally returns the TypedArray even if setTitle throws.
            typedArray.recycle();
        }
    }

    /**
     * @param onUpEnable
     *            {@link OnClickListener} for button Up
     * @param sourceId
     *            resource id for image button from given apk
     * @param isVisible
     *            visibility of button Up (on first initialization)
     */
    public void setUpNavigation(OnClickListener onUpEnable, int sourceId, boolean isVisible) {
        // A null listener is rejected before any view is touched, so the Up button is left as it
        // was.
        if (onUpEnable == null) throw new IllegalArgumentException(ERR_UP_BTN_NOT_LISTENER);
        // This is the only place mUpBtn is assigned. setDisplayHomeAsUpEnabled throws
        // NullPointerException if called before this method.
        mUpBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_up);
        mUpBtn.setImageResource(sourceId);
        switchOnItem(mUpBtn, onUpEnable, isVisible);
    }

    /**
     * @param onPlusClickListener
     *            {@link OnClickListener} for the right main button
     * @param sourceId
     *            resource id for image button from given apk
     * @param isVisible
     *            button visibility (on first initialization)
     */
    public void setMainRightClickListener(OnClickListener onPlusClickListener, int sourceId, boolean isVisible) {
        // Unlike Up navigation, a null listener is accepted here. The button then just has no
        // click handler.
        mPlusImgBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_main_right);
        switchOnItem(mPlusImgBtn, onPlusClickListener, isVisible);
        mPlusImgBtn.setImageResource(sourceId);
    }

    public void initCountInvitations(OnClickListener onGoToInvitationsClickListener, int backgroundRes,
            boolean isVisible, String count) {
        mCountInvitations = (TextView) mBaseView.findViewById(R.id.tv__actionbar_count_invitations);
        // The text and background are applied even when the badge is hidden.
        switchOnItem(mCountInvitations, onGoToInvitationsClickListener, isVisible);
        mCountInvitations.setText(count);
        mCountInvitations.setBackgroundResource(backgroundRes);
    }

    public void setMainLeftClickListener(OnClickListener onOpenLeftMenuClickListener, int sourceId, boolean isVisible) {
        mMenuBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_main_left);
        switchOnItem(mMenuBtn, onOpenLeftMenuClickListener, isVisible);
        mMenuBtn.setImageResource(sourceId);
    }

    /**
     *
     * @param onEditClickListener
     *            {@link OnClickListener} for button Edit
     * @param sourceId
     *            resource id for image button Edit from given apk
     * @param isVisible
     *            button Edit visibility (on first initialization)
     */
    public void setEditClickListener(OnClickListener onEditClickListener, int sourceId, boolean isVisible) {
        ((ImageView) findViewById(R.id.ib__actionbar_edit_border)).setVisibility(VISIBLE);
        // The edit border above is made visible even when isVisible is false.
        mEditBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_edit);
        switchOnItem(mEditBtn, onEditClickListener, isVisible);
        mEditBtn.setImageResource(sourceId);

    }

    /**
     * @param RemoveClickListener
     *            {@link OnClickListener} for button Remove
     * @param sourceId
     *            resource id for button Remove from given apk
     * @param isVisible
     *            button Remove visibility (on first initialization)
     */
    public void setRemoveClickListener(OnClickListener RemoveClickListener, int sourceId, boolean isVisible) {
        mRemoveBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_remove);
        switchOnItem(mRemoveBtn, RemoveClickListener, isVisible);
        mRemoveBtn.setImageResource(sourceId);

    }

    /**
     * @param clickableTitleListener
     *            {@link OnClickListener} for title of actionBar (including
     *            container)
     */
    public void setTitleClickListener(OnClickListener clickableTitleListener) {
        // The listener goes on the whole title container. setOnTitleClickListener covers only the
        // text view.
        mClickableFrameLayout.setOnClickListener(clickableTitleListener);
    }

    /**
     * Set navigation button state.
     *
     * @param showHomeAsUp
     *            true to show the user that selecting home will return one
     *            level up rather than to the top level of the app.
     */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        // Only visibility changes here. The enabled state set by switchOnItem stays as it was.
        mUpBtn.setVisibility(showHomeAsUp ? VISIBLE : GONE);
    }

    /**
     * @param title
     *            title of actionBar
     */
    public void setTitle(CharSequence title) {
        // title must be non-null, because toString() is called on it. The result is cut to
        // mMaxActionbarTitleLength.
        String ellipsizedTitle = TextStyleUtil.makeEllipsizedTextByLength(mMaxActionbarTitleLength, title.toString());
        mTvTitle.setText(ellipsizedTitle);
    }

    public void setTitle(int stringId) {
        // This resource overload skips the character-length limit.
        mTvTitle.setText(stringId);
    }

    public void setOnTitleClickListener(OnClickListener clickListener) {
        mTvTitle.setOnClickListener(clickListener);
    }

    /**
     * @param isEnabled
     *            state of clickable title container of the action bar
     */
    public void setEnabledClickableTitle(boolean isEnabled) {
        // Enabled is cleared as well as clickable. A later setOnClickListener makes the view
        // clickable again, but a disabled view still ignores clicks.
        mClickableFrameLayout.setClickable(isEnabled);
        mClickableFrameLayout.setEnabled(isEnabled);
    }

    /**
     * The listener is attached even when the item is hidden. Hidden items are also disabled, so
     * showing one later needs setEnabled(true) as well as setVisibility.
     */
    private void switchOnItem(View item, OnClickListener actionListener, boolean isVisible) {
        if (isVisible) {
            item.setVisibility(View.VISIBLE);
            item.setEnabled(true);
            item.setOnClickListener(actionListener);
        } else {
            item.setVisibility(GONE);
            item.setEnabled(false);
            item.setOnClickListener(actionListener);
        }
    }
}
