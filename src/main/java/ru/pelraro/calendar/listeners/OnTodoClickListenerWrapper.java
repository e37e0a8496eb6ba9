package ru.pelraro.calendar.listeners;

import ru.pelraro.calendar.entities.Todo;

/**
 * Forwards every call to the delegate; subclasses override single methods to add behavior. The
 * delegate must not be null, or a call will throw.
 */
public class OnTodoClickListenerWrapper implements OnTodoClickListener {

    protected OnTodoClickListener delegate;

    public OnTodoClickListenerWrapper(OnTodoClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onTodoTextClick(String uid) {
        delegate.onTodoTextClick(uid);
    }

    @Override
    public void onTodoDone(Todo todo) {
        delegate.onTodoDone(todo);
    }
}
