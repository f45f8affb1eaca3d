/*
 * Turns a numeric server response code into a user-facing text in one language.
 */
package com.teldelio.khanbi.api;

public abstract class ResponseMessage {

	public abstract String getMessage(int pResponseCode);

}
