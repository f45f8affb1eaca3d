/*
 * Builds one web-service call per team operation: listing teams, creating, deleting and renaming a
 * team, and adding, removing and listing a team's users. Each method describes its call in a
 * RequestParams object, which holds a path under File/, an HTTP method, a request key from
 * RequestKeys and a progress message from the string resources. Every POST also carries a JSON
 * body serialized from a fresh RequestBody with only the fields that operation needs. The object
 * is wrapped in a new InvokeWebserviceVolley with the constructor's context and callback and
 * returned to the caller. The methods share no state beyond those two fields.
 */
package com.teldelio.khanbi.service;

import android.content.Context;

import com.android.volley.Request;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.entities.RequestBody;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.network.RequestParams;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

//Wrapper class to add team services
public class TeamService {
    /**
     * Set once in the constructor and passed to each request wrapper built below; the context also
     * resolves the progress-message string resources.
     */
    private ValueCallback mCallback;
    private Context mContext;

    public TeamService(Context pContext, ValueCallback pCallback) {
        mContext = pContext;
        mCallback = pCallback;
    }

    //Get Team List
    public InvokeWebserviceVolley<?> getTeamList(ResponseParameters pResponseParameters) {
        // A GET with no request body. The caller's ResponseParameters is attached so it travels
        // with the request.
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "File/GetTeamList", Request.Method.GET,
                RequestKeys.GET_TEAM_LIST);
        lRequestParams.setResponseParameters(pResponseParameters);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.loading_teams));
        // No result type is set here, unlike the calls in LoginService and UserService that set a
        // String TypeToken.
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Create a Team
    public InvokeWebserviceVolley<?> createTeam(String pFolderName) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "File/CreateTeam", Request.Method.POST,
                RequestKeys.CREATE_TEAM);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.creating_team));
        // A new RequestBody is made for each call, so no field set by another operation carries
        // over. Only the folder name is filled here.
        RequestBody lRequestBody=new RequestBody();
        lRequestBody.setFolderName(pFolderName);
        // The body becomes a JSON string before it is stored, so later changes to lRequestBody
        // would not alter the request.
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Delete a Team
    public InvokeWebserviceVolley<?> deleteTeam(String pTeamGuid) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "File/DeleteTeam", Request.Method.POST,
                RequestKeys.DELETE_TEAM);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.deleting_team));
        RequestBody lRequestBody=new RequestBody();
        // Only the team GUID identifies the team to delete; no name is sent.
        lRequestBody.setTeamGuid(pTeamGuid);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Rename a Team
    public InvokeWebserviceVolley<?> renameTeam(String pTeamName, String pTeamGuid) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "File/RenameTeam", Request.Method.POST,
                RequestKeys.RENAME_TEAM);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.renaming_team));
        RequestBody lRequestBody=new RequestBody();
        lRequestBody.setTeamGuid(pTeamGuid);
        // The new name goes in the NewFolderName field, not in FolderName as in createTeam, next
        // to the GUID of the team being renamed.
        lRequestBody.setNewFolderName(pTeamName);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Add a user to a team
    public InvokeWebserviceVolley<?> addTeamUser(String pTeamGuid, String pTeamUser) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "File/AddTeamUser", Request.Method.POST,
                RequestKeys.ADD_TEAM_USER);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.adding_msg));
        RequestBody lRequestBody=new RequestBody();
        lRequestBody.setTeamGuid(pTeamGuid);
        // Add and delete send the same two fields, team GUID and user; only the path and request
        // key tell the two calls apart.
        lRequestBody.setTeamUser(pTeamUser);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Delete a user from team
    public InvokeWebserviceVolley<?> deleteTeamUser(String pTeamGuid, String pTeamUser) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "File/DeleteTeamUser", Request.Method.POST,
                RequestKeys.DELETE_TEAM_USER);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.deleting_user));
        RequestBody lRequestBody=new RequestBody();
        lRequestBody.setTeamGuid(pTeamGuid);
        lRequestBody.setTeamUser(pTeamUser);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }

    //Get a team users
    public InvokeWebserviceVolley<?> getTeamUsers(String pTeamGuid, ResponseParameters pResponseParameters) {
        // Unlike getTeamList, this listing is a POST, with the team GUID carried in the JSON body.
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext, "File/TeamPermissionList", Request.Method.POST,
                RequestKeys.TEAM_USERS);
        // As in getTeamList, the caller's ResponseParameters is attached to the request.
        lRequestParams.setResponseParameters(pResponseParameters);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.retrieving_users));
        RequestBody lRequestBody=new RequestBody();
        lRequestBody.setTeamGuid(pTeamGuid);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        return new InvokeWebserviceVolley(mCallback, mContext, lRequestParams);
    }
}
