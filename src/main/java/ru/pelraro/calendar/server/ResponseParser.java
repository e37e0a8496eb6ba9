/*
 * Turns JSON response strings from the server into a per-day workload array, a User with its
 * settings, and a list of Invitation objects. Each public builder parses the string, calls
 * isSuccess to check the top-level status, and then walks the data field, passing nested objects
 * to private helpers for reminders, timezones, senders, actions, object data and attendees. JSON
 * and date errors go to the crash reporter with the raw response. After such an error, buildUser
 * and buildInvitationList return null, while buildWorkload returns the array as far as it was
 * filled.
 */
package ru.pelraro.calendar.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.Action;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.ObjectData;
import ru.pelraro.calendar.entities.Reminder;
import ru.pelraro.calendar.entities.Sender;
import ru.pelraro.calendar.entities.Timezone;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.entities.WorkingTime;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

/**
 * Class for parsing responses from server
 * 
 */

public class ResponseParser {
		
	/**
	 * The only status value treated as success; a response with any other status fails, while a
	 * response with no status key passes.
	 */
	private static final int RESULT_OK = 200;

	/**
	 * Key of the array that isSuccess sends to the crash reporter when the status is not 200.
	 */
	private static final String PARAM_ERROR = "errors";	
	
	/**
	 * Keys read from responses. Some keys are used at more than one level: status is the integer
	 * response code at the top and a string inside each attendee, and name and type are read by
	 * several helpers. Renaming one constant changes every one of those reads.
	 */
	private static final String PARAM_WORKING_DAYS = "working_days";
	private static final String PARAM_WORKING_TIME = "working_time";
	private static final String PARAM_REMINDERS = "reminders";
	private static final String PARAM_INTERVAL = "interval";
	private static final String PARAM_UNIT = "unit";
	private static final String PARAM_OFFSET = "offset";
	private static final String PARAM_OFFSET_STR = "offset_str";
	private static final String PARAM_HAS_PHONE = "has_phone";
	private static final String PARAM_SECRET = "secret";
	private static final String PARAM_SERVER_TIME = "server_time";
	private static final String PARAM_LOCATION = "location";	
	private static final String PARAM_OBJECT_DATA = "object_data";
	private static final String PARAM_DTEND = "dtend";
	private static final String PARAM_DTSTART = "dtstart";
	private static final String PARAM_FULLDAY = "fullday";	
	private static final String PARAM_IS_ORGANIZER = "is_organizer";
	private static final String PARAM_ACCESS = "access";
	private static final String PARAM_ACTION = "action";
	private static final String PARAM_MESSAGE = "message";
	private static final String PARAM_MESSAGE_PLAIN = "message_plain";	
	private static final String PARAM_SUMMARY = "summary";
	private static final String PARAM_DESCRIPTION = "description";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_UPDATED = "updated";
	private static final String PARAM_DATA = "data";
	private static final String PARAM_TIMEZONE = "timezone";
	private static final String PARAM_ATTENDEES = "attendees";
	private static final String PARAM_SENDER = "sender";
	private static final String PARAM_ACTIONS = "actions";	
	private static final String PARAM_CATEGORY = "category";
	private static final String PARAM_START = "start";
	private static final String PARAM_END = "end";
	private static final String PARAM_NAME = "name";
	private static final String PARAM_TITLE = "title";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_ROLE = "role";	
	private static final String PARAM_COLOR = "color";
	private static final String PARAM_TZ = "tz";
	private static final String PARAM_LINK = "link";
	private static final String PARAM_UID = "uid";
	
	/**
	 * Parses the day keys of the workload data object, such as a key in year-month-day form. It is
	 * a single static instance shared by every buildWorkload call.
	 */
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Build a workload from server response.
	 *
	 */
	public static int[] buildWorkload(Date startDate, Date endDate,
			String response) {

		Calendar c = DateTimeUtil.getCalendar();
		c.setTime(startDate);
		// There is one slot per day between startDate and endDate, as counted by
		// DateTimeUtil.getDiffDays. Day keys in the response must fall inside this span, because
		// the index computed below is used without a bounds check.
		int[] results = new int[DateTimeUtil.getDiffDays(startDate.getTime(),endDate.getTime())];
		
		try {
			JSONObject resObj = new JSONObject(response);
			
			boolean isSuccess = isSuccess(resObj);
			
			// Returns null when the status check fails, so callers must tell a failed response
			// apart from an array of zeros.
			if (!isSuccess) {
				return null;
			}
			
			JSONObject datObj = resObj.getJSONObject(PARAM_DATA);
			
			// The field names of the data object are the day strings, and each maps to an integer
			// count for that day.
			JSONArray dataArray = datObj.names();
			for(int i=0;i<dataArray.length();i++){
				String eventDay = dataArray.getString(i);
				int attendee = datObj.getInt(eventDay);
				Date date = mDateFormat.parse(eventDay);
				// The slot is the day offset from startDate. For example, a key two days after
				// startDate gives index 2.
				int index = DateTimeUtil.getDiffDays(startDate.getTime(), date.getTime());
				// Stores the count plus one, so a listed day with count 0 becomes 1 and stays
				// distinct from days missing from the response, which stay 0. A count of 2 at
				// index 2 gives results[2] = 3.
				results[index] = attendee+1;								
			}									
		} catch (JSONException e) {
			// Logs the error and falls through to return the array, so slots filled before the
			// failing key keep their values.
			CalendarApplication.CrashReporter.sendException(response,e);
		} catch (ParseException e) {
			CalendarApplication.CrashReporter.sendException(response,e);
		}

		return results;
	}

