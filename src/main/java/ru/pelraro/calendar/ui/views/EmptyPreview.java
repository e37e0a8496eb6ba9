package ru.pelraro.calendar.ui.views;

import android.view.View;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.library.ui.views.RobotoButton;

public class EmptyPreview implements View.OnClickListener {

    public interface OnEmptyPrviewListener {
        void onNewEventClick();
        void onNewTodoClick();
    }

    private View mView;

    private RobotoButton mNewEventBtn;
    private RobotoButton mNewTodoBtn;

    private Preview mPreview;
    private OnEmptyPrviewListener mListener;

    /**
     * All three arguments are required; a null one throws IllegalArgumentException before any
     * field is set.
     */
    public EmptyPreview(View v, OnEmptyPrviewListener listener, Preview preview) {
        if (v == null || listener == null || preview == null) {
            throw new IllegalArgumentException("Listener or target view or preview cannot be null!");
        }
        mListener = listener;
        mView = v;
        mPreview = preview;
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
        // The buttons are looked up again on every show, so process() always works on children of
        // the current root view.
        initUi();
        process();
    }

    public void hide() {
        // hide() can run before any show(), so the buttons are looked up here to avoid using null
        // fields.
        if (mNewEventBtn == null || mNewTodoBtn == null) {
            initUi();
        }
        mView.setVisibility(View.GONE);
        mNewEventBtn.setVisibility(View.GONE);
        mNewEventBtn.setEnabled(false);
        mNewTodoBtn.setVisibility(View.GONE);
        mNewTodoBtn.setEnabled(false);
    }


    @Override
    public void onClick(View view) {
        // Ids other than the two button ids are ignored.
        switch (view.getId()) {
            case R.id.btn__empty_add_event:
                mListener.onNewEventClick();
                break;
            case R.id.btn__empty_add_task:
                mListener.onNewTodoClick();
                break;
        }
    }

    private void initUi() {
        mNewEventBtn = (RobotoButton) mView.findViewById(R.id.btn__empty_add_event);
        mNewTodoBtn = (RobotoButton) mView.findViewById(R.id.btn__empty_add_task);
    }

    private void process() {
        // Only AGENDA and BUSINESS change the buttons; any other Preview value leaves them as the
        // layout or an earlier hide() left them.
        switch (mPreview) {
            case AGENDA:
                mNewEventBtn.setVisibility(View.VISIBLE);
                mNewEventBtn.setOnClickListener(this);
                mNewEventBtn.setEnabled(true);
                mNewTodoBtn.setVisibility(View.VISIBLE);
                mNewTodoBtn.setOnClickListener(this);
                mNewTodoBtn.setEnabled(true);
                break;
            case BUSINESS:
                mNewTodoBtn.setVisibility(View.VISIBLE);
                mNewTodoBtn.setOnClickListener(this);
                mNewTodoBtn.setEnabled(true);

                mNewEventBtn.setVisibility(View.GONE);
                mNewEventBtn.setOnClickListener(this);
                mNewEventBtn.setEnabled(false);
                break;

        }
    }

}
