/*
 * Builds the requests for the server's file endpoints: copying, moving, renaming, creating and
 * deleting files and folders, listing, searching, downloading, previewing, uploading, mailing and
 * sharing. Each public method gets a RequestParams from Utils.createRequestParamsObject, passing a
 * relative "File/..." path, an HTTP method and a RequestKeys value. It then fills the
 * RequestParams in one of two ways: with a RequestBody turned into JSON by the shared Gson
 * instance, or with form fields plus multipart file parts. Every method returns a new
 * InvokeWebserviceVolley built from the same stored callback and context. Team variants differ
 * from personal ones mainly by adding a team GUID, chosen by the request key in some methods and
 * by a null check in others.
 */
package com.teldelio.khanbi.service;

import android.content.Context;

import com.android.volley.Request;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.adapter.AdapterType;
import com.teldelio.khanbi.entities.RequestBody;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.network.RequestParams;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The only fields are the context and callback set in the constructor, so one instance can build
 * any number of requests, and no request depends on an earlier one.
 */
public class FileService {

    /**
     * Used to resolve progress-dialog strings and is passed to both
     * Utils.createRequestParamsObject and every InvokeWebserviceVolley created here.
     */
    private Context mContext;
    /**
     * Passed unchanged to every InvokeWebserviceVolley this class creates; neither field is
     * reassigned after construction.
     */
    private ValueCallback mCallback;

    /**
     * Neither argument is checked for null; a null context fails at the first getString or factory
     * call rather than here.
     */
    public FileService(final Context pContext, final ValueCallback pCallback) {
        mContext = pContext;
        mCallback = pCallback;
    }

