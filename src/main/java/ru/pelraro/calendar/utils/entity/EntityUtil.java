package ru.pelraro.calendar.utils.entity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.CrossResult;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.TimeLoaderHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.IContainer;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class EntityUtil {
	private EntityUtil() {
	}

	/**
	 * Groups a day's events by start time in ascending order; null events are skipped, and a null
	 * or empty collection yields an empty map.
	 */
	public static SortedMap<Integer, List<Event>> getSortedDayEvents(
			AgendaItem agendaItem, Collection<Event> eventList) {
		SortedMap<Integer, List<Event>> timeMap = new TreeMap<Integer, List<Event>>();

		if (!CollectionUtils.isEmpty(eventList)) {
			int eventTimeWeight;

			for (Event e : eventList) {
				if (e == null) {
					continue;
				}

				// Полнодневные события, заканчивающиеся в этот день, идут первыми.
				if (agendaItem.isFulldayEndEvent(e)) {
					eventTimeWeight = 0;
				} else {
					// The weight is hour * 100 + minute, so 14:30 becomes 1430 and sorts after
					// 9:05 (905). An event starting at 00:00 also gets 0 and shares the bucket of
					// full-day events ending that day.
					eventTimeWeight = (((Integer) e.getTimePair().first) * 100)
							+ ((Integer) e.getTimePair().second);
				}

				if (timeMap.containsKey(eventTimeWeight)) {
					timeMap.get(eventTimeWeight).add(e);
				} else {
					List<Event> eventListTemp = new ArrayList<Event>();
					eventListTemp.add(e);
					timeMap.put(eventTimeWeight, eventListTemp);
				}
			}
		}

		return timeMap;
	}

	public static void removeChangedEntityFromWrongPlace(BaseEntity entity,
			IContainer<AgendaItem> agendaItemMap) {

		if (agendaItemMap.isEmpty()) {
			return;
		}
		Collection<AgendaItem> aiCollection = agendaItemMap.getListValues();
		for (AgendaItem ai : aiCollection) {
			// Сбрасываем признак обработки объекта AgendaItem.
			ai.setProcessed(false);

			EntityType eType = EntityType.EVENT;

			// Если объект является задачей, заменяем тип по умолчанию.
			if (entity instanceof Todo) {
				eType = EntityType.TODO;
			}

			ai.removeChangedEntityFromWrongPlace(eType, entity.getUid());

			// Если объект AgendaItem опустел, удаляем сущность из контейнера.
			if (ai.isEmpty()) {
				agendaItemMap.removeEntity(entity);
			}
		}
	}

	/**
	 * Removing through the iterator lets empty items leave the live map without a
	 * ConcurrentModificationException; null values are kept.
	 */
	public static void cleanEmptyAgendaItems(
			SortedMap<Long, AgendaItem> agendaItemMap) {
		if (CollectionUtils.isEmpty(agendaItemMap)) {
			return;
		}

		Set<Entry<Long, AgendaItem>> entrySet = agendaItemMap.entrySet();
		Entry<Long, AgendaItem> entry = null;
		AgendaItem ai = null;
		for (Iterator<Entry<Long, AgendaItem>> it = entrySet.iterator(); it
				.hasNext();) {
			entry = it.next();
			ai = entry.getValue();

			if (ai != null) {
				if (ai.isEmpty()) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Определяет, является ли событие событием, относящимся к целому дню.
	 */
	public static boolean isEventRelativeToFullday(long currentDay, Event e) {
		Boolean fullday = e.isFullday();
		Boolean takesMoreDay = e.isEventTakesMore24Hours();
		// Tracing the two conditions: a full-day event gives true; a short event that is not
		// full-day passes the first test but fails the second, giving false. An event over 24
		// hours gives true only when it starts on another day and still runs at least one day past
		// currentDay.
		boolean relative = fullday
				|| !takesMoreDay
				|| (e.getDayInMillis() != currentDay && (e.getDateEndLong() - currentDay) >= AlarmManager.INTERVAL_DAY);

		// isFullday is auto-unboxed in the first expression, so a null value throws before this
		// null check is reached.
		return relative && ((fullday != null && fullday) || takesMoreDay);
	}

	public static String getLastCalendar(Context context,
			CalendarDatabase database) {
		String currentCalendarUid = null;
		PrefUtil prefUtil = PrefUtil.getInstance(context);
		// With no stored "Last_calendar" value, the default calendar uid is used.
		String lastCalendar = prefUtil.loadString("Last_calendar", "");
		if (TextUtils.isEmpty(lastCalendar)) {
			currentCalendarUid = CursorParser.getDefaultCalendarUid(database);
		} else {
			boolean calendarEnabled = CursorParser.isCalendarEnabled(
					lastCalendar, database);
			if (!calendarEnabled) {
				// When the stored calendar is not enabled, the first uid is taken from calendars
				// that are absent from enabled_calendars and are not read-only, or null if there
				// is none.
				Cursor c = database
						.query("SELECT uid FROM calendars WHERE calendars.uid not in (select uid from enabled_calendars) and access != 'read-only'");

				List<String> uidList = CursorParser.getListUids(c, false);

				if (CollectionUtils.isEmpty(uidList)) {
					currentCalendarUid = null;
				} else {
					currentCalendarUid = uidList.get(0);
				}
			} else {
				currentCalendarUid = lastCalendar;
			}
		}

		return currentCalendarUid;
	}

	public static boolean isTodoHasWrongDateOrNotExist(String uid,
			long entityDayInMillis, int responseEntityType,
			boolean typeIsRequired) {
		BaseEntity entity = getBaseEntityByUid(uid, Entities.TODO, false);

		if (entity != null) {
			Todo todo = (Todo) entity;
			if (todo.getDayInMillis() != entityDayInMillis
					&& responseEntityType != 1 && typeIsRequired) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	public static boolean isEventInRightDay(Event event,
			long entityDayInMillis, long eventBlockDayInMillis) {
		boolean isEventInRightDay = false;
		long finalTime = 0;

		// Duration is in minutes: events up to 1440 (one day) use their own day. Longer ones use
		// the block's day, or their own day when the block day is 0.
		if (event.getDuration() <= 1440) {
			finalTime = event.getDayInMillis();
		} else {
			finalTime = eventBlockDayInMillis;
			if (finalTime == 0) {
				finalTime = event.getDayInMillis();
			}
		}

		if (finalTime == entityDayInMillis) {
			if (event.getDuration() % 1440 == 0) {
				isEventInRightDay = true;
			} else {
				isEventInRightDay = true;
			}
		}

		return isEventInRightDay;
	}

	/**
	 * Создает новый пустой AgendaItem объект с проинициализированной датой.
	 */
	public static AgendaItem createNewEmptyItem(long timeMillis) {
		// Type 0 marks a plain empty day item.
		AgendaItem item = new AgendaItem();
		item.setTime(timeMillis);
		item.setType(0);

		Calendar calendar = null;
		calendar = DateTimeUtil.getCalendar();
		calendar.setTimeInMillis(timeMillis);

		return item;
	}

	/**
	 * Создает мапу из AgendaItem объектов за указанный промежуток дат.
	 */
	public static SortedMap<Long, AgendaItem> createAgendaItemsForPeriod(
			final Pair<Long, Long> limitations, Resources res) {
		// The skip-list map keeps days in key order and can be read while other threads add to it.
		SortedMap<Long, AgendaItem> map = new ConcurrentSkipListMap<Long, AgendaItem>();

		Long day = null;
		AgendaItem item = null;

		Calendar calendar = DateTimeUtil.getCalendar();
		calendar.setTimeInMillis(limitations.first);

		// Генерируем объекты AgendaItem за промежуток из нового списка.
		while (calendar.getTimeInMillis() <= limitations.second) {
			day = calendar.getTimeInMillis();
			item = createNewEmptyItem(day);
			map.put(day, item);

			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.get(Calendar.DAY_OF_MONTH) + 1);
		}

		return map;
	}

	/**
	 * Items already marked processed are skipped; the others have both their timed and full-day
	 * lists checked.
	 */
	public static void validateAgendaEvents(List<AgendaItem> items) {
		if (!CollectionUtils.isEmpty(items)) {
			Container container = Container.getsInstance();
			UidContainer cont = UidContainer
					.getInstance(CalendarApplication.openDatabase());

			for (AgendaItem item : items) {
				if (item.isProcessed()) {
					continue;
				}

				// "Обезжириваем" список событий.
				validateEvents(item.getEventList(), container, cont);
				validateEvents(item.getFulldayEventList(), container, cont);
			}
		}
	}

	private static void validateEvents(Collection<Event> list,
			Container container, UidContainer cont) {
		if (!CollectionUtils.isEmpty(list)) {
			String calendarUid;
			String replacedCalendarUid;
			boolean shouldSave;

			for (Event e : list) {
				shouldSave = false;
				calendarUid = e.getCalendar();
				// A numeric calendar uid is looked up in UidContainer, and when a replacement
				// exists the event is moved to that calendar.
				if (!TextUtils.isEmpty(calendarUid)
						&& Validator.isNumber(calendarUid)) {
					replacedCalendarUid = cont.getReplacedUid(calendarUid);
					// Если uid календаря не пуст, то ставим его в качестве
					// вероятного.
					if (!TextUtils.isEmpty(replacedCalendarUid)) {
						calendarUid = replacedCalendarUid;
						shouldSave = true;
						e.setCalendar(calendarUid);
					}
				}

				// Every event that is not full-day is also flagged, so it is re-added to the
				// Container even when its calendar uid did not change.
				if (!e.isFullday()) {
					e.setFullday(false);
					shouldSave = true;
				}

				if (shouldSave) {
					container.addEntity(e);
				}
			}
		}
	}

	/**
	 * Метод, создающий пустые элементы в указанном периоде для периодических
	 * событий.
	 */
	@SuppressWarnings("incomplete-switch")
    public static void addEmptyItemsIfRequires(CrossResult cr,
										TimeLoaderHelper timeLoaderHelper,
                                        IContainer<AgendaItem> agendaItemMapByDate,
										Preview preview, Resources res) {
		int increase = 0;
		long futureLimit;
		long pastLimit;

		Calendar calendar = DateTimeUtil.getCalendar();
		Pair<Long, Long> limitations = timeLoaderHelper
				.getCurrentTimeLimitations();
		Pair<Long, Long> rigorousLimitations = timeLoaderHelper
				.getRigorousTimeLimitation();

		pastLimit = limitations.first;
		futureLimit = limitations.second;

		// Если в пределах периода события повторяются c фиксированной частотой,
		// то добавляем объекты для для элементов таймлайна в пределах
		// установленного периода.
		if (cr != null && cr.isSpecificCase()
				&& !Preview.DAY.equals(preview)) {
			List<Pair<Long, Recurrence.Freq>> repeats = cr.getRepeats();
			if (!CollectionUtils.isEmpty(repeats)) {

				long dayInMillis;
				long timeRepeatInMillis;
				Recurrence.Freq freq;
				for (Pair<Long, Recurrence.Freq> repeatPair : repeats) {
					freq = repeatPair.second;
					// MONTHLY steps through the loop below one day at a time (DAY_OF_MONTH + 1);
					// YEARLY steps one year at a time.
					switch (freq) {
					case MONTHLY: {
						// Шаг итератора - день месяца.
						increase = Calendar.DAY_OF_MONTH;
						break;
					}
					case YEARLY: {
						// Шаг итератора для перехода на следующий год.
						increase = Calendar.YEAR;
						break;
					}
					}

					timeRepeatInMillis = repeatPair.first;
					// Starting from each repeat's first time, days up to futureLimit inclusive get
					// an empty item unless the container already holds that day.
					while (timeRepeatInMillis <= futureLimit) {
						calendar.setTimeInMillis(timeRepeatInMillis);
						dayInMillis = DateTimeUtil
								.getDayInMillis(timeRepeatInMillis);

						// Некорректная дата - сообщаем об ошибке.
						if (dayInMillis <= 0) {
							String[] casedMonths = res
									.getStringArray(R.array.months_case);
							String errMessage = StringUtil
									.getFormattedString(
											"DayInMillis must be positive ! DayMillis : [%d], Day(DayMillis) : [%s], Millis : [%d], Day(Millis) : [%s], Future : [%d], FutureDay : [%s], Calendar : [%s]",
											dayInMillis,
											DateTimeUtil.getDay(dayInMillis,
													casedMonths),
											timeRepeatInMillis,
											DateTimeUtil.getDay(
													timeRepeatInMillis,
													casedMonths), futureLimit,
											DateTimeUtil.getDay(futureLimit,
													casedMonths), calendar);
							CalendarApplication.CrashReporter
									.throwRuntimeException(new IllegalStateException(
											errMessage));
						}

						if (!agendaItemMapByDate.containsTime(dayInMillis)) {
							AgendaItem item = createNewEmptyItem(dayInMillis);
							agendaItemMapByDate.putKeyValue(dayInMillis, item);
						}

						// Переходим к следующему повторению.
						calendar.set(increase, calendar.get(increase) + 1);

						timeRepeatInMillis = calendar.getTimeInMillis();
					}
				}
			}
		} else {
			// Проставляем пустые элементы на каждый день
			// в промежутке времени.
			if (rigorousLimitations != null) {
				// In AGENDA preview the start is moved forward to the rigorous lower limit when
				// that limit is later; DAY preview always starts at the current lower limit.
				if (pastLimit < rigorousLimitations.first
						&& Preview.AGENDA.equals(preview)) {
					pastLimit = rigorousLimitations.first;
				}
			}

			if (Preview.DAY.equals(preview)) {
				pastLimit = limitations.first;
			}

			processDaySinceTo(pastLimit, futureLimit, agendaItemMapByDate);
		}
	}

	private static void processDaySinceTo(long pastDayInMillis,
			long futureDayInMillis,
            IContainer<AgendaItem> adapterAgendaItemsByDate) {
		long dayInMillis;
		Calendar calendar;
		// The raw time is checked first, then its day start, so a day is added only when neither
		// key is present. A non-positive day stops the whole fill, not just one step.
		while (pastDayInMillis <= futureDayInMillis) {
			calendar = DateTimeUtil.getCalendar();
			calendar.setTimeInMillis(pastDayInMillis);
			if (!adapterAgendaItemsByDate.containsTime(pastDayInMillis)) {
				dayInMillis = DateTimeUtil.getDayInMillis(calendar
						.getTimeInMillis());
				// Некорректная дата - прекращаем обработку.
				if (dayInMillis <= 0) {
					return;
				}

				if (!adapterAgendaItemsByDate.containsTime(dayInMillis)) {
					AgendaItem item = createNewEmptyItem(dayInMillis);
					adapterAgendaItemsByDate.putKeyValue(dayInMillis, item);
				}
			}

			// Переходим на следующий день.
			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.get(Calendar.DAY_OF_MONTH) + 1);

			pastDayInMillis = calendar.getTimeInMillis();
		}
	}

	/**
	 * Определяет, можно ли удалить событие пользователем.
	 * 
	 * @throws IllegalStateException
	 */
	public static boolean canUserRemoveEntity(Event event)
			throws IllegalStateException {
		// Empty calendar uid, missing calendar and empty access are each reported through
		// CrashReporter before the access check.
		if (TextUtils.isEmpty(event.getCalendar())) {
			CalendarApplication.CrashReporter
					.throwRuntimeException(new IllegalStateException(
							"Calendar UID of the event cannot be empty!"));
		}

		// The shared Container is tried first; the database lookup also caches the calendar there
		// for the next call.
		ru.pelraro.calendar.entities.Calendar calendar = (ru.pelraro.calendar.entities.Calendar) Container
				.getsInstance().getEntity(event.getCalendar());
		if (calendar == null) {
			calendar = (ru.pelraro.calendar.entities.Calendar) getBaseEntityByUid(
					event.getCalendar(), Entities.CALENDAR, false);
		}

		if (calendar == null) {
			CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException(
					StringUtil.getFormattedString(
							"Choosen event must have a calendar! UID : [%s]",
							event.getCalendar())));
		}

		String access = calendar.getAccess();
		if (TextUtils.isEmpty(access)) {
			CalendarApplication.CrashReporter.throwRuntimeException(new IllegalStateException(
					"Access of the calendar cannot be empty!"));
		}
		Attendee.Access calendarAccess = Attendee.Access.fromString(access);

		boolean canDeleteEvent = false;
		// Full, free/busy and read-write access allow deletion. Any access value not listed here
		// also leaves the result false.
		switch (calendarAccess) {
		case FULL_ACCESS:
		case FREE_BUSY:
		case READ_WRITE: {
			canDeleteEvent = true;
			break;
		}
		case NO_ACCESS:
		case INVITE:
		case READ_ONLY: {
			canDeleteEvent = false;
			break;
		}
		}

		return canDeleteEvent;
	}

	/**
	 * fromServer is not read; every lookup goes to the local database.
	 */
	public static BaseEntity getBaseEntityByUid(String uid,
			Entities entityClassType, boolean fromServer) {
		BaseEntity entity = getBaseEntityFromDatabase(uid, entityClassType);
		return entity;
	}

	public static boolean isEntityExist(String uid,
			Entities entityClassType) {
		return getBaseEntityByUid(uid, entityClassType, false) != null;
	}

	public static BaseEntity getBaseEntityFromDatabase(String uid,
			Entities entityType) {

		String packageStr = null;
		switch (entityType) {
		case TODO: {
			packageStr = "todo";
			break;
		}
		case EVENT: {
			packageStr = "events";
			break;
		}
		case CALENDAR: {
			packageStr = "calendars";
			break;
		}

		}

		CalendarDatabase database = CalendarApplication.openDatabase();
		// The uid is placed inside a quoted SQL literal, so its single quotes are doubled first.
		Cursor c = database.query(StringUtil.getFormattedString(
				"SELECT * FROM %s WHERE uid = '%s'", packageStr,
				escapeQuotes(uid)));

		BaseEntity entity = null;
		try {
			if (c.moveToFirst()) {
				entity = loadEntityByType(entityType, c);
			} else {
				// When no row matches, the uid may have been replaced; the replacement uid from
				// UidContainer is queried once more.
				UidContainer container = UidContainer.getInstance(database);
				uid = container.getReplacedUid(uid);
				if (!TextUtils.isEmpty(uid)) {
					// The first cursor is closed before c is reassigned; the finally block then
					// closes the second one.
					c.close();
					c = database.query(StringUtil.getFormattedString(
							"SELECT * FROM %s WHERE uid = '%s'",
							packageStr, escapeQuotes(uid)));
					if (c.moveToFirst()) {
						entity = loadEntityByType(entityType, c);
					}
				}
			}
		} finally {
			c.close();
		}

		if (entity != null) {
			Container.getsInstance().addEntity(entity);
		}
		return entity;
	}

	// Экранирует одинарные кавычки для подстановки значения в SQL-литерал.
	private static String escapeQuotes(String value) {
		// Doubles each single quote, so a'b becomes a''b; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Each entity class is built from the current cursor row; types without a case return null.
	 */
	private static BaseEntity loadEntityByType(Entities entityType, Cursor c) {
		BaseEntity entity = null;
		switch (entityType) {
		case EVENT: {
			entity = new Event(c);
			break;
		}
		case CALENDAR: {
			entity = new ru.pelraro.calendar.entities.Calendar(c);
			break;
		}
		case TODO: {
			entity = new Todo(c);
			break;
		}
		}
		return entity;
	}

	public static Attendee getAttendeeFromListByEmail(String email,
			List<Attendee> attendees) {

		// An empty email is reported through CrashReporter before the search; the first attendee
		// whose email matches exactly is returned, otherwise null.
		if (TextUtils.isEmpty(email)) {
			CalendarApplication.CrashReporter.throwRuntimeException(new IllegalArgumentException(
					"Email cannot be empty!"));
		}

		if (!CollectionUtils.isEmpty(attendees)) {
			for (Attendee a : attendees) {
				if (email.equals(a.getEmail())) {
					return a;
				}
			}
		}

		return null;
	}

	/**
	 * Удаляет из списка удаленные события-исключения (с recurrence id) и
	 * оставляет по одной сущности на каждый uid.
	 */
	public static <T extends BaseEntity> List<T> validateListEntity(List<T> list) {
		// A null or empty list is returned as is, with no copy.
		if (CollectionUtils.isEmpty(list)) {
			return list;
		}

		// Deleted exceptions are removed from the caller's list itself, not from a copy.
		for (Iterator<T> it = list.iterator(); it.hasNext();) {
			T event = it.next();
			if (!TextUtils.isEmpty(event.getRecurrenceId())
					&& event.isDeleted()) {
				it.remove();
			}
		}

		Map<String, T> map = null;
		map = new HashMap<String, T>();
		for (T event : list) {
			// Later entries overwrite earlier ones, so for a repeated uid the last one in the list
			// is kept.
			map.put(event.getUid(), event);
		}

		Collection<T> values = map.values();
		List<T> tempEvents = null;
		// The new list follows HashMap iteration order, not the input order.
		tempEvents = new ArrayList<T>(values);

		return tempEvents;
	}

	/**
	 * Разбирает строку времени, конвертируя её в пару, состоящую из
	 * целочисленных часов и минут.
	 */
	public static Pair<Integer, Integer> parseTimeString(String time) {
		Pair<Integer, Integer> timePair = null;
		if (!TextUtils.isEmpty(time)) {
			try {
				// "9:05" gives (9, 5). Text without a colon gives null, and "12:30:00" gives null
				// because "30:00" fails to parse; the exception is only printed.
				int indexOf = time.indexOf(":");
				if (indexOf != -1) {

					String hour = time.substring(0, indexOf);
					String min = time.substring(indexOf + 1);

					Integer hourInt = Integer.parseInt(hour);
					Integer minInt = Integer.parseInt(min);

					timePair = new Pair<Integer, Integer>(hourInt, minInt);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return timePair;
	}

	/**
	 * Вычисляет и проставляет длительность события в минутах.
	 */
	public static void processDuration(Event event) {
		int duration = 0;
		// Full-day events count whole days: two days apart gives 2 * 1440 = 2880 minutes.
		if (event.isFullday()) {
			// 24 * 60
			duration = 1440
					* (DateTimeUtil.getDiffDays(event.getDateStartLong(),
							event.getDateEndLong()));
		} else {
			// Timed events use the millisecond difference cut down to whole minutes, so 10:00 to
			// 11:30 gives 90.
			duration = (int) ((event.getDateEndLong() - event
					.getDateStartLong()) / 60000L);
		}

		event.setDuration(duration);
	}

	public static long getEndDayInMillis(long dayInMillis, int duration) {
		Calendar calendar = DateTimeUtil.getCalendar();
		calendar.setTimeInMillis(dayInMillis);

		// Whole days only: 2000 minutes gives 1 day and 1439 gives 0, and the result is normalised
		// to its day start by getDayInMillis.
		int countDays = duration / 1440;

		calendar.set(5, calendar.get(5) + countDays);
		long newDayInMillis = DateTimeUtil.getDayInMillis(calendar
				.getTimeInMillis());

		return newDayInMillis;
	}
}
