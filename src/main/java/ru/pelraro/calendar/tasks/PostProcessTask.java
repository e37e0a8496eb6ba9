/*
 * Hook that tasks such as AsyncTodoTask implement for follow-up work after run.
 */
package ru.pelraro.calendar.tasks;

public interface PostProcessTask {
	public void postExecute();
}
