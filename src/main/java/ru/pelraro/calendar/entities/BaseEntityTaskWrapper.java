/*
 * Pairs one BaseEntity with one Task, both fixed in the constructor and only read afterwards
 * through getters.
 */
package ru.pelraro.calendar.entities;

import ru.pelraro.calendar.enums.Task;

public class BaseEntityTaskWrapper {

	private BaseEntity mEntity;
	private Task mTask;

	public BaseEntityTaskWrapper(final BaseEntity entity,
			final Task task) 
	{
		mEntity = entity;
		mTask = task;
	}

	public BaseEntity getEntity() {
		return mEntity;
	}

	public Task getTask() {
		return mTask;
	}
}
