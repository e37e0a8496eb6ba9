/*
 * Holds one attendee's email, name and contact id. Email and name carry Jackson and Gson
 * annotations, while contactId carries neither. Two attendees count as equal when their emails
 * match, whatever their names.
 */
package ru.pelraro.calendar.entities;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseAttendee {

	@Expose
	@JsonProperty("email")
	private String email;

	@Expose
	@JsonProperty("name")
	private String name;

	private String contactId;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	/*
	 * Check for Attendees uniqueness in SINGLE Event.Two attendees with same email can not be presented. 
	 * @see java.lang.Object#equals()
	 */
    @Override
    public boolean equals(Object obj) {
    	boolean result=false;    	
    	
    	if (obj == this) result = true;
    	else if (!(obj instanceof BaseAttendee)) result = false;
    	else{
			BaseAttendee inputAttendeeObject = (BaseAttendee) obj;
			// Two null emails compare equal. Name and contactId play no part, so attendees that
			// differ only in name are equal.
			result = (email != null ? email.equals(inputAttendeeObject.getEmail()) : inputAttendeeObject.getEmail() == null)?true:false;
    	}
    	return result;
    }
    
    @Override
    public int hashCode() {
        int result = 17;
        // Hash depends on email only, consistent with equals.
        result = 37 * result + (this.email != null ? this.email.hashCode() : 1);
        return result;
    }
}
