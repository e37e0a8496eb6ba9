package ru.pelraro.calendar.entities;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.comparator.EntityCreatedComparator;
import ru.pelraro.calendar.comparator.EventComparator;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.RecurrenceHelper;

/**
 * Each instance of this class represents single 'agenda' day.
 * 
 */

public class AgendaItem extends AbstractPreviewItem implements Cloneable {

	/**
	 * Synchronization mechanism for day. Guards the processed todo and
	 * full-day event lists.
	 */
	private final Object SYNC_PROCESS = new Object();

	/**
	 * Listener to sign about sorted day.
	 */
	private SortListener mSortListener = null;

	/**
	 * List of events for current day.<br>
	 * 
	 * List is used in animation and when user tapes on the 'agenda' item.
	 */
	private final List<Event> mEventList = new LinkedList<>();
	/**
	 * List of full day events for current day.<br>
	 * 
	 * List is used in animation and when user tapes on the 'agenda' item.
	 */
	private final List<Event> mFulldayEventList = new LinkedList<>();
	/**
	 * List of todos for current day.<br>
	 * 
	 * List is used in animation and when user tapes on the 'agenda' item.
	 */
	private final List<Todo> mTodoList = new LinkedList<>();

	/**
	 * List of past-due todos for current day.<br>
	 * 
	 * List is used in animation and when user tapes on the 'agenda' item.
	 */
	private final List<Todo> mExpiredTodoList = new LinkedList<>();

	/**
	 * List of sorted events for current day.<br>
	 * Key is an hour, value is list of events.<br>
	 * Used only for 'day' preview.<br>
	 * 
	 * See {@link Event#getTimePair()}.
	 * 
	 * See {@link EntityUtil#getSortedDayEvents(AgendaItem, List)}.
	 * 
	 */
	private final SortedMap<Integer, List<Event>> sortedByTimeEvents = new ConcurrentSkipListMap<>();

	/**
	 * Map of todos for current day.<br>
	 * Key is an uid to distinct each entity.<br>
	 * 
	 * It is represented as map to realize future entity updates. Entities are
	 * stored in a {@link ConcurrentSkipListMap} to support multithreading
	 * access and processing.<br>
	 * 
	 */
	private final Map<String, Todo> mTodoMap = new ConcurrentSkipListMap<>();
	/**
	 * Map of same-type events for current day.<br>
	 * Key is an uid to distinct each entity.<br>
	 * 
	 * It is represented as map to realize future entity changes. Entities are
	 * stored in a {@link ConcurrentSkipListMap} to support multithreading
	 * access and processing.<br>
	 * 
	 */
	private final Map<String, Event> mEventsMap = new ConcurrentSkipListMap<>();
	/**
	 * Map of full-day events for current day.<br>
	 * Key is an uid to distinct each entity.<br>
	 * 
	 * It is represented as map to realize future entity changes. Entities are
	 * stored in a {@link ConcurrentSkipListMap} to support multithreading
	 * access and processing.<br>
	 * 
	 */
	private final Map<String, Event> mEventsFulldayMap = new ConcurrentSkipListMap<>();

	/**
	 * Map of past-due todos for current day.<br>
	 * Key is an uid to distinct each entity.<br>
	 *
	 * It is represented as map to realize future entity updates. Entities are
	 * stored in a {@link ConcurrentSkipListMap} to support multithreading
	 * access and processing.<br>
	 *
	 */
	private final Map<String, Todo> mExpiredMap = new ConcurrentSkipListMap<>();

	/**
	 * Processed full-day events for current day.<br>
	 * Use only in 'day' preview for animations.
	 */
	private List<Event> mProcessedFulldayEvents = new LinkedList<>();
	/**
	 * Processed todos for current day.<br>
	 * Use only in 'day' preview for animations.<br>
	 * Field is populated in {@link #sortForDay()} with todos from {@link #mTodoMap}.
	 */
	private List<Todo> mProcessedTodos = new LinkedList<>();

