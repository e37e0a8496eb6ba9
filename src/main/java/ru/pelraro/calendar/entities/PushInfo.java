/*
 * Immutable description of an incoming push message, assembled through the nested PushInfoBuilder.
 * The builder's constructor is the only place the push type is set, and it rejects a missing or
 * non-numeric type, so every PushInfo carries a type resolved by PushType.fromId. The chained
 * setters fill the optional text fields, which stay null when not called, and build copies the
 * builder's current values into a new instance.
 */
package ru.pelraro.calendar.entities;

import android.text.TextUtils;

import ru.pelraro.calendar.enums.PushType;

public final class PushInfo {

    private final String collapseKey;
    private final String messageText;
    private final String email;
    private final String from;
    private final String objectUid;
    private final String subject;
    private final PushType pushType;


    private PushInfo(PushInfoBuilder builder) {

        this.collapseKey = builder.collapseKey;
        this.messageText = builder.messageText;
        this.email = builder.email;
        this.from = builder.from;
        this.objectUid = builder.objectUid;
        this.pushType = builder.pushType;
        this.subject = builder.subject;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getEmail() {
        return email;
    }

    public String getFrom() {
        return from;
    }

    public String getObjectUid() {
        return objectUid;
    }

    public String getSubject() {
        return subject;
    }

    public PushType getPushType() {
        return pushType;
    }

    public static final class PushInfoBuilder {

        private final PushType pushType;
        private String collapseKey;
        private String messageText;
        private String email;
        private String from;
        private String objectUid;
        private String subject;

        /**
         * Accepts the push type as text: "3" is parsed to 3 and passed to PushType.fromId. Null or
         * "" throws IllegalArgumentException. "abc" prints the parse error and then throws a new
         * NumberFormatException that carries the message about the integer requirement.
         */
        public PushInfoBuilder(String typeStr) {

            if (TextUtils.isEmpty(typeStr)) {
                throw new IllegalArgumentException(PushInfo.ERR__EVENT_TYPE_IS_EMPTY);
            } else {
                try {
                    int typeInt = Integer.parseInt(typeStr);
                    pushType = PushType.fromId(typeInt);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    throw new NumberFormatException(PushInfo.ERR__EVENT_TYPE_IS_NOT_INT);
                }
            }
        }

        public PushInfoBuilder collapseKey(String text) {
            this.collapseKey = text;
            return this;
        }

        public PushInfoBuilder messageText(String text) {
            this.messageText = text;
            return this;
        }

        public PushInfoBuilder email(String email) {
            this.email = email;
            return this;
        }

        public PushInfoBuilder from(String from) {
            this.from = from;
            return this;
        }

        public PushInfoBuilder objectUid(String objectUid) {
            this.objectUid = objectUid;
            return this;
        }

        public PushInfoBuilder subject(String subject) {
            this.subject = subject;
            return this;
        }

        /**
         * Each call makes a new PushInfo from the values set so far, so one builder can produce
         * several instances, and later setter calls do not affect instances already built.
         */
        public PushInfo build() {
            return new PushInfo(this);
        }

    }

    /**
     * Messages for the two ways the builder rejects the type. The nested builder can read these
     * private constants because it is declared inside PushInfo.
     */
    private static final String ERR__EVENT_TYPE_IS_EMPTY = "Error! Push key 'clnd_push_type' cannot be empty!";
    private static final String ERR__EVENT_TYPE_IS_NOT_INT = "Error! Push key 'clnd_push_type' must be Integer !";

}
