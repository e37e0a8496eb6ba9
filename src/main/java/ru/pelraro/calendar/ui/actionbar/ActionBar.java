/*
 * Custom action bar that inflates R.layout.actionbar into itself and exposes setters for its title
 * and for its left, right, edit, remove and invitation-count controls. The constructor builds the
 * view tree and applies an optional title from XML attributes. Each control setter looks its child
 * up in the inflated tree when called and passes it to switchOnItem, which sets visibility,
 * enabled state and click listener together. Text titles are shortened to a length read from
 * resources, while resource-id titles are not.
 */
package ru.pelraro.calendar.ui.actionbar;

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

public class ActionBar extends RelativeLayout {
	
	public static interface OnActionBarChangedListener {

		public void onActionbarTitleChanged(final String title);

		public void onActionbarChangedStateClickableTitle(final boolean enabled);

		public void onOpenCreationEntityFormClickListener(final int entityID, final long timeInMillis);
	}
		private static final String 		ERR_UP_BTN_NOT_LISTENER		= "You must pass not null listener in order to create Up navigation!";
	
	/** возможное максимально допустимое количество символов в заголовке	 */
	private final int 					mMaxActionbarTitleLength;
	private LayoutInflater mInflater;
	private RobotoTextView mTvTitle;
	private ImageButton mPlusImgBtn;
	private ImageButton mMenuBtn;
	private TextView mCountInvitations;
	private ImageButton mEditBtn;
	private ImageButton mRemoveBtn;
	private ImageButton				mUpBtn;
	private RelativeLayout			mClickableFrameLayout;
	private RelativeLayout mBaseView;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once here because setTitle(CharSequence) needs it; the field is final, so the limit
		// cannot change for this view.
		mMaxActionbarTitleLength = context.getResources().getInteger(R.integer.max_length_title_actionbar);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With a null root the inflated layout's own root layout attributes are not applied, and
		// addView then gives it default layout params.
		mBaseView = (RelativeLayout) mInflater.inflate(R.layout.actionbar, null);
		addView(mBaseView);

		mTvTitle = (RobotoTextView) mBaseView.findViewById(R.id.tv__actionbar_title);
		// End ellipsis is a second limit on top of the character cap: it trims at the view's width
		// when even the shortened title does not fit.
		mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
		mClickableFrameLayout = (RelativeLayout) mBaseView.findViewById(R.id.fl__clickable_title);

		// attrs
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
		try {
			// index of the title attribute in R.styleable.ActionBar
			CharSequence title = a.getString(1);
			// The guard is needed because setTitle(CharSequence) calls toString() on its argument.
			if (title != null) {
				setTitle(title);
			}
		} finally {
			// Recycling in finally returns the TypedArray even if setTitle throws.
			a.recycle();
		}
	}

	public void setMainRightClickListener(View.OnClickListener clickEvent, int resImgId, boolean visible) {
		mPlusImgBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_main_right);

		// switchOnItem runs before the icon is set, so a hidden button still gets its icon and
		// listener and can be revealed by a later call with visible true.
		switchOnItem(mPlusImgBtn, clickEvent, visible);
		mPlusImgBtn.setImageResource(resImgId);
	}

	public void initCountInvitations(View.OnClickListener clickEvent, int resBgId, boolean visible, String text) {
		mCountInvitations = (TextView) mBaseView.findViewById(R.id.tv__actionbar_count_invitations);

		switchOnItem(mCountInvitations, clickEvent, visible);
		// Text and background are applied even when the badge is hidden, so they are ready when it
		// is shown.
		mCountInvitations.setText(text);
		mCountInvitations.setBackgroundResource(resBgId);
	}

	public void setMainLeftClickListener(View.OnClickListener clickEvent, int resImgId, boolean visible) {
		mMenuBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_main_left);

		switchOnItem(mMenuBtn, clickEvent, visible);
		mMenuBtn.setImageResource(resImgId);
	}

	public void setEditClickListener(View.OnClickListener clickEvent, int resImgId, boolean visible) {
		// Looked up through this view's tree rather than mBaseView, and made visible on every
		// call, regardless of the visible flag.
		ImageView mBorder = (ImageView)findViewById(R.id.ib__actionbar_edit_border);
		mBorder.setVisibility(View.VISIBLE);

		mEditBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_edit);
		switchOnItem(mEditBtn, clickEvent, visible);
		mEditBtn.setImageResource(resImgId);
	}

	public void setRemoveClickListener(View.OnClickListener clickEvent, int resImgId, boolean visible) {
		mRemoveBtn = (ImageButton) mBaseView.findViewById(R.id.ib__actionbar_remove);

		switchOnItem(mRemoveBtn, clickEvent, visible);
		mRemoveBtn.setImageResource(resImgId);
	}

	
	public void setTitleClickListener(final View.OnClickListener clickEvent) {
		mClickableFrameLayout.setOnClickListener(clickEvent);
	}

	public void setTitle(CharSequence title) {
		// The cap comes from the resource read in the constructor; TextStyleUtil receives that cap
		// and the plain string form of the title.
		final String shortTitle = TextStyleUtil.makeEllipsizedTextByLength(mMaxActionbarTitleLength, title.toString());
		mTvTitle.setText(shortTitle);
	}
	
	public void setTitle(int title) {
		// A resource-id title skips the length cap and relies only on the end ellipsis.
		mTvTitle.setText(title);
	}
	
	/**
	 * Делаем заголовок кликабельным или некликабельным.
	 * 
	 * @param isEnabled
	 *            если false, то не кликабелен, если true, то можно кликать.
	 */
	public void setEnabledClickableTitle(boolean isEnabled) {
		mClickableFrameLayout.setClickable(isEnabled);
		mClickableFrameLayout.setEnabled(isEnabled);
	}
	
	/**
	 * Both branches attach clickEvent, so a hidden item keeps its listener; GONE also removes the
	 * item's space from the layout, unlike INVISIBLE.
	 */
	private void switchOnItem(View view, View.OnClickListener clickEvent, boolean isVisible) {
		if (isVisible) {
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			view.setOnClickListener(clickEvent);
		} else {
			view.setVisibility(View.GONE);
			view.setEnabled(false);
			view.setOnClickListener(clickEvent);
		}
	}

}
