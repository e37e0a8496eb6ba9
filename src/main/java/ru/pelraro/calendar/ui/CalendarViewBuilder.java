package ru.pelraro.calendar.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.ColorHolder;
import ru.pelraro.calendar.entities.DayInfo;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.utils.Counter;
import ru.pelraro.calendar.utils.ImageFactory;
import ru.pelraro.calendar.utils.IntentHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.ui.UIUtils;
import ru.pelraro.calendar.widget.CalendarWidget;

public class CalendarViewBuilder {
    /**
     * Layout ids for the three row kinds. hideDivider also compares the two item layouts against
     * RemoteViews.getLayoutId() to decide which divider views a row has.
     */
    private static final int LAYOUT_HEADER_AGENDA = R.layout.item_widget_agenda_header;
    private static final int LAYOUT_ITEM_AGENDA = R.layout.item_widget_agenda;
    private static final int LAYOUT_ITEM_AGENDA_FULLDAY_EVENT = R.layout.item_widget_agenda_fulldlay_event;
    /**
     * Names of view setters that RemoteViews.setInt calls by reflection on the target view, so
     * they must match a public method of that view taking one int.
     */
    private static final String METHOD_SET_BACKGROUND_COLOR = "setBackgroundColor";
    private static final String METHOD_SET_PAINT_FLAGS = "setPaintFlags";

    /**
     * Not instantiable; every member is static.
     */
    private CalendarViewBuilder() {
    }

    /**
     * Adds all rows for one day with no cap. The entries are sorted for the agenda preview first,
     * so rows come out in that order.
     */
    public static void buildAgendaItem(Context context, RemoteViews remoteViews, int containerId, AgendaItem agendaItem, Counter viewCounter) {
        agendaItem.sortByPreview(Preview.AGENDA);

        // header
        viewCounter.add();                    // this counter is needed for setting a action on a click and therefore has to be increased
        // The header is skipped when the item's time falls on today's calendar date, compared by
        // day in the default time zone rather than by exact instant.
        Calendar calendarSelectedItem = Calendar.getInstance();
        calendarSelectedItem.setTimeInMillis(agendaItem.getTime());
        Date dd = calendarSelectedItem.getTime();
        boolean needToHideBorderableRow = DateUtils.isSameDay(dd, Calendar.getInstance().getTime());
        if (!needToHideBorderableRow) {
            DayInfo dayInfo = new DayInfo(context.getResources(), agendaItem.getType(), agendaItem.getTime());
            remoteViews.addView(containerId, createHeaderView(dayInfo.getDescription(), dayInfo.getDay(), context.getPackageName()));
        }

        // events, fullday events, todos
        boolean hasMandatoryNextItems = !CollectionUtils.isEmpty(agendaItem.getTodoList()) || !CollectionUtils.isEmpty(agendaItem.getFulldayEventList());
        populateAgendaItemEntity(context, remoteViews, containerId, agendaItem.getTime(), agendaItem.getEventList(), EntityType.EVENT, viewCounter, hasMandatoryNextItems);

        hasMandatoryNextItems = !CollectionUtils.isEmpty(agendaItem.getFulldayEventList());
        populateAgendaItemEntity(context, remoteViews, containerId, agendaItem.getTime(), agendaItem.getTodoList(), EntityType.TODO, viewCounter, hasMandatoryNextItems);

        // Full-day events are the final group, so their last row always hides its bottom divider.
        populateAgendaItemEntity(context, remoteViews, containerId, agendaItem.getTime(), agendaItem.getFulldayEventList(), EntityType.EVENT_FULLDAY, viewCounter, false);
    }