	/**
	 * Buffer for full-day events. Use only in 'day' preview.<br>
	 * See {@link #sortForDay()}.<br>
	 */
	private List<Event> mProcessedFulldayBuffer = new LinkedList<>();
	/**
	 * Buffer for todos. Use only in 'day' preview.<br>
	 * See {@link #sortForDay()}.<br>
	 */
	private List<Todo> mProcessedTodoBuffer = new LinkedList<>();

	/**
	 * @return Unmodifiable map of todos by uid or empty map if no todos found.<br>
	 *
	 * Returned map must be considered as immutable. Immutability cannot
	 * be guaranteed due to JDK restrictions.
	 *
	 */
	public Map<String, Todo> getUnmodifiableTodoMap() {
		// The view is live: later puts and removals on the backing map show through it, and the
		// entities inside stay mutable.
		return Collections.unmodifiableMap(mTodoMap);
	}

	/**
	 * @return Unmodifiable map of events by uid or empty map if no events found.<br>
	 *
	 * Returned map must be considered as immutable. Immutability cannot
	 * be guaranteed due to JDK restrictions.
	 *
	 */
	public Map<String, Event> getUnmodifiableEventsMap() {
		return Collections.unmodifiableMap(mEventsMap);
	}

	/**
	 * @return Unmodifiable map of full-day events by uid or empty map if no events found.<br>
	 *
	 * Returned map must be considered as immutable. Immutability cannot
	 * be guaranteed due to JDK restrictions.
	 *
	 */
	public Map<String, Event> getUnmodifiableEventsFulldayMap() {
		return Collections.unmodifiableMap(mEventsFulldayMap);
	}

	/**
	 * @return Unmodifiable map of past-due todos by uid or empty map if no todos found.<br>
	 *
	 * Returned map must be considered as immutable. Immutability cannot
	 * be guaranteed due to JDK restrictions.
	 *
	 */
	public Map<String, Todo> getUnmodifiablExpiredMap() {
		return Collections.unmodifiableMap(mExpiredMap);
	}