	/**
	 * Reports response errors; returns false when the response reports a failure
	 *
	 */
	private static boolean isSuccess(JSONObject resObj) {

		try {
			
			// A missing status counts as success. A status other than 200 sends the errors
			// array to the crash reporter, and the result is false.
			if (resObj.has(PARAM_STATUS)) {
				int responseCode = resObj.getInt(PARAM_STATUS);
				if (responseCode != RESULT_OK) {
					JSONArray errArray = resObj.getJSONArray(PARAM_ERROR);
					CalendarApplication.CrashReporter.sendException(errArray.toString(),new Exception());
					return false;
				}
			}

		} catch (JSONException e) {
			// Also reached when a failed response has no errors array; the result is false.
			CalendarApplication.CrashReporter.sendException(resObj.toString(),e);
			return false;
		}

		return true;
	}

	/**
	 * Build user settings
	 *
	 * @param response
	 */
	public static User buildUser(String response) {

		try {
			JSONObject resObj = new JSONObject(response);

			boolean isSuccess = isSuccess(resObj);
			
			if (!isSuccess) {
				return null;
			}
			
			// Data is an array, and only its first object is read as the user. An empty array
			// falls through to return null.
			JSONArray dataArray = resObj.getJSONArray(PARAM_DATA);
			if(dataArray.length() > 0){
				JSONObject userObject = dataArray.getJSONObject(0);
				User user = new User();			
				// Every field read from here on is required: a missing key or a wrong type throws
				// JSONException, and the whole result becomes null in the catch below.
				user.setEmail(userObject.getString(PARAM_EMAIL));
				user.setName(userObject.getString(PARAM_NAME));
												
				JSONArray workingDaysArray = userObject.getJSONArray(PARAM_WORKING_DAYS);
				// Working days are copied as plain integers in the order the server sent them.
				int[] days = new int[workingDaysArray.length()];
				for(int i=0;i<workingDaysArray.length();i++){
					days[i] = workingDaysArray.getInt(i);
				}
				user.setWorkingDays(days);
				
				JSONObject workingTimeObj = userObject.getJSONObject(PARAM_WORKING_TIME);
				// Start and end are kept as the strings the server sent, with no time parsing
				// here.
				WorkingTime workingTime = new WorkingTime(workingTimeObj.getString(PARAM_START),workingTimeObj.getString(PARAM_END));							
				user.setWorkingTime(workingTime);
				
				JSONArray remindersArray = userObject.getJSONArray(PARAM_REMINDERS);
				// There is one Reminder per array element, in server order. A malformed element
				// aborts the whole user.
				List<Reminder> reminders = new ArrayList<Reminder>(remindersArray.length());
				for(int i=0;i<remindersArray.length();i++){
					Reminder reminder = buildReminder(remindersArray.getJSONObject(i));
					reminders.add(reminder);
				}
				user.setReminders(reminders);
																				
				user.setTimezone(buildTimezone(userObject.getJSONObject(PARAM_TIMEZONE)));
								
				user.setHasPhone(userObject.getBoolean(PARAM_HAS_PHONE));
				user.setSecret(userObject.getString(PARAM_SECRET));
				// Server time is read as a long, exactly as sent.
				user.setServerTime(userObject.getLong(PARAM_SERVER_TIME));
				
				// The uid is not read from the response but copied from the email just set, so two
				// users with the same email get the same uid.
				user.setUid(user.getEmail());
				return user;
			}
		} catch (JSONException e) {
			CalendarApplication.CrashReporter.sendException(response,e);
		}

		return null;
	}

