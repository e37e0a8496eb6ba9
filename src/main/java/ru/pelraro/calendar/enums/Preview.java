/*
 * Ties each of four screens to a title string resource, a page index and a layout resource, and
 * offers a lookup by position.
 */
package ru.pelraro.calendar.enums;

import ru.pelraro.calendar.R;

public enum Preview {
    AGENDA(R.string.title__agenda, 0, R.layout.agenda),
    DAY(R.string.title__day, 1, R.layout.day),
    BUSINESS(R.string.title__business, 2, R.layout.business),
    MONTH(R.string.title__month, 3, R.layout.month);

    /**
     * These hold R.string and R.layout ids, not the text or views themselves.
     */
    private int resourceTitle;
    private int indexPage;
    private int resourceLayout;

    /**
     * Each index equals the constant's ordinal, so getIndexPage and getPreviewByPosition agree:
     * position 2 gives BUSINESS, whose index is 2.
     */
    Preview(int title, int index, int layout) {
        resourceTitle = title;
        indexPage = index;
        resourceLayout = layout;
    }

    public int getResourceTitle() {
        return resourceTitle;
    }

    public int getIndexPage() {
        return indexPage;
    }

    public int getResourceLayout() {
        return resourceLayout;
    }

    /**
     * A hard-coded switch rather than a search on indexPage. Adding or reordering constants means
     * updating these cases; any position outside 0 to 3 returns null.
     */
    public static Preview getPreviewByPosition(int position) {
        Preview entity = null;
        switch (position) {
            case 0:
                entity = AGENDA;
                break;
            case 1:
                entity = DAY;
                break;
            case 2:
                entity = BUSINESS;
                break;
            case 3:
                entity = MONTH;
                break;
        }
        return entity;
    }
}
