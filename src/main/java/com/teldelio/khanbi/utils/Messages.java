/*
 * Fixed English messages for login, registration, missing fields and lost internet, kept as
 * constants for reuse.
 */
package com.teldelio.khanbi.utils;

public class Messages {
    public static final String LOGIN_SUCCESS = "Login Successful";
    public static final String NOT_REGISTERED = "Not Registered";
    public static final String FILL_ALL_FIELDS = "Fill All Fields";
    public static final String INTERNET_NOT_AVAILABLE = "Internet not Available";
    public static final String REGISTER_SUCCESS = "Registration Success";
}
