package ru.pelraro.calendar.listeners;

/**
 * Listener that notify view component about a 'add contact' with specified email to event or todo.
 * After user could remove contact from event or todo.
 */
public interface AddContactListener {

    void add(String contactId);
    void remove(String contactId);

}
