package ru.pelraro.calendar.exception;

/**
 * Exception when user is unauthorized.
 */
public class UnauthorizedException extends Exception {

    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = 5357793391926200620L;

    /**
     * Error message.
     */
    private static final String ERR_MSG = "The user is unauthorized!";

    /**
     * Constructor.
     */
    public UnauthorizedException() {
        // Every instance carries the same fixed message. No constructor takes a cause or custom
        // text.
        super(ERR_MSG);
    }
}
