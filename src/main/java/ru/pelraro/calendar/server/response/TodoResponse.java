package ru.pelraro.calendar.server.response;

import java.util.List;

import ru.pelraro.calendar.entities.Todo;

/**
 * Todos under "data" (GET todo).
 */
public class TodoResponse extends AbstractResponse {

    private List<Todo> data;

    public List<Todo> getData() {
        return data;
    }

    public void setData(List<Todo> data) {
        this.data = data;
    }
}
