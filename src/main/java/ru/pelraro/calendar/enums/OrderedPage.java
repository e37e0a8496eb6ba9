/*
 * Three page positions, each with an explicit index from 0 to 2, plus a reverse lookup by that
 * index.
 */
package ru.pelraro.calendar.enums;

public enum OrderedPage {

    TOP(0),
    MIDDLE(1),
    BOTTOM(2);

    private int index;

    public int getIndex() {
        return index;
    }

    OrderedPage(int ind) {
        index = ind;
    }

    /**
     * Linear search on the stored index; any value outside 0 to 2 returns null.
     */
    public static OrderedPage findPageByIndex(int index) {
        for (OrderedPage page : OrderedPage.values()) {
            if (page.getIndex() == index)
                return page;
        }
        return null;
    }

}
