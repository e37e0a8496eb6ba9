package ru.pelraro.calendar.exception;

import ru.pelraro.calendar.utils.StringUtil;

/**
 * Exception for token errors while posting invitations.
 */
public class CrfTokenException extends Exception {

    /**
     * Description format.
     */
    private static final String ERR_POST_INVITATION = "Error while post invitations. Message : [%s]";
    /**
     * Serial version.
     */
    private static final long serialVersionUID = -8976120015365708474L;

    /**
     * Custom error message.
     */
    private String mMessage;

    /**
     * Constructor.
     *
     * @param pMsg Custom error message.
     */
    public CrfTokenException(final String pMsg) {
        // The message is not passed to super, so getMessage() returns null. Use
        // getDescriptionMessage() for the text.
        super();
        this.mMessage = pMsg;
    }

    /**
     * Return formatted description message.
     *
     * @return Formatted description message.
     */
    public String getDescriptionMessage() {
        // The stored message fills the single %s of ERR_POST_INVITATION. For example, "bad token"
        // becomes "Error while post invitations. Message : [bad token]".
        return StringUtil.getFormattedString(ERR_POST_INVITATION, mMessage);
    }
}