    /**
     * Same row order as buildAgendaItem, but globalCounter counts rows added across calls and
     * nothing more is added once it reaches maxCountViews. viewCounter is still increased for the
     * header even when the header is not added.
     */
    public static void buildLimitedAgendaItem(Context context, RemoteViews remoteViews, int containerId, AgendaItem agendaItem, Counter viewCounter, Counter globalCounter, int maxCountViews) {
        agendaItem.sortByPreview(Preview.AGENDA);

        // header
        viewCounter.add();                    // this counter is needed for setting a action on a click and therefore has to be increased
        // The header is hidden when the cap is already reached, or when the item time equals
        // exactly the value DateTimeUtil.getTodayInMillis returns. That is an exact equality,
        // unlike the same-day test in buildAgendaItem.
        boolean needToHideBorderableRow = maxCountViews <= globalCounter.get();
        if (!needToHideBorderableRow) {
            needToHideBorderableRow = agendaItem.getTime() == DateTimeUtil.getTodayInMillis();
        }
        if (!needToHideBorderableRow) {
            // Only a header that is actually added counts toward the cap.
            globalCounter.add();
            DayInfo dayInfo = new DayInfo(context.getResources(), agendaItem.getType(), agendaItem.getTime());
            remoteViews.addView(containerId, createHeaderView(dayInfo.getDescription(), dayInfo.getDay(), context.getPackageName()));
        }

        // events, fullday events, todos
        boolean hasMandatoryNextItems = !CollectionUtils.isEmpty(agendaItem.getTodoList()) || !CollectionUtils.isEmpty(agendaItem.getFulldayEventList());
        // The cap is rechecked before each group. With maxCountViews 5 and globalCounter at 5
        // after the header, no entry rows are added for this day.
        if (maxCountViews > globalCounter.get()) {
            populateLimitedAgendaItemEntity(context, remoteViews, containerId, agendaItem.getTime(), agendaItem.getEventList(), EntityType.EVENT, viewCounter, globalCounter, maxCountViews, hasMandatoryNextItems);
        }

        hasMandatoryNextItems = !CollectionUtils.isEmpty(agendaItem.getFulldayEventList());
        if (maxCountViews > globalCounter.get()) {
            populateLimitedAgendaItemEntity(context, remoteViews, containerId, agendaItem.getTime(), agendaItem.getTodoList(), EntityType.TODO, viewCounter, globalCounter, maxCountViews, hasMandatoryNextItems);
        }

        // Full-day events come last and pass false, though the limited builder may still keep a
        // divider when the cap is reached (see the border rule below).
        if (maxCountViews > globalCounter.get()) {
            populateLimitedAgendaItemEntity(context, remoteViews, containerId, agendaItem.getTime(), agendaItem.getFulldayEventList(), EntityType.EVENT_FULLDAY, viewCounter, globalCounter, maxCountViews, false);
        }
    }

    /**
     * Adds one row per entity in iteration order. index tracks the position so the last entity of
     * the group can be recognised. A type the switch does not handle adds no view but still
     * increases viewCounter.
     */
    private static <T extends BaseEntity> void populateAgendaItemEntity(Context context, RemoteViews remoteViews, int containerId, long time, Collection<T> entities, EntityType type, Counter viewCounter, boolean hasMandatoryNextItems) {
        if (!CollectionUtils.isEmpty(entities)) {
            int maxIndex = entities.size();
            int index = 0;
            for (T entity : entities) {
                // True only for the final entity: with three entities, index 2 gives 2 + 1 == 3.
                boolean needToHideBorder = (index + 1) == maxIndex;
                // Increased before the row is built, so the row's click intents use a fresh
                // request code.
                viewCounter.add();

                switch (type) {
                    case EVENT:
                        remoteViews.addView(containerId, createEventView(time, (Event) entity, context, viewCounter, needToHideBorder && !hasMandatoryNextItems));
                        break;
                    case TODO:
                        remoteViews.addView(containerId, createTodoView((Todo) entity, context, viewCounter, needToHideBorder && !hasMandatoryNextItems));
                        break;
                    case EVENT_FULLDAY:
                        remoteViews.addView(containerId, createFulldayEventView((Event) entity, context, viewCounter, needToHideBorder && !hasMandatoryNextItems));
                        break;
                }
                index++;
            }
        }
    }

    /**
     * Limited counterpart of populateAgendaItemEntity: it checks the cap before every entity,
     * skips finished timed events, and increases both counters for each row it adds.
     */
    private static <T extends BaseEntity> void populateLimitedAgendaItemEntity(Context context, RemoteViews remoteViews, int containerId, long time, Collection<T> entities, EntityType type, Counter viewCounter, Counter globalCounter, int maxCountViews, boolean hasMandatoryNextItems) {
        if (!CollectionUtils.isEmpty(entities)) {
            int maxIndex = entities.size();
            int index = 0;

            for (T entity : entities) {
                boolean needToHideBorder = (index + 1) == maxIndex;
                // Stops the group as soon as earlier rows, from this or previous days, have filled
                // the cap.
                if (maxCountViews <= globalCounter.get()) {
                    break;
                }

                if (EntityType.EVENT.equals(type)) {
                    // Finished timed events add no row and consume neither counter. index still
                    // advances, so the last-entity test keeps referring to the position in the
                    // collection.
                    if (Validator.isEventFinished((Event) entity, ((Event) entity).getBlockDayInMillis())) {
                        index++;
                        continue;
                    }
                }

                globalCounter.add();
                viewCounter.add();
                // The divider is hidden only for the last entity of its group, and only if the cap
                // is now reached or no later groups follow. Take maxCountViews 5 and
                // hasMandatoryNextItems true. If globalCounter just became 5, hide = !(false &&
                // true) && true, which is true. If it is 3, hide = !(true && true), which is
                // false, so the divider stays.
                boolean hideItemBorder = !((globalCounter.get() < maxCountViews) && hasMandatoryNextItems);
                hideItemBorder = hideItemBorder && needToHideBorder;
                switch (type) {
                    case EVENT:
                        remoteViews.addView(containerId, createEventView(time, (Event) entity, context, viewCounter, hideItemBorder));
                        break;
                    case TODO:
                        remoteViews.addView(containerId, createTodoView((Todo) entity, context, viewCounter, hideItemBorder));
                        break;
                    case EVENT_FULLDAY:
                        remoteViews.addView(containerId, createFulldayEventView((Event) entity, context, viewCounter, hideItemBorder));
                        break;
                }

                index++;
            }
        }
    }