	/**
	 * @return {@code true} if there are no todos/events for current day
	 *         otherwise {@code false}.
	 */
	public boolean isEmpty() {
		// Any type other than 0 or 1 always reports non-empty.
		boolean result = false;

		// Check types: 0 - agenda day, 1 - business day.
		switch (getType()) {
		case 0:
			if (CollectionUtils.isEmpty(mEventsMap) && CollectionUtils.isEmpty(mEventsFulldayMap)
					&& CollectionUtils.isEmpty(mTodoMap)) {
				result = true;
			}
			break;
		case 1:
			if (CollectionUtils.isEmpty(mExpiredMap)) {
				result = true;
			}
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * @return Number of fullday events for current day(which were processed
	 *         before).
	 */
	public int getFullDayEventCount() {
		// Counts the list swapped in by the last sortForDay. It stays 0 until a 'day' sort has
		// run, and agenda sorting never changes it.
		synchronized (SYNC_PROCESS) {
			return mProcessedFulldayEvents.size();
		}
	}

	/**
	 * @return Number of todos for current day(which were processed before).
	 */
	public int getTodoEventCount() {
		synchronized (SYNC_PROCESS) {
			return mProcessedTodos.size();
		}
	}

	public List<Todo> getProcessedTodos() {
		synchronized (SYNC_PROCESS) {
			// The lock covers only the read of the reference. After the next sort this list
			// becomes the buffer, and the sort after that clears and refills it.
			return mProcessedTodos;
		}
	}

	public List<Event> getProcessedFulldayEvents() {
		synchronized (SYNC_PROCESS) {
			return mProcessedFulldayEvents;
		}
	}

	/**
	 * @return List of todos for 'agenda' preview(sorted); empty list if there are
	 *         no todos in day.
	 */
	public List<Todo> getTodoList() {
		// Filled only by sortForAgenda. It is returned live and is cleared and rebuilt on each
		// agenda sort.
		return mTodoList;
	}

	/**
	 * @return List of events for current day; empty list if there are no
	 *         events in day.
	 */
	public List<Event> getEventList() {
		// An agenda sort fills this ordered by EventComparator, then appends qualifying full-day
		// events. A day sort fills it unordered from mEventsMap.
		return mEventList;
	}

	public List<Event> getFulldayEventList() { return mFulldayEventList; }

	public List<Todo> getExpiredTodoList() { return mExpiredTodoList; }

	/**
	 * @return Lists of zero-events for 'day' preview, ordered by hour;
	 *         empty collection if there are no events in day.
	 */
	public Collection<List<Event>> getSortedByTimeEvents() {
		// Lists come in ascending hour order because the backing skip-list map is sorted. Only
		// sortForDay fills it.
		return sortedByTimeEvents.values();
	}

	/**
	 * Put specified map of todos into daily map. Specified map is added to
	 * daily map without data modification.<br>
	 * Remove is produced by entity <code>uid</code> only. All information about
	 * previous same entity in daily map is full wiped out.
	 * 
	 * @param todoMap
	 *            todos to put into {@link #mTodoMap}.
	 */
	public void putTodoMap(final Map<String, Todo> todoMap) {
		// Null or empty input is ignored and leaves the processed flag as it was. Entries whose
		// uid already exists are replaced whole.
		if (!CollectionUtils.isEmpty(todoMap)) {
			setProcessed(false);
			mTodoMap.putAll(todoMap);
		}
	}

	/**
	 * @return daily map of todos.<br>
	 *         Key is an uid, which uniquely defines each entity.<br>
	 */
	public Map<String, Todo> getTodoMap() {
		return mTodoMap;
	}

	/**
	 * Put specified map of todos into daily map of past-due todos. Specified
	 * map is added to daily map without data modification.<br>
	 * Remove is produced by entity <code>uid</code> only. All information about
	 * previous same entity in daily map is full wiped out.
	 *
	 * @param todoMap
	 *            todos to put into {@link #mExpiredMap}.
	 */
	public void putExpiredTodoMap(final Map<String, Todo> todoMap) {
		if (!CollectionUtils.isEmpty(todoMap)) {
			setProcessed(false);
			mExpiredMap.putAll(todoMap);
		}
	}

	/**
	 * @return daily map of past-due todos.<br>
	 *         Key is an uid, which uniquely defines each entity.<br>
	 */
	public Map<String, Todo> getExpiredMap() {
		return mExpiredMap;
	}

	/**
	 * Put specified map of events into daily map. Specified map is added to
	 * daily map without data modification.<br>
	 * Remove is produced by entity <code>uid</code> only. All information about
	 * previous same entity in daily map is full wiped out.
	 * 
	 * @param eventsMap
	 *            events to put into {@link #mEventsMap}.
	 */
	public void putEventsMap(final Map<String, Event> eventsMap) {
		if (!CollectionUtils.isEmpty(eventsMap)) {
			setProcessed(false);
			mEventsMap.putAll(eventsMap);
		}
	}

	/**
	 * @return uid-events map for daily map.<br>
	 *         Key is an uid, which uniquely defines each entity.<br>
	 */
	public Map<String, Event> getEventsMap() {
		return mEventsMap;
	}

	/**
	 * Put specified map of events into daily fullday event map. Specified map
	 * is added to daily map without data modification.<br>
	 * Remove is produced by entity <code>uid</code> only. All information about
	 * previous same entity in daily map is full wiped out.
	 * 
	 * @param eventsMap
	 *            events to put into {@link #mEventsFulldayMap}.
	 */
	public void putFulldayEventsMap(final Map<String, Event> eventsMap) {
		if (!CollectionUtils.isEmpty(eventsMap)) {
			setProcessed(false);
			mEventsFulldayMap.putAll(eventsMap);
		}
	}

	/**
	 * @return uid-events map for daily fullday map.<br>
	 *         Key is an uid, which uniquely defines each entity.<br>
	 */
	public Map<String, Event> getEventsFulldayMap() {
		return mEventsFulldayMap;
	}

	/**
	 * Put specified event into daily map of events. Specified event is added to
	 * daily map of events without data modification.<br>
	 * Remove is produced by entity <code>uid</code> only. All information about
	 * previous same entity in daily map is full wiped out.
	 * 
	 * @param event
	 *            event to put into {@link #mEventsMap}.
	 */
	public void putEvent(final Event event) {
		if (event != null) {
			// A new uid is always stored and clears the processed flag.
			if (!mEventsMap.containsKey(event.getUid())) {
				setProcessed(false);
				mEventsMap.put(event.getUid(), event);
				return;
			}
			// An existing uid is replaced only when equals reports a change. Re-putting an equal
			// event keeps the day marked processed.
			if (!event.equals(mEventsMap.get(event.getUid()))) {
				setProcessed(false);
				mEventsMap.put(event.getUid(), event);
			}
		}
	}

	/**
	 * Put specified event into daily map of fullday events. Specified event is
	 * added to daily map of events without data modification.<br>
	 * Remove is produced by entity <code>uid</code> only. All information about
	 * previous same entity in daily map is full wiped out.
	 * 
	 * @param event
	 *            event to put into {@link #mEventsFulldayMap}.
	 */
	public void putFulldayEvent(final Event event) {
		if (event != null) {
			// Same rules as putEvent, applied to the full-day map.
			if (!mEventsFulldayMap.containsKey(event.getUid())) {
				setProcessed(false);
				mEventsFulldayMap.put(event.getUid(), event);
				return;
			}
			if (!event.equals(mEventsFulldayMap.get(event.getUid()))) {
				setProcessed(false);
				mEventsFulldayMap.put(event.getUid(), event);
			}
		}
	}

	/**
	 * Prepare current 'day' to show in preview with specified 'view/show'
	 * format.<br>
	 * Upon the method call, corresponding sorted structures are populated
	 * with day(from {@link #mEventsFulldayMap}, {@link #mEventsMap},
	 * {@link #mTodoMap}, {@link #mExpiredMap}) items.<br>
	 * Previously filled structures will be overwritten.
	 * 
	 * @param preview
	 *            Format ot view/show current day.
	 * @throws IllegalArgumentException
	 *             If preview is neither {@link Preview#AGENDA} nor {@link Preview#DAY}.
	 */
	public void sortByPreview(final Preview preview) {
		// Validate preview
		if (preview == null || !(Preview.AGENDA.equals(preview) || Preview.DAY.equals(preview))) {
			// Null is rejected as well as any value other than AGENDA or DAY.
			throw new IllegalArgumentException("Invalid preview! Preview must be 'Agenda' or 'Day'");
		}

		if (Preview.AGENDA.equals(preview)) {
			sortForAgenda();
		} else {
			sortForDay();
		}
		// Reached only if sorting returned normally; an exception leaves the flag unchanged.
		setProcessed(true);
	}

	/**
	 * Sort {@link AgendaItem} for 'agenda' preview.
	 * Populates {@link #mEventList}, {@link #mTodoList},
	 * {@link #mExpiredTodoList} and {@link #mFulldayEventList}.
	 */
	private void sortForAgenda() {
		// Sort events
		mEventList.clear();
		if (!org.springframework.util.CollectionUtils.isEmpty(mEventsMap)) {
			// mEventList is rebuilt from scratch on every call.
			mEventList.addAll(CalendarUtil.sortByComparator(mEventsMap, new EventComparator()));
		}

		mFulldayEventList.clear();
		if (!org.springframework.util.CollectionUtils.isEmpty(mEventsFulldayMap))
		{
			// Full-day events are ordered by creation.
			mFulldayEventList.addAll(CalendarUtil.sortByComparator(mEventsFulldayMap, new EntityCreatedComparator()));
		}

		if (!mEventsFulldayMap.isEmpty()) {
			// A full-day event moves to the timed list when it starts on this day with a positive
			// first time-pair value, or when it ends less than 24 hours after this day's start.
			// Moved events are appended after the sorted timed events.
			for (final Event fullday : mEventsFulldayMap.values()) {
				//Get fullday event with uppoint on zero-event
				if ((fullday.getDayInMillis() == this.time
						&& ((Integer) fullday.getTimePair().first > 0)) || isFulldayEndEvent(fullday)) {
					mEventList.add(fullday);
					// Removal matches by equals and drops the first equal element.
					mFulldayEventList.remove(fullday);
				}
			}
		}

		//past-due todos
		mExpiredTodoList.clear();
		if (!org.springframework.util.CollectionUtils.isEmpty(mExpiredMap))
		{
			mExpiredTodoList.addAll(CalendarUtil.sortByComparator(mExpiredMap, new EntityCreatedComparator()));
		}

		// Sort todos
		mTodoList.clear();
		if (!org.springframework.util.CollectionUtils.isEmpty(mTodoMap)) {
			mTodoList.addAll(CalendarUtil.sortByComparator(mTodoMap, new EntityCreatedComparator()));
		}
	}

	/**
	 * Sort {@link AgendaItem} for 'day' preview.
	 */
	private void sortForDay() {
		// Sort events.
		mEventList.clear();
		// Both structures are rebuilt, so hour slots from an earlier sort cannot survive.
		sortedByTimeEvents.clear();
		// Clean buffers.
		mProcessedTodoBuffer.clear();
		if (!org.springframework.util.CollectionUtils.isEmpty(mTodoMap)) {
			// Buffers are filled outside SYNC_PROCESS, so readers of the processed lists are not
			// blocked while copying.
			mProcessedTodoBuffer.addAll(mTodoMap.values());
		}
		mProcessedFulldayBuffer.clear();
		if (!org.springframework.util.CollectionUtils.isEmpty(mEventsFulldayMap)) {
			mProcessedFulldayBuffer.addAll(mEventsFulldayMap.values());
		}

		// Fill events part.
		if (!org.springframework.util.CollectionUtils.isEmpty(mEventsMap)) {
			mEventList.addAll(mEventsMap.values());
		}
		if (!mEventList.isEmpty()) {
			// Hour buckets are built by EntityUtil from the unordered event list.
			sortedByTimeEvents.putAll(EntityUtil.getSortedDayEvents(this, mEventList));
		}

		// Swap processed/buffer lists.
		synchronized (SYNC_PROCESS) {

			// Swapping references instead of copying means a reader under the lock sees either the
			// whole old list or the whole new one. The old lists become the buffers for the next
			// sort.
			List<Todo> tmpTodoList = mProcessedTodoBuffer;
			mProcessedTodoBuffer = mProcessedTodos;
			mProcessedTodos = tmpTodoList;

			List<Event> tmpEventList = mProcessedFulldayBuffer;
			mProcessedFulldayBuffer = mProcessedFulldayEvents;
			mProcessedFulldayEvents = tmpEventList;

			// The listener runs on the sorting thread while SYNC_PROCESS is held. Because the lock
			// is reentrant, it may call this item's synchronized getters.
			if (mSortListener != null) {
				mSortListener.onSorted();
			}
		}
	}

	/**
	 * Check if specified event is fullday-end event for WeekDayItem.
	 * 
	 * @return {@code true} if specified event is fullday-end event for
	 *         WeekDayItem; {@code false} otherwise.
	 */
	public boolean isFulldayEndEvent(final Event event) {
		// 86400000 ms - one day
		return event.isEventTakesMore24Hours() && (event.getDateEndLong() - time) < 86400000L;
	}

	/**
	 * Remove specified entity UID from map without checking if entity is deleted or not.
	 * @param entityType
	 * @param uid
	 */
	public final void removeChangedEntityFromWrongPlace(final EntityType entityType, final String uid) {
		if(entityType == EntityType.TODO) {
			removeUidFromMap(mExpiredMap, uid);
			removeUidFromMap(mTodoMap, uid);
		}
		else if(entityType == EntityType.EVENT) {
			removeUidFromMap(mEventsMap, uid);
			removeUidFromMap(mEventsFulldayMap, uid);
		}
	}

	/**
	 * Validate items in current {@link AgendaItem#getUnmodifiableEventsFulldayMap()},
	 * {@link AgendaItem#getUnmodifiableEventsMap()} and
	 * {@link AgendaItem#getUnmodifiableTodoMap()}(for agenda type, 0)
	 * and {@link AgendaItem#getUnmodifiablExpiredMap()}(for business type, 1).
	 * In case when item becomes deleted/completed, it won't be displayed.
     * In case when event becomes fullday or not fullday,
	 * it won't be displayed in zero-event's list and full-day event's list.
	 * Data is revalidated against the database.
	 *
	 * @param database The source to validate data.
	 * @param ignoreDeletingCompletedTodo Flag passed to map validation.
	 */
	public final void validateData(final CalendarDatabase database,
								  final boolean ignoreDeletingCompletedTodo) {
		// Type 0 revalidates the three agenda maps and type 1 only the past-due map. Other types
		// are left untouched.
		switch (type) {
			case 0:
				validateMap(mEventsFulldayMap, database, EntityType.EVENT_FULLDAY, time, type, ignoreDeletingCompletedTodo);
				// Recurrence checks run on each event map after that map has been revalidated.
				RecurrenceHelper.validateAgendaUidsByStartRecurrence(mEventsFulldayMap);
				validateMap(mEventsMap, database, EntityType.EVENT, time, type, ignoreDeletingCompletedTodo);
				RecurrenceHelper.validateAgendaUidsByStartRecurrence(mEventsMap);
				validateMap(mTodoMap, database, EntityType.TODO, time, type, !ignoreDeletingCompletedTodo);
				break;
			case 1:
				validateMap(mExpiredMap, database, EntityType.TODO, time, type, ignoreDeletingCompletedTodo);
				break;

			default:
				break;
		}
	}

	/**
	 * Remove specified uid from map without keeping deleted entities.
	 * @param map
	 * @param uid
	 * @param <T>
	 */
	private <T extends BaseEntity> void removeUidFromMap(final Map<String, T> map, final String uid) {

		// The processed flag is cleared only when an entry was actually removed.
		if(!CollectionUtils.isEmpty(map) && map.containsKey(uid)) {
			map.remove(uid);
			setProcessed(false);
		}

	}

	private <T extends BaseEntity> void validateMap(final Map<String, T> intermediateMap,
												   final CalendarDatabase database, final EntityType type,
												   final long itemDayInMillis, final int itemType,
												   final boolean isStoredData) {
		if (!org.springframework.util.CollectionUtils.isEmpty(intermediateMap)) {
			final UidContainer uidContainer = UidContainer.getInstance(database);
			final Container container = Container.getsInstance();
			final Iterator<Map.Entry<String, T>> iterator = intermediateMap.entrySet().iterator();
			while (iterator.hasNext()) {
				boolean isCorrect = false;
				Map.Entry<String, T> mapEntry = iterator.next();
				String uid = mapEntry.getKey();
				BaseEntity entity = mapEntry.getValue();

				// A replacement counts only when it is non-empty and Container already holds that
				// entity.
				final String replacedEntityUid = uidContainer.getReplacedUid(uid);
				final boolean isNewUid = !TextUtils.isEmpty(replacedEntityUid) &&
						container.existEntity(replacedEntityUid);

				if (EntityType.TODO.equals(type)) {
					if (entity instanceof Todo) {
						Todo todo = (Todo) entity;
						// Only numeric uids are remapped: the reloaded entity goes under the new
						// uid and the old entry leaves through the iterator. The skip-list
						// iterator is weakly consistent, so this put raises no
						// ConcurrentModificationException, and the new key may or may not be
						// visited later.
						if (isNewUid && Validator.isNumber(uid)) {
							//We need to find out if this todo has already replaced
							uid = replacedEntityUid;
							todo = database.getTodoByUid(replacedEntityUid);
							intermediateMap.put(uid, (T)todo);
							//remove old unique id
							iterator.remove();
						}
						final boolean isExist = EntityUtil.isTodoHasWrongDateOrNotExist(uid, itemDayInMillis, itemType, true);
						if (isExist) {
							//Remove this todo from map
							intermediateMap.remove(uid);
							continue;
						}
						if (Status.COMPLETED.getStatus().equals(todo.getStatus())) {
							intermediateMap.remove(uid);
							continue;
						}
						isCorrect = true;
					}
				} else {
					Event event = null;
					if (isNewUid && Validator.isNumber(uid)) {
						//We need to process replaced event not old one
						uid = replacedEntityUid;
						event = database.getEventByUid(replacedEntityUid);
						intermediateMap.put(uid, (T)event);
						//remove old unique id
						iterator.remove();
					} else {
						event = database.getEventByUid(uid);
					}
					// When the database has no such event, isCorrect stays false and the entry is
					// removed below.
					if (event != null) {
						final long dayInMillis = event.getBlockDayInMillis();
						final boolean isEventFullDay = event.isFullday();
						//if is recurrent event or takes-more 24 hours, just show it in agenda items
						final boolean someNonDayEvent = event.isEventTakesMore24Hours() || event.getRecurrence() != null;
						isCorrect = true;
						// Only single-day, non-recurring full-day events are checked against the
						// day. Recurring or multi-day ones are always kept.
						if (isEventFullDay && !someNonDayEvent) {
							isCorrect = EntityUtil.isEventInRightDay(event, itemDayInMillis, dayInMillis);
						}

						// The stored value is compared with the database copy to detect a switch
						// between timed and full-day.
						final Event currentEvent = (Event) entity;
						//Check if event has been changed: if it was zero event then now it is full day event and vice versa
						if ((currentEvent.isFullday() && !event.isFullday()) ||
								(!currentEvent.isFullday() && event.isFullday())) {
							// Removed by key. isCorrect is already true, so the iterator does not
							// remove the entry a second time.
							intermediateMap.remove(uid);
						}
					}
				}

				if (!isCorrect) {
					intermediateMap.remove(uid);
				}
			}
		}
	}

	/**
	 * Merge current instance with specified object.<br>
	 * Specified {@link AgendaItem} item stores "dirty" entities, which are need
	 * to be checked.<br>
	 * Deleted entities of specified item are removed from current one.
	 *
	 * @param item
	 *            different instance of {@link AgendaItem}, which will be merged
	 *            with current one.
	 */
	public void merge(final AgendaItem item) {
		// Time and type are overwritten from the incoming item.
		setTime(item.getTime());
		setType(item.getType());

		// Incoming entries win by uid, and an incoming deleted entity removes that uid instead.
		mergeEventMap(getEventsMap(), item.getEventsMap());
		mergeEventMap(getEventsFulldayMap(), item.getEventsFulldayMap());

		mergeTodoMap(getTodoMap(), item.getTodoMap());
		mergeTodoMap(getExpiredMap(), item.getExpiredMap());

		// excluding full day events when second list define dynamic part
		exclude(getEventsMap(), item.getEventsFulldayMap());
		// Applied in both directions, so a uid present in one incoming map is dropped from the
		// opposite local map.
		exclude(getEventsFulldayMap(), item.getEventsMap());
	}

	public void mergeEventMap(final Map<String, Event> left, final Map<String, Event> right) {
		for (final String key : right.keySet()) {
			Event dst = right.get(key);
			// A deleted incoming entry removes the uid even when the local map holds a live copy.
			if (!dst.isDeleted()) {
				left.put(key, dst);
			} else {
				// collision between day part and deleted event - exclude deleted item
				left.remove(key);
			}
		}
	}

	public void mergeTodoMap(final Map<String, Todo> left, final Map<String, Todo> right) {
		for (final String key : right.keySet()) {
			Todo dst = right.get(key);
			if (!dst.isDeleted()) {
				left.put(key, dst);
			} else {
				// collision between day part and deleted todo - exclude deleted item
				left.remove(key);
			}
		}
	}


	/**
	 * Removes every key of dst from src and leaves dst unchanged. Keys absent from src are
	 * ignored.
	 */
	public void exclude(final Map<String, Event> src, final Map<String, Event> dst) {
		for (final String key : dst.keySet()) {
			src.remove(key);
		}
	}


	/**
	 * Set sort listener, which will be notified about successful day sorting.
	 * 
	 * @param sortListener
	 *            listener to set.
	 */
	public void setSortListener(SortListener sortListener) {
		// Null stops notifications. Only sortForDay calls the listener; agenda sorting does not.
		this.mSortListener = sortListener;
	}

	/**
	 * {@link AgendaItem} sort listener.
	 * 
	 */
	public interface SortListener {

		/**
		 * Method calls upon each day successful sorting.
		 */
		void onSorted();
	}
}
