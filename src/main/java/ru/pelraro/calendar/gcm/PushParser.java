/*
 * Turns the extras of a push notification into a PushInfo. Each bundle key is mapped to a PushKey;
 * recognized keys fill one field each and the rest are ignored. All fields, null where absent,
 * then go to the builder, with the event type passed to its constructor.
 */
package ru.pelraro.calendar.gcm;

import android.os.Bundle;

import java.util.Set;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.entities.PushInfo;
import ru.pelraro.calendar.enums.PushKey;

public final class PushParser {

    private PushParser() {
    }

    public static PushInfo parse(Bundle bundle) throws IllegalArgumentException, IllegalStateException {

        // A null bundle is an argument error, while a bundle with no keys is reported as an
        // illegal state; neither case yields a PushInfo.
        if (null == bundle) {
            throw new IllegalArgumentException("Push notification intent bundle cannot be empty!");
        }

        Set<String> keys = bundle.keySet();
        if (CollectionUtils.isEmpty(keys)) {
            throw new IllegalStateException("Push notification intent bundle keys are empty!");
        }

        String eventType = null;
        String collapseKey = null;
        String from = null;
        String email = null;
        String messageText = null;
        String objectUid = null;
        String subject = null;

        for (String key : keys) {
            PushKey pushKey = PushKey.fromKeyString(key);

            // Keys that have no matching PushKey are skipped without reading their value.
            if (null == pushKey) {
                continue;
            }

            // Bundle.getString returns null when the stored value is not a String, so such a field
            // ends up null.
            String value = bundle.getString(key);
            switch (pushKey) {
                case COLLAPSE_KEY: {
                    collapseKey = value;
                    break;
                }
                case EMAIL: {
                    email = value;
                    break;
                }
                case TYPE: {
                    eventType = value;
                    break;
                }
                case FROM: {
                    from = value;
                    break;
                }
                case MESSAGE_TEXT: {
                    messageText = value;
                    break;
                }
                case OBJECT_UID: {
                    objectUid = value;
                    break;
                }
                case SUBJECT: {
                    subject = value;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // Fields whose keys never appeared reach the builder as null.
        PushInfo.PushInfoBuilder builder = new PushInfo.PushInfoBuilder(eventType);

        builder
                .collapseKey(collapseKey)
                .email(email)
                .from(from)
                .messageText(messageText)
                .objectUid(objectUid)
                .subject(subject);

        return builder.build();
    }
}
