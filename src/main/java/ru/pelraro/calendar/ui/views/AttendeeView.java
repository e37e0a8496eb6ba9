/*
 * A single attendee row whose name label, avatar and delete icon are inflated from a layout, with
 * clicks routed to two listeners set by the caller. setActive switches the row between two states:
 * a normal one with a plain background and the avatar shown, and a selected one with a highlighted
 * background and the delete icon shown in place of the avatar. onClick reads that state to pick a
 * listener. The attendee id is only stored, so callers can read it back from the view passed to
 * the listener.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.calendar.R;

public class AttendeeView extends LinearLayout implements View.OnClickListener {

	private String mAttendeeId;
	private TextView mTvName;
	private ImageView mIvAvatar;
	private ImageView mDeleteAtendeeView;
	private OnAttendeeClickListener mListener;
	private boolean mIsActive;
	private OnAttendeeActionClickListener mActionListener;

	public AttendeeView(Context context) {
		super(context);
		init(context);
	}

	public AttendeeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Passing this with attach set to true makes the inflated views descendants of this view,
		// so initUi must run after this line for findViewById to find them.
		LayoutInflater.from(context).inflate(R.layout.attendee, this, true);
		initUi();
	}

	private void initUi() {
		mTvName = (TextView) findViewById(R.id.tv__name_attendee);
		mTvName.setOnClickListener(this);
		mIvAvatar = (ImageView) findViewById(R.id.iv__avatar_attendee);
		mIvAvatar.setOnClickListener(this);
		mDeleteAtendeeView = (ImageView) findViewById(R.id.iv__delete_attendee);
		mDeleteAtendeeView.setOnClickListener(this);
	}

	public void setAttendeeId(String id) {
		mAttendeeId = id;
	}

	public String getAttendeeId() {
		return mAttendeeId;
	}

	public void setAvatarResId(int id) {
		mDeleteAtendeeView.setImageResource(id);
	}

	public void setName(String text) {
		mTvName.setText(text);
	}

	public void setOnAttendeeClickListener(OnAttendeeClickListener listener) {
		mListener = listener;
	}

	public void setOnAttendeeActionClickListener(OnAttendeeActionClickListener listener) {
		mActionListener = listener;
	}

	/**
	 * Both branches set the background and both visibilities, so repeated calls with the same
	 * value change nothing and the row never keeps a mix of the two states.
	 */
	public void setActive(boolean active) {
		mIsActive = active;
		if (mIsActive) {
			mTvName.setBackgroundColor(getResources()
					.getColor(R.color.attendee_item_selected));
			mIvAvatar.setVisibility(View.GONE);
			mDeleteAtendeeView.setVisibility(View.VISIBLE);
		} else {
			mTvName.setBackgroundColor(getResources().getColor(R.color.attendee_item));
			mIvAvatar.setVisibility(View.VISIBLE);
			mDeleteAtendeeView.setVisibility(View.GONE);
		}
	}

	public boolean isActive() {
		return mIsActive;
	}

	public void setChildViewEnabled(boolean enabled) {
		mTvName.setEnabled(enabled);
		mIvAvatar.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		// A click on the name always reports a plain attendee click. A click on the avatar or
		// delete icon reports an action click while active and a plain click otherwise.
		switch (v.getId()) {
			case R.id.iv__avatar_attendee:
			case R.id.iv__delete_attendee:
				// The icon branch sends nothing unless both listeners are set, even when only the
				// plain listener would be called.
				if (mListener != null && mActionListener != null) {
					if (isActive()) {
						mActionListener.onAttendeeActionClick(this);
					} else {
						mListener.onAttendeeClick(this);
					}
				}
				break;
			case R.id.tv__name_attendee:
				if (mListener != null) {
					mListener.onAttendeeClick(this);
				}
				break;
			default:
				// do nothing
				break;
		}
	}

	public static interface OnAttendeeClickListener {
		void onAttendeeClick(AttendeeView attendee);
	}

	public static interface OnAttendeeActionClickListener {
		void onAttendeeActionClick(AttendeeView attendee);
	}
}