    /**
     * Builds a timed-event row. The row shows the formatted start time, summary, a colored icon, a
     * recurrence marker and a divider. Colors are dimmed when the event counts as finished
     * relative to blockTime, the agenda item's time.
     */
    private static RemoteViews createEventView(long blockTime, Event event, Context context, Counter counter, boolean needToHideBorder) {
        long time = event.getDateStartLong();
        // For events whose zone DateTimeUtil treats as UTC, the offset from getTzOffset, taken as
        // an int, is added to the start before formatting. Other events are formatted from their
        // stored start as is.
        if (DateTimeUtil.isUtc(event.getTz())) {
            time = time + DateTimeUtil.getTzOffset().intValue();
        }
        String eventTimeStr = DateTimeUtil.formatTimeFromMillis(time);

        RemoteViews remoteViews = createRemoteViewByLayoutId(context.getPackageName(), LAYOUT_ITEM_AGENDA);
        Resources resources = context.getResources();
        int colorTime;
        int colorSumm;
        int colorIcon;
        int colorDivider;

        // Active events use the normal text, icon and divider colors; finished ones use the alpha
        // variants and the past-divider color.
        if (!Validator.isEventFinished(event, blockTime)) {
            colorTime = resources.getColor(R.color.txt_widget_count_invitations);
            colorSumm = resources.getColor(R.color.txt_widget_count_invitations);
            colorIcon = ImageFactory.getColorByState(event.getColorValue(), ColorHolder.ColorState.NORMAL);
            colorDivider = resources.getColor(R.color.divider);
        } else {
            colorTime = resources.getColor(R.color.txt__black_alpha);
            colorSumm = resources.getColor(R.color.txt__black_alpha);
            colorIcon = ImageFactory.getColorByState(event.getColorValue(), ColorHolder.ColorState.ALPHA);
            colorDivider = resources.getColor(R.color.divider_past);
        }

        remoteViews.setTextViewText(R.id.widget__item_agenda_tv_time, eventTimeStr);
        remoteViews.setTextViewText(R.id.widget__item_agenda_tv_summary, getValidSummary(event.getSummary(), context.getResources()));
        remoteViews.setTextColor(R.id.widget__item_agenda_tv_time, colorTime);
        remoteViews.setTextColor(R.id.widget__item_agenda_tv_summary, colorSumm);

        // The rounded-rectangle drawable is turned into a bitmap because the row is filled through
        // setImageViewBitmap rather than from a drawable resource.
        Drawable drawableIcon = UIUtils.getRoundCornerRectangle(resources, colorIcon);
        Bitmap bitmap = ImageFactory.drawableToBitmap(drawableIcon);
        remoteViews.setImageViewBitmap(R.id.widget__item_agenda_icon, bitmap);
        // Sets the divider color before hideDivider runs. For this layout, hideDivider only ever
        // hides the divider and never recolors it.
        remoteViews.setInt(R.id.widget__item_agenda_v_divider, METHOD_SET_BACKGROUND_COLOR, colorDivider);

        // INVISIBLE, not GONE, so the marker keeps its space and rows stay aligned whether or not
        // they recur.
        if (event.getRecurrence() == null) {
            remoteViews.setViewVisibility(R.id.widget__item_agenda_container_iv_recurrenced, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget__item_agenda_container_iv_recurrenced, View.VISIBLE);
        }

        // The whole preview bundle travels under one extras key. IntentHelper builds the click
        // intent from this pair.
        Pair<String, Bundle> extras = new Pair<>("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", getEventBundleToOpenPreview(event));
        addPendingIntentToView(context, remoteViews, R.id.widget__item_agenda_base, extras, counter);
        // The normal divider color passed here is used only by the full-day layout branch of
        // hideDivider.
        hideDivider(remoteViews, needToHideBorder, context.getResources().getColor(R.color.divider));
        return remoteViews;
    }

