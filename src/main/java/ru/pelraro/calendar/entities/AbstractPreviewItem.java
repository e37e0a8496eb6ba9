package ru.pelraro.calendar.entities;

/**
 * Base for one preview day: start time in epoch milliseconds, a day type, and a processed flag.
 * Subclasses clear the flag when content changes and set it after sorting.
 */
public abstract class AbstractPreviewItem {

	/**
	 * Start time of current item. Measurement unit is millisecond<br>
	 * See {@link System#currentTimeMillis()}.
	 */
	protected long time;

	/**
	 * Day type 0 is an agenda day and 1 is a business day. AgendaItem treats any other value as
	 * non-empty and skips validation for it.
	 */
	protected int type;

	/**
	 * Defines if zero event, full day evernt or todo event has been processed.
	 */
	private boolean isProcessed;

	/**
	 * @return Start time of current item. Measurement unit is millisecond<br>
	 *         See {@link System#currentTimeMillis()}.
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param time
	 *            Start time of current item. Measurement unit is millisecond<br>
	 *            See {@link System#currentTimeMillis()}.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * @return {@code true} if zero event, full day evernt or todo event has
	 *         been processed, {@code false} otherwise.
	 */
	public boolean isProcessed() {
		return isProcessed;
	}

	/**
	 * @param isProcessed
	 *            Defines if zero event, full day evernt or todo event has been
	 *            processed.
	 */
	public void setProcessed(boolean isProcessed) {
		this.isProcessed = isProcessed;
	}

	/**
	 * @return Day type: 0 - preview(agenda) day or 1 - business day.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            Day type: 0 - preview(agenda) day or 1 - business day.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
