package ru.pelraro.calendar.listeners;

import ru.pelraro.calendar.entities.Todo;

public interface OnTodoClickListener {
    public void onTodoTextClick(String uid);
    public void onTodoDone(Todo todo);
}
