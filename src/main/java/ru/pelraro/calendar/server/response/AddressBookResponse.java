package ru.pelraro.calendar.server.response;

import com.google.gson.annotations.Expose;

import java.util.List;

import ru.pelraro.calendar.entities.Contact;

/**
 * Address book of the mail account, {"total": int, "result": [{email, name, nick}]} (the contacts under "result"), read with
 * the Expose-only Gson.
 */
public class AddressBookResponse extends AbstractResponse {

    @Expose
    private List<Contact> result;

    public List<Contact> getResult() {
        return result;
    }
}
