package ru.pelraro.calendar.entities;

import android.text.TextUtils;

/**
 * Holder of a user's answer to an event: the calendar uid, the answer type string and the calendar
 * color, which may be null.
 */
public class Answer {
	
	/**
	 * Unique identifier of calendar to which the current user leave answer
	 */
	private String calendar;
	
	/**
	 * type of answer may be ACCEPT, DECLINE or TENTATE
	 */
	private String type;
	
	/**
	 * Calendar color
	 */
	private Integer color;

	public String getCalendar() {
		return calendar;
	}

	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return The color of calendar to which the current user leave answer.
	 */
	public Integer getColor() {
		return color;
	}

	/**
	 * @param color
	 *            The color of calendar to which the current user leave answer.
	 */
	public void setColor(Integer color) {
		this.color = color;
	}
	
	/**
	 * Type of the owner's answer.
	 * <li><code>Answer.AnswerType.ACCEPT</code> - Accept the event/task.
	 * <li><code>Answer.AnswerType.DECLINE</code> - Decline the event/task.
	 * <li><code>Answer.AnswerType.TENTATE</code> - Answer that owner's presence
	 * on the event is not confirmed.
	 * 
	 * 
	 */
	public static enum AnswerType {
		
		/**
		 * These strings are what fromString matches, so changing one changes which input maps to
		 * the constant.
		 */
		ACCEPT("accept"),
		DECLINE("decline"),
		TENTATE("tentate");
		
		private final String mName;
		
		AnswerType(final String name) { mName = name ;}
		
		public String getName() { return mName; }
		
		/**
		 * 
		 * @param name
		 * @return An AnswerType corresponding to the passed in <code>name</code>.
		 * @throws IllegalArgumentException if the name of argument is empty/null
		 */
		public static AnswerType fromString(final String name) {
			AnswerType result = null;
			// Null and empty names are rejected before the search starts.
			if (TextUtils.isEmpty(name)) {
				throw new IllegalArgumentException("Name cannot be empty!");
			}
			// The match is exact and case-sensitive against getName(), not against the constant
			// name. A name that matches none gives null.
			for (int i = 0, length = AnswerType.values().length; i < length; i++) {
				if (AnswerType.values()[i].getName().equals(name)) {
					result = AnswerType.values()[i];
					break;
				}
			}
			
			return result;
		}
	}
}