	/**
	 * Parse reminder object
	 */
	private static Reminder buildReminder(JSONObject remindersObj) throws JSONException{

		// Type, interval and unit are all required. A missing one throws to the caller's catch,
		// which turns the result into null.
		Reminder reminder = new Reminder();
		reminder.setType(remindersObj.getString(PARAM_TYPE));
		reminder.setInterval(remindersObj.getInt(PARAM_INTERVAL));
		reminder.setUnit(remindersObj.getString(PARAM_UNIT));
				
		return reminder;
	}

	/**
	 * Parse timezone object
	 */
	private static Timezone buildTimezone(JSONObject timezoneObj) throws JSONException{
				
		// Offset is read as an integer, while the offset string, description and name are read as
		// strings. All four are required and throw when missing.
		Timezone timezone = new Timezone();
		timezone.setOffset(timezoneObj.getInt(PARAM_OFFSET));
		timezone.setOffsetStr(timezoneObj.getString(PARAM_OFFSET_STR));
		timezone.setDescription(timezoneObj.getString(PARAM_DESCRIPTION));
		timezone.setName(timezoneObj.getString(PARAM_NAME));
													
		return timezone;
	}

	/**
	 * Build invitation list
	 *
	 * @param response
	 */
	public static List<Invitation> buildInvitationList(String response) {

		// This stays null only when parsing fails; a successful response with an empty data array
		// gives an empty list.
		List<Invitation> iList = null;
		
		try {
			JSONObject resObj = new JSONObject(response);

			boolean isSuccess = isSuccess(resObj);
			
			if (!isSuccess) {
				return null;
			}

			JSONArray dataArray = resObj.getJSONArray(PARAM_DATA);
			iList = new ArrayList<Invitation>(dataArray.length());
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject iObj = dataArray.getJSONObject(i);

				Invitation invitation = new Invitation();

				// Top-level invitation fields are optional and are left unset when their key is
				// missing.
				if(iObj.has(PARAM_CATEGORY)){
					invitation.setCategory(iObj.getString(PARAM_CATEGORY));
				}
				
				if(iObj.has(PARAM_UPDATED)){
					invitation.setUpdated(iObj.getLong(PARAM_UPDATED));
				}
				
				if(iObj.has(PARAM_SENDER)){
					JSONObject senderObj = iObj.getJSONObject(PARAM_SENDER);
					invitation.setSender(buildSender(senderObj));
				}
												
				// An invitation is kept only when it has a non-null actions array. Entries without
				// one are skipped entirely, so the list can be shorter than the data array, and
				// the fields below are read only for kept entries.
				if(iObj.has(PARAM_ACTIONS) && !iObj.isNull(PARAM_ACTIONS)){
					JSONArray actionsArray = iObj.getJSONArray(PARAM_ACTIONS);
					invitation.setActions(buildActions(actionsArray));										
					
					// Action is checked for JSON null as well as presence, unlike message,
					// message_plain and uid, which are checked only for presence.
					if(iObj.has(PARAM_ACTION) && !iObj.isNull(PARAM_ACTION)){
						invitation.setAction(iObj.getString(PARAM_ACTION));
					}																						
					
					if(iObj.has(PARAM_MESSAGE)){
						invitation.setMessage(iObj.getString(PARAM_MESSAGE));
					}
					
					if(iObj.has(PARAM_MESSAGE_PLAIN)){
						invitation.setMessagePlain(iObj.getString(PARAM_MESSAGE_PLAIN));
					}
					
					if(iObj.has(PARAM_UID)){
						invitation.setUid(iObj.getString(PARAM_UID));
					}
					
					if(iObj.has(PARAM_OBJECT_DATA)){
						JSONObject dataObj = iObj.getJSONObject(PARAM_OBJECT_DATA);
						invitation.setData(buildObjectData(dataObj));
					}										
										
					iList.add(invitation);
				}																					
			}
		} catch (JSONException e) {
			// Any JSON error discards every invitation parsed so far and returns null rather than
			// a partial list.
			CalendarApplication.CrashReporter.sendException(response,e);
			return null;
		}

