/*
 * Holds app-wide constants and shared menu data: server method paths, preference key names, a
 * header name and a debug flag, plus static menu collections that any code in the process can read
 * and fill. The constants are compile-time strings, while the menu collections are mutable and
 * live only as long as the process, so their contents are lost when it ends and must be filled
 * again.
 */
package com.teldelio.khanbi.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Globals {
    /**
     * A compile-time constant, so branches tested on it are fixed when the code is built.
     */
    public static final boolean IS_DEBUG = true;

    /**
     * There is one shared instance of each collection for the whole process; ArrayList and HashMap
     * do no locking, so writes from more than one thread need outside coordination.
     */
    public static List<String> userMenuDataHeaderName = new ArrayList<>();
    public static List<Integer> userMenuDataHeaderIcons = new ArrayList<>();
    /**
     * Maps a String key to its list of child entries; a key that is not present gives null from
     * get.
     */
    public static HashMap<String, List<String>> userMenuDataChild = new HashMap<>();
    public static List<String> settingMenuDataHeaderName = new ArrayList<>();
    public static List<Integer> settingMenuDataHeaderIcons = new ArrayList<>();
    public static HashMap<String, List<String>> settingMenuDataChild = new HashMap<>();

    public static class WebServices {
        public static final String SERVICE_TYPE_REST = "REST";
    }

    /**
     * Relative method paths in Group/Action form, except TOKEN, which has a single segment.
     */
    public static class WebMethods {
        public static final String TOKEN = "token";
        public static final String GET_USER_INFO = "User/GetAuth";
        public static final String GET_LANGUAGES = "Setting/GetLanguage";
        public static final String GET_USER_MENU = "User/GetUserMenu";
        public static final String GET_ALL_USERS = "User/GetUserListEnable";
        public static final String GET_LANGUAGE_KEYS = "Setting/LanguageKeys";

        public static final String COPY_FILE = "File/CopyFile";
        public static final String COPY_FOLDER = "File/CopyFolder";
        public static final String CREATE_FOLDER = "File/CreateFolder";
        public static final String DELETE_FILE = "File/DeleteFile";
        public static final String DELETE_FOLDER = "File/DeleteFolder";
        public static final String DELETE_SHARED_FOLDER = "File/SharedFileDelete";
        public static final String DOWNLOAD_FILE = "File/FileDownload";
        public static final String UPLOAD_FILE = "File/FileUpload";
        public static final String PREVIEW_FILE = "File/FilePreview";
        public static final String LOCAL_FILE_AND_FOLDER_LIST = "File/LocalFileandFolderList";
        public static final String LOCAL_FILE_LIST = "File/LocalFileList";
        public static final String LOCAL_FOLDER_LIST = "File/LocalFolderList";
        public static final String MOVE_FILE = "File/MoveFile";
        public static final String MOVE_FOLDER = "File/MoveFolder";
        public static final String RENAME_FILE = "File/RenameFile";
        public static final String RENAME_FOLDER = "File/RenameFolder";
        public static final String SEARCH_FILE_AND_FOLDER = "File/SearchFileandFolder";
        public static final String SEND_MAIL = "File/SendEmailFile";
        public static final String SHARE_FILE_WITH_USER = "File/SharedFile";
        public static final String SHARE_FOLDER_WITH_USER = "File/SharedFolder";
        public static final String GET_FILE_SHARED_LIST = "File/GetFileSharedList";
        public static final String SHARE_FILE_WITH_TEAM = "File/SharedTeamFile";
        public static final String SHARE_FOLDER_WITH_TEAM = "File/SharedTeamFolder";
        public static final String GET_TEAM_LIST = "File/GetTeamList";
        public static final String CREATE_TEAM = "File/CreateTeam";
        public static final String DELETE_TEAM = "File/DeleteTeam";
        public static final String ADD_TEAM_USER = "File/AddTeamUser";
        public static final String DELETE_TEAM_USER = "File/DeleteTeamUser";
        public static final String RENAME_TEAM = "File/RenameTeam";
        public static final String TEAM_USERS = "File/TeamPermissionList";
        public static final String CHANGE_USER_PASSWORD = "User/PasswordChange";
        public static final String CHANGE_USER_IMAGE = "User/ImageUpdate";
        public static final String GET_VERSION_ANDROID = "Setting/GetVersionAndroid";

    }

    /**
     * Key names for stored values; case differs between keys, for example USER_INFO versus
     * access_token, so a key must be used exactly as written here.
     */
    public static class Preferences {
        public static final String ACCESS_TOKEN = "access_token";
        public static final String USER_INFO = "USER_INFO";
        public static final String LANGUAGES = "languages";
        public static final String LANG_KEYS = "lang_keys";
        public static final String USER_MENU = "User_MENU";
    }


    public static class Keys {
        /**
         * Authorization is the standard HTTP request header name for credentials.
         */
        public static final String KEY_AUTHORIZATION = "Authorization";
    }
}
