/*
 * Wraps a server reply as one integer code and turns it into text. The constructor reads the code
 * from a JSON Message field, or falls back to treating the literal true as success.
 * getStatusMessage then picks the Turkish or English message class by the saved language setting.
 */
package com.teldelio.khanbi.api;

import android.content.Context;

import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.settings.AppSettings;

import org.json.JSONObject;

public class ServerResponse {
	
    private static final String TAG = ServerResponse.class.getSimpleName();

	public static final int SUCCESS = 0;
	
	private int code;

	public ServerResponse(final String pMessage) {
        // A JSON body with an int Message field is tried first; any exception, from non-JSON text
        // or a missing or non-numeric field, goes to the literal check. For example {"Message":3}
        // gives 3, true gives 0 and false gives -1.
        try {
            JSONObject lJson = new JSONObject(pMessage);
            code = lJson.getInt("Message");
        } catch (Exception e) {
            Logger.d(TAG, "Response: " + pMessage);
            if (pMessage.equals("true")) {
                code = SUCCESS;
            } else {
                code = -1;
            }
        }
	}
	
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
	public boolean isSuccessful() {
		return code == SUCCESS;
	}
	
	@Override
	public String toString() {
		return "Code: " + code;
	}
	
	/**
	 * A new message object is made on each call and the language is read each time, so a language
	 * change shows on the next call.
	 */
	public String getStatusMessage(final Context pContext) {
		
		// 100 selects Turkish messages
		if (AppSettings.getSelectedLanguageCode(pContext) == 100) {
			return new ResponseMessageTurkish().getMessage(code);
		}
		
		return new ResponseMessageEnglish().getMessage(code);
	}
}