		return iList;
	}

	/**
	 * Parse sender object
	 */
	private static Sender buildSender(JSONObject senderObj) throws JSONException {
		// Both name and email are optional; a sender object with neither gives a Sender with no
		// fields set.
		Sender sender = new Sender();
		if(senderObj.has(PARAM_NAME)){
			sender.setName(senderObj.getString(PARAM_NAME));
		}
		
		if(senderObj.has(PARAM_EMAIL)){
			sender.setEmail(senderObj.getString(PARAM_EMAIL));
		}
		
		return sender;
	}

	/**
	 * Parse actions array
	 */
	private static List<Action> buildActions(JSONArray actionsArray) throws JSONException {								
		// There is one Action per element, in array order. Each element must be a JSON object,
		// otherwise getJSONObject throws and the whole invitation list is lost.
		List<Action> actions = new ArrayList<Action>(actionsArray.length());
		for(int i=0;i<actionsArray.length();i++){
			JSONObject actionObj = actionsArray.getJSONObject(i);
			Action action = new Action();
			if(actionObj.has(PARAM_LINK)){
				action.setLink(actionObj.getString(PARAM_LINK));
			}
			
			if(actionObj.has(PARAM_TITLE)){
				action.setTitle(actionObj.getString(PARAM_TITLE));
			}
			
			if(actionObj.has(PARAM_TYPE)){
				action.setType(actionObj.getString(PARAM_TYPE));
			}																																										
			actions.add(action);
		}
		return actions;
	}


	/**
	 * Parse object data from invitation
	 */
	private static ObjectData buildObjectData(JSONObject objectData) throws JSONException{
		// Every field is optional. Location and description are also skipped when they are JSON
		// null, while the other string fields are checked only for presence.
		ObjectData data = new ObjectData();
		
		if(objectData.has(PARAM_UID)){
			data.setUid(objectData.getString(PARAM_UID));
		}
		
		if(objectData.has(PARAM_TZ)){
			data.setTz(objectData.getString(PARAM_TZ));
		}
		
		if(objectData.has(PARAM_SUMMARY)){
			data.setSummary(objectData.getString(PARAM_SUMMARY));
		}
		
		if(objectData.has(PARAM_LOCATION) && !objectData.isNull(PARAM_LOCATION)){
			data.setLocation(objectData.getString(PARAM_LOCATION));
		}
		
		// Dtend and dtstart are stored as the raw strings from the server, with no date parsing
		// here.
		if(objectData.has(PARAM_DTEND)){
			data.setDtend(objectData.getString(PARAM_DTEND));
		}
		
		if(objectData.has(PARAM_DTSTART)){
			data.setDtstart(objectData.getString(PARAM_DTSTART));
		}
		
		if(objectData.has(PARAM_TYPE)){
			data.setType(objectData.getString(PARAM_TYPE));
		}
		
		if(objectData.has(PARAM_DESCRIPTION) && !objectData.isNull(PARAM_DESCRIPTION)){
			data.setDescription(objectData.getString(PARAM_DESCRIPTION));
		}
		
		if(objectData.has(PARAM_FULLDAY)){
			data.setFullday(objectData.getBoolean(PARAM_FULLDAY));
		}
												
		if(objectData.has(PARAM_ATTENDEES)){
			JSONArray attendeesArray = objectData.getJSONArray(PARAM_ATTENDEES);
			data.setAttendees(buildAttendees(attendeesArray));
		}
		
		// Color is read as an integer, so a color sent in another form throws and fails the whole
		// invitation list.
		if(objectData.has(PARAM_COLOR)){
			data.setColor(objectData.getInt(PARAM_COLOR));
		}
		
		return data;
	}

	/**
	 * Parse attendees array
	 */
	private static List<Attendee> buildAttendees(JSONArray attendeesArray) throws JSONException{
		// There is one Attendee per element, in array order. Here status is the attendee's own
		// string field, not the integer response code that isSuccess reads.
		List<Attendee> attendees = new ArrayList<Attendee>(attendeesArray.length());

		for(int i=0;i<attendeesArray.length();i++){
			JSONObject attendeeObj = attendeesArray.getJSONObject(i);
			Attendee attendee = new Attendee();
			
			if(attendeeObj.has(PARAM_EMAIL)){
				attendee.setEmail(attendeeObj.getString(PARAM_EMAIL));
			}
			
			if(attendeeObj.has(PARAM_NAME)){
				attendee.setName(attendeeObj.getString(PARAM_NAME));	
			}
			
			if(attendeeObj.has(PARAM_ROLE)){
				attendee.setRole(attendeeObj.getString(PARAM_ROLE));
			}
			
			if(attendeeObj.has(PARAM_STATUS)){
				attendee.setStatus(attendeeObj.getString(PARAM_STATUS));
			}
			
			if(attendeeObj.has(PARAM_IS_ORGANIZER)){
				attendee.setIsOrganizer(attendeeObj.getBoolean(PARAM_IS_ORGANIZER));
			}
			
			if(attendeeObj.has(PARAM_ACCESS)){
				attendee.setAccess(attendeeObj.getString(PARAM_ACCESS));
			}								
			
			attendees.add(attendee);
		}
				
		return attendees;
	}
}
