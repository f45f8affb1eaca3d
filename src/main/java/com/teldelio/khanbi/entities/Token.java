package com.teldelio.khanbi.entities;

/**
 * The reply of the token call (OAuth password grant); field names are the JSON keys.
 */
public class Token {

    private String access_token;
    private String token_type;

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }
}
