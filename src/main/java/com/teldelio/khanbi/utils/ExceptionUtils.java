/*
 * Gives displayable text for an exception, using "Unknown Error" when it carries no message.
 */
package com.teldelio.khanbi.utils;

public class ExceptionUtils {
    
    public static String getErrorMessage(final Exception e){
        String errorMsg;
        if(e.getMessage() != null){
            errorMsg = e.getLocalizedMessage();
        } else {
            errorMsg = "Unknown Error";
        }
        return errorMsg;
    }
}
