package ru.pelraro.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.calendar.adapter.InfinitePagerAdapter;
import ru.pelraro.calendar.library.ui.tabs.CalendarTabView;
import ru.pelraro.calendar.library.ui.tabs.TabsAdapter;
import ru.pelraro.calendar.library.ui.views.CalendarViewPager;
import ru.pelraro.calendar.library.ui.views.FlowLayout;
import ru.pelraro.calendar.ui.stickylistheaders.StickyListHeadersAdapter;
import ru.pelraro.calendar.ui.stickylistheaders.StickyListHeadersListView;
import ru.pelraro.calendar.ui.views.CalendarVerticalViewPager;

/**
 * Rules the Home tabs, the Month pager, the sidebar sections and the attendee chips rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PagingAndLayoutRulesTest {

    /** Three pages, as MonthPagerAdapter has; records the positions it is asked for. */
    private static class ThreePages extends PagerAdapter {
        final List<Integer> asked = new ArrayList<>();

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            asked.add(position);
            TextView view = new TextView(container.getContext());
            view.setText("page " + position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void monthPagerOpensOnTheMiddlePageAndPagesOnEndlessly() {
        Activity activity = activity();
        ThreePages months = new ThreePages();
        CalendarVerticalViewPager pager = new CalendarVerticalViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new InfinitePagerAdapter(months));
        pager.setOrientation(1);
        pager.setCurrentItem(1);
        layOut(pager, 300, 400);

        assertEquals(301, pager.getCurrentItem());
        for (int position : months.asked) {
            assertTrue("real page " + position, position >= 0 && position < 3);
        }
        assertTrue(months.asked.contains(0) && months.asked.contains(1) && months.asked.contains(2));

        // An upward drag pages down to the next month.
        long t = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 350, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 150, 350 - i * 30, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 150, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(302, pager.getCurrentItem());
    }

    @Test
    public void tabClickMovesTheHomePagerAndSelectsItsTab() {
        Activity activity = activity();
        CalendarViewPager pager = new CalendarViewPager(activity);
        pager.setAdapter(new ThreePages());
        CalendarTabView tabs = new CalendarTabView(activity);
        final List<Integer> selected = new ArrayList<>();
        tabs.setAdapter(new TabsAdapter() {
            @Override
            public View getView(int position) {
                return new TextView(activity());
            }
        });
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });

        View lastTab = tabs.getChildAt(tabs.getChildCount() - 1);
        lastTab.performClick();

        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, (int) selected.get(selected.size() - 1));
        assertTrue(lastTab.isSelected());
        assertTrue(!tabs.getChildAt(0).isSelected());
    }

    @Test
    public void sidebarListPutsAHeaderAboveTheFirstRowOfEachSection() {
        final Activity activity = activity();
        final long[] sections = {1, 1, 2};
        StickyListHeadersListView list = new StickyListHeadersListView(activity);
        list.setAdapter(new StickyAdapter(activity, sections));
        ListAdapter rows = list.getAdapter();

        assertEquals(2, ((ViewGroup) rows.getView(0, null, list)).getChildCount());
        assertEquals(1, ((ViewGroup) rows.getView(1, null, list)).getChildCount());
        ViewGroup third = (ViewGroup) rows.getView(2, null, list);
        assertEquals(2, third.getChildCount());
        assertEquals("section 2", ((TextView) third.getChildAt(0)).getText().toString());
    }

    private static class StickyAdapter extends ArrayAdapter<String> implements StickyListHeadersAdapter {
        private final long[] mSections;

        StickyAdapter(Context context, long[] sections) {
            super(context, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"});
            mSections = sections;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView header = new TextView(parent.getContext());
            header.setText("section " + mSections[position]);
            return header;
        }

        @Override
        public long getHeaderId(int position) {
            return mSections[position];
        }
    }

    @Test
    public void flowLayoutWrapsChipsThatDoNotFitTheRow() {
        Activity activity = activity();
        FlowLayout flow = new FlowLayout(activity);
        for (int i = 0; i < 3; i++) {
            flow.addView(new View(activity), new ViewGroup.MarginLayoutParams(40, 20));
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        assertEquals(40, flow.getMeasuredHeight());
        assertEquals(40, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(20, flow.getChildAt(2).getTop());
    }
}
