/*
 * Supplies the pager's tab buttons, one for each calendar view: agenda, day and business, in that
 * order. Titles are resolved once from the activity's strings at construction. getView inflates a
 * new tab for a position and sets its title, leaving the text unset for any position past the
 * third.
 */
package ru.pelraro.calendar.adapter;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.library.ui.tabs.TabsAdapter;
import ru.pelraro.calendar.library.ui.tabs.ViewPagerTabButton;

public class CalendarTabsAdapter implements TabsAdapter {
    private Activity mContext;
    private List<String> mTitles;

    public CalendarTabsAdapter(Activity ctx){
        mContext = ctx;
        initTitles();
    }

    private void initTitles() {
        mTitles = new ArrayList<>();
        mTitles.add(mContext.getString(Preview.AGENDA.getResourceTitle()));
        mTitles.add(mContext.getString(Preview.DAY.getResourceTitle()));
        mTitles.add(mContext.getString(Preview.BUSINESS.getResourceTitle()));
    }

    @Override
    public View getView(int position) {
        ViewPagerTabButton tab = (ViewPagerTabButton) mContext.getLayoutInflater().inflate(R.layout.tab, null);
        if (position < mTitles.size()) {
            tab.setText(mTitles.get(position));
        }

        return tab;
    }
}
