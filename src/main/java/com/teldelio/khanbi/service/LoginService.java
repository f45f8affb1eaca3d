/*
 * Builds the web-service call that fetches the list of available languages. It describes a GET to
 * Setting/GetLanguage in a RequestParams object and returns it to the caller, wrapped with the
 * stored context and callback in a new InvokeWebserviceVolley.
 */
package com.teldelio.khanbi.service;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.network.RequestParams;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

//Wrapper class contains logic only for login related operations
public class LoginService {
    /**
     * Set once in the constructor and handed to every InvokeWebserviceVolley this class creates.
     */
    private ValueCallback mCallback;
    private Context mContext;

    public LoginService(Context pContext, ValueCallback pCallback) {
        mContext = pContext;
        mCallback = pCallback;
    }

    //GET Languages
    public InvokeWebserviceVolley<?> getLanguages() {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "Setting/GetLanguage", Request.Method.GET, RequestKeys.GET_LANGUAGES);
        lRequestParams.setProgressDialogMessage("Updating Languages...");

        // The anonymous TypeToken subclass keeps the generic type String at runtime, so the result
        // type can be passed on as a java.lang.reflect.Type.
        lRequestParams.setResultType(new TypeToken<String>() {}.getType());

        return new InvokeWebserviceVolley<String>(mCallback,
                mContext, lRequestParams);
    }
}
