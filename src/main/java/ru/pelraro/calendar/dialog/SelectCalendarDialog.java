/*
 * Lists the enabled calendars and reports the one the user taps. onCreate inflates the list
 * layout; onStart queries a fresh cursor each time the dialog starts and binds it through a
 * SimpleCursorAdapter, with this class as the ViewBinder. onStop closes that cursor. A row tap
 * passes the row's uid to the listener and then dismisses the dialog.
 */
package ru.pelraro.calendar.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.utils.ui.UIUtils;

public class SelectCalendarDialog extends AlertDialog implements AdapterView.OnItemClickListener,
        SimpleCursorAdapter.ViewBinder {
    /**
     * FROM and TO pair by index: color_value goes to the color swatch, summary to the name text,
     * and uid to the "selected" marker.
     */
    private static final String[] FROM = { "color_value", "summary", "uid" };

    private static final int[] TO = { R.id.iv__calendar_color, R.id.tv__calendar_name, R.id.iv__calendar_selected };

    /**
     * May be null, in which case no row shows the marker.
     */
    private final String mSelectedUid;
    private ListView mListView;

    private final OnCalendarSelectedListener mListener;
    private Cursor mCursor;
    /**
     * Passed straight to getEnabledCalendarsCursor to choose the query ordering.
     */
    private final boolean ignoreSorting;
    private CalendarDatabase mDatabase;

    public static interface OnCalendarSelectedListener {

        public void onCalendarSelected(String uid);

    }

    public SelectCalendarDialog(Context context, OnCalendarSelectedListener listener, String selectedUid,
            boolean ignore) {
        super(context);
        mListener = listener;
        mSelectedUid = selectedUid;
        ignoreSorting = ignore;
        mDatabase = CalendarApplication.openDatabase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_calendars, null);
        setContentView(root);
        mListView = (ListView) root.findViewById(R.id.lv__calendars);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new cursor is opened on each start and closed in onStop, so the adapter's data is
        // valid only while the dialog is started.
        mCursor = mDatabase.getEnabledCalendarsCursor(ignoreSorting);
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.item_calendar,
                mCursor, FROM, TO);
        adapter.setViewBinder(this);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /** Returning false lets the adapter apply its default binding to the view. */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean result = false;
        switch (view.getId()) {
            case R.id.iv__calendar_color:
                // The stored color string goes through Color.parseColor, for example "#FF0000"; a
                // value it cannot parse throws IllegalArgumentException.
                final int colorValue = Color.parseColor(cursor.getString(cursor
                        .getColumnIndex("color_value")));
                ((ImageView) view).setImageDrawable(UIUtils
                        .getRoundCornerRectangle(getContext().getResources(), colorValue));
                result = true;
                break;
            case R.id.tv__calendar_name:
                String summery = cursor.getString(cursor.getColumnIndex("summary"));
                // Only null or empty names are handled here; otherwise result stays false and the
                // adapter sets the summary text itself.
                if (summery == null || summery.length() == 0) {
                    ((TextView) view).setText(getContext().getResources()
                            .getString(R.string.label__unnamed_calendar));
                    result = true;
                }
                break;
            case R.id.iv__calendar_selected:
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                // The marker is shown only on the row whose uid equals mSelectedUid and is removed
                // from layout on every other row.
                if (uid != null && uid.equals(mSelectedUid)) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is the shared cursor moved to the tapped row, so the uid is read from
        // that position.
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        mListener.onCalendarSelected(uid);
        dismiss();
    }
}
