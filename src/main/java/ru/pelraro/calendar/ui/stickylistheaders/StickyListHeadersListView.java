/*
 * Wraps a StickyListHeadersAdapter in HeadersAdapter, which builds each row as a Row holding an
 * optional header and the item. The wrapper and dispatchDraw both find section starts with
 * startsSection. After the children are drawn, dispatchDraw lays out one extra header view for the
 * top visible position and paints it over them. setAdapter clears that cached view and its id, and
 * data changes clear the id.
 */
package ru.pelraro.calendar.ui.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A ListView over a StickyListHeadersAdapter. Each row that starts a new header id gets the
 * adapter's header view above it, and the header of the section at the top of the list stays
 * pinned there, pushed up by the next section's header.
 */
public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter mAdapter;
    private View mStickyHeader;
    /**
     * -1 marks the cached view stale, so the next draw asks the adapter again unless the top
     * item's own id is -1.
     */
    private long mStickyHeaderId = -1;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overloads ListView.setAdapter for the sectioned adapter and drops the cached pinned header,
     * so a view from the previous adapter is not drawn; null empties the list.
     */
    public void setAdapter(StickyListHeadersAdapter adapter) {
        mAdapter = adapter;
        mStickyHeader = null;
        mStickyHeaderId = -1;
        super.setAdapter(adapter == null ? null : new HeadersAdapter(adapter));
    }

    /**
     * Header ids 5, 5, 7 start sections at positions 0 and 2.
     */
    private boolean startsSection(int position) {
        return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The ListView's own header views come before the adapter's items, so they are subtracted
        // to index mAdapter; while one of them is at the top, first is negative and nothing is
        // pinned.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (mAdapter == null || getChildCount() == 0 || first < 0 || first >= mAdapter.getCount()) {
            return;
        }
        long headerId = mAdapter.getHeaderId(first);
        if (mStickyHeader == null || headerId != mStickyHeaderId) {
            mStickyHeader = mAdapter.getHeaderView(first, mStickyHeader, this);
            mStickyHeaderId = headerId;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The pinned header is not a child of the list, so it is measured and laid out by hand on
        // each draw, at full content width and natural height.
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mStickyHeader.layout(0, 0, width, mStickyHeader.getMeasuredHeight());

        // The next section's header pushes the pinned one up.
        int top = getPaddingTop();
        if (getChildCount() > 1 && first + 1 < mAdapter.getCount() && startsSection(first + 1)) {
            // Child 1 is the row below the top one: padding 0, header height 40 and that row at
            // top 25 give top = -15, sliding the header 15 pixels off.
            int nextTop = getChildAt(1).getTop();
            top = Math.min(top, nextTop - mStickyHeader.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        mStickyHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * Puts each item in a vertical row with its section header above it where a section starts.
     */
    private class HeadersAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter mDelegate;

        HeadersAdapter(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
            // Data changes mark the pinned header stale, since its content may change under the
            // same id, then pass on so the ListView rebuilds its rows.
            mDelegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    mStickyHeaderId = -1;
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    mStickyHeaderId = -1;
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mDelegate.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled Row hands its old item and header views back to the delegate as
            // convertViews.
            Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
            View item = mDelegate.getView(position, row.mItem, row);
            View header = null;
            if (startsSection(position)) {
                header = mDelegate.getHeaderView(position, row.mHeader, row);
            }
            row.set(header, item);
            return row;
        }
    }

    private static class Row extends LinearLayout {
        private View mHeader;
        private View mItem;

        Row(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * A header of null leaves the last header out of the row but keeps it for reuse.
         */
        void set(View header, View item) {
            // A recycled row may still hold a header from its last position, so it is emptied
            // first.
            removeAllViews();
            if (header != null) {
                addView(header);
                mHeader = header;
            }
            addView(item);
            mItem = item;
        }
    }
}