    /**
     * The request key, path, file name and target path all come from the caller's
     * ResponseParameters. The same object is also stored on the request params.
     */
    public InvokeWebserviceVolley<?> copyFile(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/CopyFile", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.copying_files));
        lRequestParams.setResponseParameters(pResponseParameters);
        RequestBody lRequestBody = new RequestBody();
        // Only the team form of the key adds the team GUID. With any other key, the body's team
        // GUID stays unset even if getTeamGuid returns a value. For example, TEAM_COPY_FILE with
        // GUID "T" sends TeamGuid "T"; a plain copy key sends no GUID.
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_COPY_FILE) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestBody.setFileName(pResponseParameters.getFileName());
        lRequestBody.setNewFileName(pResponseParameters.getFileName());
        lRequestBody.setTargetPath(pResponseParameters.getTargetPath());
        // The JSON string is produced here from the body as it stands, so any body setter called
        // after this line would not reach the request.
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        // The whole JSON body, including paths and names, goes to the debug log.
        Logger.d("CopyFile", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Same flow as copyFile, but sends folder name and new folder name. The team GUID is added
     * only for TEAM_COPY_FOLDER.
     */
    public InvokeWebserviceVolley<?> copyFolder(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/CopyFolder", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.copying_folder));
        lRequestParams.setResponseParameters(pResponseParameters);
        RequestBody lRequestBody = new RequestBody();
        // Any other key, including a null one, leaves the team GUID out of the body.
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_COPY_FOLDER) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestBody.setFolderName(pResponseParameters.getFolderName());
        lRequestBody.setNewFolderName(pResponseParameters.getNewFolderName());
        lRequestBody.setTargetPath(pResponseParameters.getTargetPath());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("copyFolder", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Sends only the new folder's name and the path it is created under; there is no target path.
     */
    public InvokeWebserviceVolley<?> createFolder(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/CreateFolder", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.create_folder));
        lRequestParams.setResponseParameters(pResponseParameters);
        RequestBody lRequestBody = new RequestBody();
        // The team GUID is read from the caller's parameters and sent only when the key is
        // TEAM_CREATE_FOLDER.
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_CREATE_FOLDER) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setFolderName(pResponseParameters.getFolderName());
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("CreateFolderBody", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Unlike the copy methods, the ResponseParameters are stored on the request params after the
     * body is filled. The two are independent objects, so this order has no effect on the JSON.
     */
    public InvokeWebserviceVolley<?> deleteFile(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/DeleteFile", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.deleting_file));
        RequestBody lRequestBody = new RequestBody();
        // Only TEAM_DELETE_FILE adds the team GUID. A personal delete carries just the file name
        // and its path.
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_DELETE_FILE) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setFileName(pResponseParameters.getFileName());
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestParams.setResponseParameters(pResponseParameters);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("deleteFile", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Mirrors deleteFile for folders: folder name, path and, for TEAM_DELETE_FOLDER only, the team
     * GUID.
     */
    public InvokeWebserviceVolley<?> deleteFolder(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/DeleteFolder", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.deleting_folder));
        RequestBody lRequestBody = new RequestBody();
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_DELETE_FOLDER) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setFolderName(pResponseParameters.getFolderName());
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestParams.setResponseParameters(pResponseParameters);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("deleteFolder", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Paylaşım linkini silmek için kullanılan fonksiyon
     */
    public InvokeWebserviceVolley<?> deleteSharedFolder(final String pGuid) {
        // The key is fixed to DELETE_SHARED_FOLDER and no ResponseParameters are attached. The
        // GUID in the body is the only input that varies between calls.
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/SharedFileDelete", Request.Method.POST, RequestKeys.DELETE_SHARED_FOLDER);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.deleting));
        RequestBody lRequestBody = new RequestBody();
        lRequestBody.setGuid(pGuid);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("deleteSharedFolder", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The body names the file by path plus file name. The team GUID is sent only when the caller's
     * key is TEAM_FILE_DOWNLOAD.
     */
    public InvokeWebserviceVolley<?> fileDownload(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/FileDownload", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.downloading));
        RequestBody lRequestBody = new RequestBody();
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_FILE_DOWNLOAD) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestBody.setFileName(pResponseParameters.getFileName());
        lRequestParams.setResponseParameters(pResponseParameters);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("fileDownload", "Request Body: " + lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Multipart upload of several files to one server path. The key is chosen by whether pTeamGuid
     * is null: "T" gives TEAM_FILE_UPLOAD and stores "T" in the fresh ResponseParameters; null
     * gives FILE_UPLOAD.
     */
    public InvokeWebserviceVolley<?> fileUpload(final String pPath, final String pTeamGuid, final List<File> files) {
        ResponseParameters lResponseParameters = new ResponseParameters();
        RequestKeys lRequestKeys;

        if (pTeamGuid != null) {
            lRequestKeys = RequestKeys.TEAM_FILE_UPLOAD;
            lResponseParameters.setTeamGuid(pTeamGuid);
        } else {
            lRequestKeys = RequestKeys.FILE_UPLOAD;
        }

        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/FileUpload", Request.Method.POST, lRequestKeys);

        // Maps each multipart form-field name to the list of file parts sent under it; only
        // "fileName" is used here.
        Map<String, List<RequestParams.DataPart>> lMutipart = new HashMap<>();
        Map<String, String> requestParamsMap = new HashMap<>();
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.uploading_wait_msg));
        lRequestParams.setResponseParameters(lResponseParameters);
        requestParamsMap.put("FileUploadPath", pPath);
        // With a null pTeamGuid, the HashMap holds a null value under "TeamGuid", since HashMap
        // permits null values.
        requestParamsMap.put("TeamGuid", pTeamGuid);
        // The path and team fields travel as plain request params. No JSON body is set in this
        // method.
        lRequestParams.setRequestParams(requestParamsMap);
        List<RequestParams.DataPart> savedFiles = new ArrayList<>();
        // An empty list never enters the loop, so the multipart map stays empty and no "fileName"
        // entry is sent at all.
        for (File file : files) {
            // URLConnection.guessContentTypeFromName returns null for names it cannot map, so a
            // part may be built with a null content type.
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            // DataPart is an inner class of RequestParams, so each part is created through this
            // particular lRequestParams instance. The part name is the file's own name.
            savedFiles.add(lRequestParams.new DataPart(file.getName(), Utils.convertFileToBytes(file), contentType));
            // The same list object is put under the same key on each pass, so the entry is only
            // replaced by itself. For example, three files end as one "fileName" entry holding
            // three parts.
            lMutipart.put("fileName", savedFiles);
        }

        lRequestParams.setMultipartRequestParams(lMutipart);

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Personal-only form of the list upload. The key is fixed to FILE_UPLOAD, the
     * ResponseParameters are empty, and no "TeamGuid" field is put in the map.
     */
    public InvokeWebserviceVolley<?> uploadFile(final String pPath, final List<File> files) {
        RequestKeys lRequestKeys = RequestKeys.FILE_UPLOAD;
        ResponseParameters lResponseParameters = new ResponseParameters();

        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/FileUpload", Request.Method.POST, lRequestKeys);

        Map<String, List<RequestParams.DataPart>> lMutipart = new HashMap<>();
        Map<String, String> requestParamsMap = new HashMap<>();
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.uploading_wait_msg));
        lRequestParams.setResponseParameters(lResponseParameters);
        requestParamsMap.put("FileUploadPath", pPath);
        lRequestParams.setRequestParams(requestParamsMap);
        List<RequestParams.DataPart> savedFiles = new ArrayList<>();
        // As in fileUpload, each part is named after its file and typed by a guess from that name.
        // An empty list leaves the multipart map empty.
        for (File file : files) {
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            savedFiles.add(lRequestParams.new DataPart(file.getName(), Utils.convertFileToBytes(file), contentType));
            lMutipart.put("fileName", savedFiles);
        }

        lRequestParams.setMultipartRequestParams(lMutipart);

        Logger.d("uploadFile", "Request Body: " + lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Single-file upload under a caller-chosen name. The part is named fileName, but its content
     * type is guessed from the real file's name. For example, a file "scan.tmp" sent as
     * "report.pdf" gets the type guessed for "scan.tmp". No progress message is set in this
     * method.
     */
    public InvokeWebserviceVolley<?> uploadFile(final String pPath, final String fileName, final File file) {
        RequestKeys lRequestKeys = RequestKeys.FILE_UPLOAD;
        ResponseParameters lResponseParameters = new ResponseParameters();
        // The ResponseParameters file-name slot holds the local absolute path, not the upload
        // name.
        lResponseParameters.setFileName(file.getAbsolutePath());

        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/FileUpload", Request.Method.POST, lRequestKeys);
        Logger.d("uploadFile", lRequestParams.toString());

        Map<String, List<RequestParams.DataPart>> lMutipart = new HashMap<>();
        Map<String, String> requestParamsMap = new HashMap<>();
        lRequestParams.setResponseParameters(lResponseParameters);
        requestParamsMap.put("FileUploadPath", pPath);
        // TeamGuid is sent as an empty string here rather than being left out of the map.
        requestParamsMap.put("TeamGuid", "");
        // The path and team fields go through setRequestHeader, whereas the list-based uploads
        // pass the same kind of map to setRequestParams.
        lRequestParams.setRequestHeader(requestParamsMap);
        List<RequestParams.DataPart> savedFiles = new ArrayList<>();
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        // Exactly one part is added, so the "fileName" entry always holds a one-element list here.
        savedFiles.add(lRequestParams.new DataPart(fileName, Utils.convertFileToBytes(file), contentType));
        lMutipart.put("fileName", savedFiles);

        lRequestParams.setMultipartRequestParams(lMutipart);

        Logger.d("uploadFile", "targetPath : " + pPath + "  Request Body: " + lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Identical to the three-argument overload except that "TeamGuid" is taken from teamGUID. A
     * null teamGUID is stored as a null map value, not as an empty string.
     */
    public InvokeWebserviceVolley<?> uploadFile(final String teamGUID, final String pPath, final String fileName, final File file) {
        RequestKeys lRequestKeys = RequestKeys.FILE_UPLOAD;
        ResponseParameters lResponseParameters = new ResponseParameters();
        lResponseParameters.setFileName(file.getAbsolutePath());

        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/FileUpload", Request.Method.POST, lRequestKeys);

        Map<String, List<RequestParams.DataPart>> lMutipart = new HashMap<>();
        Map<String, String> requestParamsMap = new HashMap<>();
        lRequestParams.setResponseParameters(lResponseParameters);
        requestParamsMap.put("FileUploadPath", pPath);
        requestParamsMap.put("TeamGuid", teamGUID);
        lRequestParams.setRequestHeader(requestParamsMap);
        List<RequestParams.DataPart> savedFiles = new ArrayList<>();
        // The content type comes from the local file's name, while the part itself is named after
        // fileName.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        savedFiles.add(lRequestParams.new DataPart(fileName, Utils.convertFileToBytes(file), contentType));
        lMutipart.put("fileName", savedFiles);

        lRequestParams.setMultipartRequestParams(lMutipart);

        Logger.d("uploadFile", "Request Body: " + lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The path comes from pPath and the key from pKey, not from pResponseParameters; that object
     * supplies only the team GUID and is stored on the request params.
     */
    public InvokeWebserviceVolley<?> localFileAndFolderList(final String pPath, final String progressMsg, final ResponseParameters pResponseParameters, final RequestKeys pKey) {
        RequestBody lRequestBody = new RequestBody();
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/LocalFileandFolderList", Request.Method.POST, pKey);
        // A null or empty progressMsg falls back to the loading_dir string. For example, "" shows
        // loading_dir, while "Refreshing" is shown as given.
        lRequestParams.setProgressDialogMessage(progressMsg == null || progressMsg.isEmpty() ? mContext.getString(R.string.loading_dir) : progressMsg);
        lRequestParams.setResponseParameters(pResponseParameters);

        // pResponseParameters is read only in the team case, so for other keys it may be null
        // without failing here.
        if (pKey == RequestKeys.TEAM_LOCAL_FILE_AND_FOLDER_LIST) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }

        lRequestBody.setPath(pPath);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("localFileAndFolderBody", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Fixed key LOCAL_FILE_LIST, no team GUID and no ResponseParameters. The only input is the
     * path.
     */
    public InvokeWebserviceVolley<?> localFileList(final String pPath) {
        RequestBody lRequestBody = new RequestBody();

        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/LocalFileList", Request.Method.POST, RequestKeys.LOCAL_FILE_LIST);

        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.loading_files));

        lRequestBody.setPath(pPath);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The key comes from pResponseParameters, which must therefore be non-null, while the listed
     * path comes from the separate pPath argument.
     */
    public InvokeWebserviceVolley<?> localFolderList(final String pPath, final ResponseParameters pResponseParameters) {
        RequestBody lRequestBody = new RequestBody();
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/LocalFolderList", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.loading_dir));
        lRequestParams.setResponseParameters(pResponseParameters);

        // In the TEAM view, the GUID is set even when it is null, in which case setTeamGuid
        // receives null.
        if (pResponseParameters.getActiveView() == AdapterType.TEAM) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }

        // A non-null team GUID is sent whatever the active view is. Together with the check above,
        // a TEAM view with a null GUID and any view with a GUID both call setTeamGuid.
        if (pResponseParameters.getTeamGuid() != null) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }

        lRequestBody.setPath(pPath);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("localFolderList", "teamGuid set to: " + pResponseParameters.getTeamGuid());
        Logger.d("localFolderList", lRequestParams.getJsonRequest());
        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Moves a file from path to target path. The file keeps its name, since no new name is sent.
     */
    public InvokeWebserviceVolley<?> moveFile(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/MoveFile", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.moving_file));
        lRequestParams.setResponseParameters(pResponseParameters);
        RequestBody lRequestBody = new RequestBody();
        // The team GUID is added only for TEAM_MOVE_FILE.
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_MOVE_FILE) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestBody.setFileName(pResponseParameters.getFileName());
        lRequestBody.setTargetPath(pResponseParameters.getTargetPath());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("moveFile", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Folder counterpart of moveFile: folder name, source path and target path, plus the team GUID
     * only for TEAM_MOVE_FOLDER.
     */
    public InvokeWebserviceVolley<?> moveFolder(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/MoveFolder", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.moving_folder));
        lRequestParams.setResponseParameters(pResponseParameters);
        RequestBody lRequestBody = new RequestBody();
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_MOVE_FOLDER) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestBody.setFolderName(pResponseParameters.getFolderName());
        lRequestBody.setTargetPath(pResponseParameters.getTargetPath());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("moveFolder", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The body sends both the current and the new file name, together with the containing path.
     * The file is renamed in place, so no target path is sent.
     */
    public InvokeWebserviceVolley<?> renameFile(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/RenameFile", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.renaming_file));
        lRequestParams.setResponseParameters(pResponseParameters);
        RequestBody lRequestBody = new RequestBody();
        // Only TEAM_RENAME_FILE adds the team GUID.
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_RENAME_FILE) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setFileName(pResponseParameters.getFileName());
        lRequestBody.setNewFileName(pResponseParameters.getNewFileName());
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("RenameFileBody", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Folder counterpart of renameFile. The team GUID is sent only for TEAM_RENAME_FOLDER.
     */
    public InvokeWebserviceVolley<?> renameFolder(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/RenameFolder", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.renaming_folder));
        lRequestParams.setResponseParameters(pResponseParameters);
        RequestBody lRequestBody = new RequestBody();
        if (pResponseParameters.getRequestKeys() == RequestKeys.TEAM_RENAME_FOLDER) {
            lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        }
        lRequestBody.setFolderName(pResponseParameters.getFolderName());
        lRequestBody.setNewFolderName(pResponseParameters.getNewFolderName());
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("RenameFolderBody", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The key is fixed to SEARCH_FILE_AND_FOLDER for both personal and team searches. Whether the
     * search is team-scoped depends only on teamGUID being non-null.
     */
    public InvokeWebserviceVolley<?> searchFileAndFolder(final String pPath, final String pSearch, final String teamGUID) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/SearchFileandFolder", Request.Method.POST, RequestKeys.SEARCH_FILE_AND_FOLDER);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.searching));
        RequestBody lRequestBody = new RequestBody();
        lRequestBody.setPath(pPath);
        // Here the team GUID is chosen by null check, not by key. Passing any non-null GUID, even
        // an empty string, adds it to the body.
        if (teamGUID != null) {
            lRequestBody.setTeamGuid(teamGUID);
        }
        lRequestBody.setSearch(pSearch);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("searchFileAndFolder", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Sends a file by mail with a message and a deletion period. The days value is passed through
     * unparsed as a string, and no ResponseParameters are stored on the request.
     */
    public InvokeWebserviceVolley<?> sendMail(final String pPath, final String pFileName, final String pMail, final String pMessage, final String pTeamGuid, RequestKeys pKey, String days) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/SendEmailFile", Request.Method.POST, pKey);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.sending));
        RequestBody lRequestBody = new RequestBody();
        // pTeamGuid is ignored unless pKey is TEAM_SEND_MAIL.
        if (pKey == RequestKeys.TEAM_SEND_MAIL) {
            lRequestBody.setTeamGuid(pTeamGuid);
        }
        lRequestBody.setPath(pPath);
        lRequestBody.setFileName(pFileName);
        lRequestBody.setMail(pMail);
        lRequestBody.setMesaj(pMessage);
        lRequestBody.setDeleteDay(days);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("sendMail", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The key comes from the keys argument and the path from pPath. The file name and optional
     * team GUID come from responseParameters, which must be non-null.
     */
    public InvokeWebserviceVolley<?> previewFile(final String pPath, final ResponseParameters responseParameters, RequestKeys keys) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/FilePreview", Request.Method.POST, keys);
        lRequestParams.setResponseParameters(responseParameters);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.loading_message));
        RequestBody lRequestBody = new RequestBody();
        // The team GUID is added whenever it is non-null, regardless of which key was passed.
        if (responseParameters.getTeamGuid() != null) {
            lRequestBody.setTeamGuid(responseParameters.getTeamGuid());
        }
        lRequestBody.setPath(pPath);
        lRequestBody.setFileName(responseParameters.getFileName());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("previewFile", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Shares a file with a user. The team GUID is added only when pKey is
     * TEAM_SHARE_FILE_WITH_USER, and no ResponseParameters are attached.
     */
    public InvokeWebserviceVolley<?> shareFileWithUser(final String pPath, final String pFileName, final String pSharedUser, final String pTeamGuid, RequestKeys pKey) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/SharedFile", Request.Method.POST, pKey);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.sharing_file));
        RequestBody lRequestBody = new RequestBody();
        if (pKey == RequestKeys.TEAM_SHARE_FILE_WITH_USER) {
            lRequestBody.setTeamGuid(pTeamGuid);
        }
        lRequestBody.setPath(pPath);
        lRequestBody.setFileName(pFileName);
        lRequestBody.setSharedUser(pSharedUser);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("shareFileWithUser", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Folder counterpart of shareFileWithUser. pTeamGuid is used only for
     * TEAM_SHARE_FOLDER_WITH_USER.
     */
    public InvokeWebserviceVolley<?> shareFolderWithUser(final String pPath, final String pFolderName, final String pSharedUser, final String pTeamGuid, RequestKeys pKey) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/SharedFolder", Request.Method.POST, pKey);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.sharing_folder));
        RequestBody lRequestBody = new RequestBody();
        if (pKey == RequestKeys.TEAM_SHARE_FOLDER_WITH_USER) {
            lRequestBody.setTeamGuid(pTeamGuid);
        }
        lRequestBody.setPath(pPath);
        lRequestBody.setFolderName(pFolderName);
        lRequestBody.setSharedUser(pSharedUser);
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("shareFolderWithUser", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The only request here sent with GET instead of POST. It sends no JSON body, and the key is
     * always GET_FILE_SHARED_LIST.
     */
    public InvokeWebserviceVolley<?> getFileSharedList(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/GetFileSharedList", Request.Method.GET, RequestKeys.GET_FILE_SHARED_LIST);
        // The caller's ResponseParameters are stored on the request even though none of their
        // values are placed in the request itself.
        lRequestParams.setResponseParameters(pResponseParameters);
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.loading_message));

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * The team GUID is set unconditionally, with no key check, because the target of the share is
     * the team. The key still comes from the caller's ResponseParameters, which are not stored on
     * the request params here.
     */
    public InvokeWebserviceVolley<?> shareFileWithTeam(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/SharedTeamFile", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.sharing_file));
        RequestBody lRequestBody = new RequestBody();
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestBody.setFileName(pResponseParameters.getFileName());
        lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        Logger.d("shareFileWithTeam", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }

    /**
     * Like shareFileWithTeam but for a folder. The team GUID is set before path and folder name,
     * which makes no difference because JSON is produced only after all setters run.
     */
    public InvokeWebserviceVolley<?> shareFolderWithTeam(final ResponseParameters pResponseParameters) {
        RequestParams lRequestParams = Utils.createRequestParamsObject(mContext,
                "File/SharedTeamFolder", Request.Method.POST, pResponseParameters.getRequestKeys());
        lRequestParams.setProgressDialogMessage(mContext.getString(R.string.sharing_folder));
        RequestBody lRequestBody = new RequestBody();
        lRequestBody.setTeamGuid(pResponseParameters.getTeamGuid());
        lRequestBody.setPath(pResponseParameters.getPath());
        lRequestBody.setFolderName(pResponseParameters.getFolderName());
        lRequestParams.setJsonRequest(Utils.getGsonInstance().toJson(lRequestBody));
        // Unlike the other methods, which log at debug level, this body is logged at info level.
        Logger.i("shareFolderWithTeam", lRequestParams.getJsonRequest());

        return new InvokeWebserviceVolley<>(mCallback, mContext, lRequestParams);
    }
}