    /**
     * Adjusts dividers by the row's layout. On the agenda layout, hiding sets the divider GONE and
     * not hiding leaves it as set earlier. On the full-day layout, hiding shows both the top and
     * bottom dividers in the given color, and not hiding shows only the top one and removes the
     * bottom. Any other layout is left untouched.
     */
    private static void hideDivider(RemoteViews remoteViews, boolean needToHideBorder, int color) {
        if (needToHideBorder) {
            if (LAYOUT_ITEM_AGENDA == remoteViews.getLayoutId()) {
                remoteViews.setViewVisibility(R.id.widget__item_agenda_v_divider, View.GONE);
            } else if (LAYOUT_ITEM_AGENDA_FULLDAY_EVENT == remoteViews.getLayoutId()) {
                remoteViews.setViewVisibility(R.id.widget__item_agenda_v_divider_top, View.VISIBLE);
                remoteViews.setInt(R.id.widget__item_agenda_v_divider_top, METHOD_SET_BACKGROUND_COLOR, color);
                remoteViews.setViewVisibility(R.id.widget__item_agenda_v_divider, View.VISIBLE);
                remoteViews.setInt(R.id.widget__item_agenda_v_divider, METHOD_SET_BACKGROUND_COLOR, color);
            }
        } else {
            // Only rows built from the full-day layout pass this test.
            if (LAYOUT_ITEM_AGENDA != remoteViews.getLayoutId() && LAYOUT_ITEM_AGENDA_FULLDAY_EVENT == remoteViews.getLayoutId()) {
                remoteViews.setViewVisibility(R.id.widget__item_agenda_v_divider_top, View.VISIBLE);
                remoteViews.setInt(R.id.widget__item_agenda_v_divider_top, METHOD_SET_BACKGROUND_COLOR, color);
                remoteViews.setViewVisibility(R.id.widget__item_agenda_v_divider, View.GONE);
            }
        }
    }

    /**
     * Builds a full-day event row: summary, recurrence marker and optional end date, with no time
     * or colored icon. The divider always uses the normal color, whether or not the event has
     * ended.
     */
    private static RemoteViews createFulldayEventView(Event event, Context context, Counter counter, boolean needToHideBorder) {
        RemoteViews remoteViews = createRemoteViewByLayoutId(context.getPackageName(), LAYOUT_ITEM_AGENDA_FULLDAY_EVENT);

        remoteViews.setTextViewText(R.id.widget__item_agenda_tv_summary, getValidSummary(event.getSummary(), context.getResources()));
        // The divider color is set before hideDivider, which may hide this divider or recolor it.
        remoteViews.setInt(R.id.widget__item_agenda_v_divider, METHOD_SET_BACKGROUND_COLOR, context.getResources().getColor(R.color.divider));

        Pair<String, Bundle> extras = new Pair<>("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", getEventBundleToOpenPreview(event));

        addPendingIntentToView(context, remoteViews, R.id.widget__item_agenda_base, extras, counter);
        hideDivider(remoteViews, needToHideBorder, context.getResources().getColor(R.color.divider));

        if (event.getRecurrence() == null) {
            remoteViews.setViewVisibility(R.id.widget__item_agenda_container_iv_recurrenced, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget__item_agenda_container_iv_recurrenced, View.VISIBLE);
        }

        // Events longer than 24 hours show the event's end-date summary. Shorter ones remove that
        // view entirely.
        if (event.isEventTakesMore24Hours()) {
            remoteViews.setTextViewText(R.id.widget__item_agenda_container_end_time, event.getEndDateSummary());
            remoteViews.setViewVisibility(R.id.widget__item_agenda_container_end_time, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget__item_agenda_container_end_time, View.GONE);
        }

        return remoteViews;
    }

