package ru.pelraro.calendar.exception;

/**
 * Exception obertka for checking exception.
 */
public class CalendarCheckedException extends Throwable {

    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = 2605607284614789533L;

    /**
     * Throwable.
     */
    private final Throwable mThrowable;

    /**
     * Constructor.
     *
     * @param pThrowable Throwable.
     */
    public CalendarCheckedException(final Throwable pThrowable) {
        // The cause is kept only in mThrowable and not passed to super, so getCause() stays null.
        // Read it through getThrowable().
        super();
        mThrowable = pThrowable;
    }

    /**
     * Getter for property mThrowable.
     *
     * @return Value of property mThrowable.
     */
    public Throwable getThrowable() {
        return mThrowable;
    }
}
