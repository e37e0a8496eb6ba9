/*
 * Supplies the widget's agenda list with a CalendarRemoteViewsFactory built on the application
 * context.
 */
package ru.pelraro.calendar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CalendarWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new CalendarRemoteViewsFactory(this.getApplicationContext()));
    }

}
