package ru.pelraro.calendar.server.response;

/**
 * Answer to an invitation: only the status tells the result.
 */
public class PostInvitationResponse extends AbstractResponse {
}
