package ru.pelraro.calendar.entities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.comparator.EntityCreatedComparator;
import ru.pelraro.calendar.utils.CalendarUtil;

public class BusinessItem extends AbstractPreviewItem {

    /**
     * Map of todos for current day.<br>
     * Key is an uid to distinct each entity.<br>
     *
     */
    private Map<String, Todo> todoMap;

    /**
     * List of todos for current day.<br>
     *
     */
    private final List<Todo> mTodoList = new CopyOnWriteArrayList<>();

    public Map<String, Todo> getTodoMap() {
        return todoMap;
    }

    public void setTodoMap(Map<String, Todo> todoMap) {
        this.todoMap = todoMap;
    }

    /**
     * True for a null map as well as an empty one.
     */
    public boolean isEmpty() {
        boolean result = CollectionUtils.isEmpty(todoMap);
        return  result;
    }

    public List<Todo> getTodoList() {
        return mTodoList;
    }

    public void sort() {
        // Clearing first means a null or empty map leaves an empty list rather than the previous
        // result.
        mTodoList.clear();
        if (!org.springframework.util.CollectionUtils.isEmpty(todoMap)) {
            mTodoList.addAll(CalendarUtil.sortByComparator(todoMap, new EntityCreatedComparator()));
        }
    }

}
