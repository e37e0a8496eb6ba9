package ru.pelraro.calendar.server.response;

import java.util.List;

import ru.pelraro.calendar.entities.User;

/**
 * The user under "data" as a one-element list (GET and PUT user).
 */
public class UserResponse extends AbstractResponse {

    private List<User> data;

    public List<User> getData() {
        return data;
    }

    public void setData(List<User> data) {
        this.data = data;
    }
}
