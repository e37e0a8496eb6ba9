/*
 * Turns a calendar entity into a JSON string with the shared Gson instance in JsonUtil.
 * toJsonString picks a cast from the Entities value (NOTIFICATION is read as an Invitation) and
 * hands the result to the generic convert helper. A null selector, or a value with no case,
 * returns null.
 */
package ru.pelraro.calendar.utils.entity;

import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Device;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.utils.JsonUtil;

public class EntityConverter {
	@SuppressWarnings("incomplete-switch")
	public static String toJsonString(Entities whichEntity,
			BaseEntity anyEntity) throws IllegalArgumentException {
		String jsonString = null;
		if (whichEntity != null) {
			switch (whichEntity) {
			case CALENDAR:
				// Each cast throws ClassCastException when anyEntity's class does not match the
				// selector, so callers must pass a matching pair.
				jsonString = convert((Calendar) anyEntity);
				break;
			case USER:
				jsonString = convert((User) anyEntity);
				break;
			case DEVICE:
				jsonString = convert((Device) anyEntity);
				break;
			case NOTIFICATION:
				jsonString = convert((Invitation) anyEntity);
				break;
			case EVENT:
				jsonString = convert((Event) anyEntity);
				break;
			case TODO:
				jsonString = convert((Todo) anyEntity);
				break;
			}
		}

		return jsonString;
	}

	private static <T extends BaseEntity> String convert(T t) {
		return JsonUtil.GSON.toJson(t);
	}
}
