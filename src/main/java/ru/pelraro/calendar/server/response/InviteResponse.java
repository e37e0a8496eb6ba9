/*
 * Holds the invitations parsed from a reply's data field. The Field enum lists the JSON key names
 * that such replies use, and each key is read through getName.
 */
package ru.pelraro.calendar.server.response;

import java.util.List;

import ru.pelraro.calendar.entities.Invitation;

public class InviteResponse extends AbstractResponse {

    private List<Invitation> data;

    public List<Invitation> getData() {
        return data;
    }

    public void setData(List<Invitation> data) {
        this.data = data;
    }


    //<editor-fold desc="Some constants">
    public enum Field {
        REQUEST_STATUS    ("status"),
        DATA              ("data"),
        EMAIL             ("email"),
        CATEGORY          ("category"),
        UPDATED           ("updated"),
        SENDER            ("sender"),
        ACTIONS           ("actions"),
        ACTION            ("action"),
        MSG_PLAIN         ("message_plain"),
        MSG               ("message"),
        OBJECT_DATA       ("object_data"),
        UID               ("uid");

        /**
         * Holds the JSON key spelling, which can differ from the constant name. For example,
         * MSG_PLAIN maps to "message_plain", so use getName rather than name() or toString().
         */
        private final String name;       

        Field(String s) {
            name = s;
        }

        public String getName() {
            return name; 
        }
    }

//</editor-fold>

}