    private static RemoteViews createTodoView(Todo todo, Context context, Counter counter, boolean needToHideBorder) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LAYOUT_ITEM_AGENDA);

        remoteViews.setViewVisibility(R.id.widget__item_agenda_tv_time, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget__item_agenda_container_iv_recurrenced, View.INVISIBLE);
        remoteViews.setTextViewText(R.id.widget__item_agenda_tv_summary, getValidSummary(todo.getSummary(), context.getResources()));
        if (Status.NEEDS_ACTION.getStatus().equals(todo.getStatus())) {
            remoteViews.setImageViewResource(R.id.widget__item_agenda_icon, R.drawable.btn_check_off_enable);
        } else {
            remoteViews.setImageViewResource(R.id.widget__item_agenda_icon, R.drawable.btn_check_on_enable);
            // setPaintFlags replaces all flags, so ANTI_ALIAS_FLAG is included to keep the text
            // smoothed alongside the strike-through.
            remoteViews.setInt(R.id.widget__item_agenda_tv_summary, METHOD_SET_PAINT_FLAGS, Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The row body opens the preview, while the icon gets a separate broadcast below. Both use
        // the same counter value as their request code.
        Pair<String, Bundle> extras = new Pair<>("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", getTodoBundleToOpenPreview(todo));
        addPendingIntentToView(context, remoteViews, R.id.widget__item_agenda_base, extras, counter);
        addPendingIntentTapTodo(context, remoteViews, counter, todo);
        hideDivider(remoteViews, needToHideBorder, context.getResources().getColor(R.color.divider));
        return remoteViews;
    }

    /**
     * A null or empty summary shows the localized placeholder instead.
     */
    private static String getValidSummary(String summary, Resources resources) {
        return TextUtils.isEmpty(summary) ? resources.getString(R.string.label__name_undefined) : summary;
    }

    /**
     * Fills the day header in upper case using the default locale. An empty description or title
     * leaves that view's layout default text.
     */
    private static RemoteViews createHeaderView(String description, String title, String packageName) {
        RemoteViews remoteViews = createRemoteViewByLayoutId(packageName, LAYOUT_HEADER_AGENDA);
        if (!TextUtils.isEmpty(description))
            remoteViews.setTextViewText(R.id.widget__item_agenda_border_tv_desription, description.toUpperCase());
        if (!TextUtils.isEmpty(title))
            remoteViews.setTextViewText(R.id.widget__item_agenda_border_tv_date, title.toUpperCase());

        return remoteViews;
    }

    private static RemoteViews createRemoteViewByLayoutId(String packageName, int layoutId) {
        return new RemoteViews(packageName, layoutId);
    }


    /**
     * Bundle that opens an event preview. The end-day millis are sent only for recurring events;
     * otherwise -1 stands in. The marker extra's value is the same string as its key.
     */
    private static Bundle getEventBundleToOpenPreview(Event event) {
        long endDayInMillis = -1;
        if (event.getRecurrence() != null) {
            endDayInMillis = event.getEndDayInMillis();
        }

        Bundle extras = new Bundle();
        extras.putString("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_PREVIEW", "biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_PREVIEW");
        extras.putString("biz.cactussoft.mail.calendar.extras.UID", event.getUid());
        extras.putString("biz.cactussoft.mail.calendar.extras.TYPE_STRING", EntityType.EVENT.toString());
        extras.putLong("biz.cactussoft.mail.calendar.extras.BLOCK_DAY_IN_MILLIS", event.getBlockDayInMillis());
        extras.putLong("biz.cactussoft.mail.calendar.extras.EDN_DAY_IN_MILLIS", endDayInMillis);

        return extras;
    }


    private static Bundle getTodoBundleToOpenPreview(Todo todo) {

        Bundle extras = new Bundle();
        extras.putString("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_PREVIEW", "biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_PREVIEW");
        extras.putString("biz.cactussoft.mail.calendar.extras.UID", todo.getUid());
        extras.putString("biz.cactussoft.mail.calendar.extras.TYPE_STRING", EntityType.TODO.toString());
        extras.putLong("biz.cactussoft.mail.calendar.extras.BLOCK_DAY_IN_MILLIS", -1);
        extras.putLong("biz.cactussoft.mail.calendar.extras.EDN_DAY_IN_MILLIS", -1);

        return extras;
    }

    /**
     * The counter's current value becomes the request code. PendingIntents with equal intents and
     * request codes are treated as the same, so distinct codes keep each row's extras apart.
     */
    private static void addPendingIntentToView(Context context, RemoteViews remoteViews, int id, Pair<String, Bundle> extras, Counter counter) {
        int code = counter.get();
        PendingIntent pi = IntentHelper.buildWidgetPendingIntent(context, code, extras);
        remoteViews.setOnClickPendingIntent(id, pi);
    }

    private static void addPendingIntentTapTodo(Context context, RemoteViews remoteViews, Counter counter, Todo todo) {
        Intent intent = new Intent(context, CalendarWidget.class);
        intent.setAction("ru.pelraro.calendar.action.ACTION_TAP_TODO_WIDGET");
        Bundle bundle = new Bundle();
        bundle.putString("biz.cactussoft.mail.calendar.extras.UID", todo.getUid());
        intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", bundle);

        int code = counter.get();
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // rebuilt row sends the current UID.
        PendingIntent pi = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget__item_agenda_icon, pi);
    }
}
