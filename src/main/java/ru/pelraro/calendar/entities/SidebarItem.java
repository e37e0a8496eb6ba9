/*
 * Plain mutable holder for one sidebar entry: a title, four int values, an entity type and a
 * calendar, each filled through its setter after no-argument construction. Ints that were never
 * set read as 0 and references as null, so code that reads an item has to allow for entries where
 * only some fields were filled in.
 */
package ru.pelraro.calendar.entities;

import ru.pelraro.calendar.enums.EntityType;

public class SidebarItem {
    private String title;
    private int icAction;
    private int icColor;
    private int icLogo;
    private int header;
    private EntityType type;
    private Calendar calendar;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcAction() {
        return icAction;
    }

    public void setIcAction(int icAction) {
        this.icAction = icAction;
    }

    public int getIcColor() {
        return icColor;
    }

    public void setIcColor(int icColor) {
        this.icColor = icColor;
    }

    public int getIcLogo() {
        return icLogo;
    }

    public void setIcLogo(int icLogo) {
        this.icLogo = icLogo;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    public EntityType getType() {
        return type;
    }

    public void setType(EntityType type) {
        this.type = type;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }
}
