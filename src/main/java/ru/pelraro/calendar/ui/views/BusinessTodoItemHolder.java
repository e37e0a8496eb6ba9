package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.listeners.OnTodoClickListener;

public class BusinessTodoItemHolder extends TodoItemHolder {

    public BusinessTodoItemHolder(OnTodoClickListener todoClickListener) {
        super(todoClickListener);
    }

    @Override
    public View createView(final ViewGroup parent, final LayoutInflater inflater, Context context) {
        return super.createView(parent, inflater, R.layout.item_business_todo, context);
    }

}
