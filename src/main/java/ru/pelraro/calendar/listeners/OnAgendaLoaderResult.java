/*
 * Receives results keyed by a Long, then by EntityType, each holding a list.
 */
package ru.pelraro.calendar.listeners;

import java.util.List;
import java.util.Map;

import ru.pelraro.calendar.enums.EntityType;

public interface OnAgendaLoaderResult {
	void onSuccess(Map<Long, Map<EntityType, List<?>>> result);
}
