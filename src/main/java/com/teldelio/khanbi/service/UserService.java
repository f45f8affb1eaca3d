/*
 * Builds web-service calls for user operations: the user menu, UI language keys for a chosen
 * language, the enabled-user list, a password change and a profile-image change. Each method fills
 * a RequestParams and returns it wrapped in a new InvokeWebserviceVolley with the constructor's
 * context and callback. The first three take their base settings from
 * Utils.createRequestParamsObject. The password and image calls instead set the binding, endpoint,
 * auth header, request key, path and HTTP method one by one, reading the endpoint from AppSettings
 * at call time.
 */
package com.teldelio.khanbi.service;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.json_request.ImageRequestBody;
import com.teldelio.khanbi.json_request.PasswordRequestBody;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.network.RequestParams;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

//Wrapper class contains user related operations
public class UserService {
    private ValueCallback mCallback;
    private Context mContext;

    public UserService(Context pContext, ValueCallback pCallback) {
        mContext = pContext;
        mCallback = pCallback;
    }

    //Get user menu
    public InvokeWebserviceVolley<?> getUserMenu() {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "User/GetUserMenu", Request.Method.GET,
                RequestKeys.GET_USER_MENU_KEY);
        lRequestParams.setProgressDialogMessage("Updating User Menu...");

        lRequestParams.setResultType(new TypeToken<String>() {}.getType());
        return new InvokeWebserviceVolley<String>(mCallback, mContext, lRequestParams);
    }

    // GET Language Keys (UI Keys)
    public InvokeWebserviceVolley<?> getLanguageKeys(String selectedLang) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "Setting/LanguageKeys", Request.Method.POST,
                RequestKeys.GET_LANGUAGE_KEYS);
        lRequestParams.setProgressDialogMessage("Loading Language Data...");
        // The body comes from Utils.getDefaultLangJson for the selected language, not from an
        // entity object. Unlike getUserMenu, no result type is set, although the wrapper is typed
        // String.
        lRequestParams.setJsonRequest(Utils.getDefaultLangJson(selectedLang));
        return new InvokeWebserviceVolley<String>(mCallback, mContext, lRequestParams);
    }

    //Return enabled users
    public InvokeWebserviceVolley<?> getUsers(ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "User/GetUserListEnable", Request.Method.GET,
                RequestKeys.GET_ALL_USER);
        // The caller's ResponseParameters travels with the request, as in the team listings.
        lRequestParams.setResponseParameters(pResponseParameters);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.loading_users));
        lRequestParams.setResultType(new TypeToken<String>() {}.getType());
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Change user password
    public InvokeWebserviceVolley<?> updatePassword(String oldPass, String newPass, String conPass) {
        // Built by hand instead of through Utils.createRequestParamsObject, so each setting the
        // request needs is given below. No progress dialog message is set.
        RequestParams lRequestParams = new RequestParams();
        lRequestParams.setBinding("REST");
        // The endpoint is the stored API root plus "Api/" (see AppSettings.getApiEndPoint). It is
        // read when this method runs, so a URL saved later affects only requests built after that.
        lRequestParams.setEndpointUrl(AppSettings.getApiEndPoint(mContext));
        lRequestParams.setAuthHeaderRequired(true);
        lRequestParams.setRequestKey(RequestKeys.CHANGE_USER_PASSWORD);
        lRequestParams.setWebMethodName("User/PasswordChange");
        lRequestParams.setHttpMethod(Request.Method.POST);
        // All three strings go into the body as given; this method does not compare the new and
        // confirmation values.
        PasswordRequestBody requestBody = new PasswordRequestBody();
        requestBody.setOldPassword(oldPass);
        requestBody.setNewPassword(newPass);
        requestBody.setConfirmPassword(conPass);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(requestBody));
        lRequestParams.setResultType(new TypeToken<String>() {}.getType());
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Change user image
    public InvokeWebserviceVolley<?> imageUpdate(String base64Image) {
        RequestParams lRequestParams = new RequestParams();
        lRequestParams.setBinding("REST");
        lRequestParams.setEndpointUrl(AppSettings.getApiEndPoint(mContext));
        lRequestParams.setIsAuthenticated(false);
        lRequestParams.setAuthHeaderRequired(true);
        lRequestParams.setRequestKey(RequestKeys.CHANGE_USER_IMAGE);
        lRequestParams.setWebMethodName("User/ImageUpdate");
        lRequestParams.setHttpMethod(Request.Method.POST);
        ImageRequestBody imageRequestBody = new ImageRequestBody();
        // The caller must pass an image that is already Base64-encoded; it is placed as is in the
        // Image field of the JSON body.
        imageRequestBody.setImage(base64Image);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(imageRequestBody));
        lRequestParams.setResultType(new TypeToken<String>() {}.getType());
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }
}
