package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.listeners.OnTodoClickListener;

public class AgendaTodoItemHolder extends TodoItemHolder {

    public AgendaTodoItemHolder(OnTodoClickListener listener) {
        super(listener);
    }

    @Override
    public View createView(final ViewGroup parent, LayoutInflater inflater, final Context context) {
        return super.createView(parent, inflater, R.layout.item_agenda_todo, context);
    }

}
