package ru.pelraro.calendar.server.response;

import ru.pelraro.calendar.entities.Todo;

public class PostTodoResponse extends AbstractResponse {

    private Todo data;

    public Todo getData() {
        return data;
    }

    public void setData(Todo data) {
        this.data = data;
    }
}
