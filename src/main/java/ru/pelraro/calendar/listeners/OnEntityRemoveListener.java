package ru.pelraro.calendar.listeners;

public interface OnEntityRemoveListener {
    public void onEventRemove(String uid);
    public void onTodoRemove(String uid);

}
