package com.teldelio.khanbi.network;

import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.utils.Globals;
import com.teldelio.khanbi.utils.RequestKeys;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one web call: where it goes, how it is sent, its body and the key handed back to the
 * callback. InvokeWebserviceVolley turns it into a Volley request.
 */
public class RequestParams {

    private String mBinding;
    private String mWebMethodName;
    private RequestKeys mRequestKey;
    /**
     * A Volley Request.Method value, for example Request.Method.GET (0) or Request.Method.POST
     * (1).
     */
    private int mHttpMethod;
    private String mEndpointUrl;
    private boolean mIsAuthenticated;
    private boolean mAuthHeaderRequired;
    private Map<String, String> mRequestParams;
    private Map<String, String> mRequestHeader;
    private Type mResultType;
    private String mProgressDialogMessage;
    private String mJsonRequest;
    private ResponseParameters mResponseParameters;
    /**
     * Starts empty, never null: an empty map means a plain (non-multipart) request.
     */
    private Map<String, List<DataPart>> mMultipartRequestParams = new HashMap<>();

    public void setBinding(String binding) {
        mBinding = binding;
    }

    public String getWebMethodName() {
        return mWebMethodName;
    }

    public void setWebMethodName(String webMethodName) {
        mWebMethodName = webMethodName;
    }

    public RequestKeys getRequestKey() {
        return mRequestKey;
    }

    public void setRequestKey(RequestKeys requestKey) {
        mRequestKey = requestKey;
    }

    public int getHttpMethod() {
        return mHttpMethod;
    }

    public void setHttpMethod(int httpMethod) {
        mHttpMethod = httpMethod;
    }

    public String getEndpointUrl() {
        return mEndpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        mEndpointUrl = endpointUrl;
    }

    public void setIsAuthenticated(boolean isAuthenticated) {
        mIsAuthenticated = isAuthenticated;
    }

    /**
     * Only this flag decides whether getRequestHeader adds the token; mIsAuthenticated plays no
     * part in it.
     */
    public void setAuthHeaderRequired(boolean authHeaderRequired) {
        mAuthHeaderRequired = authHeaderRequired;
    }

    public Map<String, String> getRequestParams() {
        return mRequestParams;
    }

    public void setRequestParams(Map<String, String> requestParams) {
        mRequestParams = requestParams;
    }

    public void setRequestHeader(Map<String, String> requestHeader) {
        mRequestHeader = requestHeader;
    }

    /**
     * The headers to send: Authorization with the saved token (only when an auth header is
     * required and a token is saved), then every header given to setRequestHeader.
     */
    public Map<String, String> getRequestHeader(String savedToken) {
        // A new map is built on every call, so callers may change the result without affecting
        // this object.
        Map<String, String> headers = new HashMap<>();
        // The token goes in exactly as saved, with no prefix added here. A null token sends no
        // Authorization header.
        if (mAuthHeaderRequired && savedToken != null) {
            headers.put(Globals.Keys.KEY_AUTHORIZATION, savedToken);
        }
        // Given headers are added last, so one with the Authorization key replaces the saved
        // token.
        if (mRequestHeader != null) {
            headers.putAll(mRequestHeader);
        }
        return headers;
    }

    public void setResultType(Type resultType) {
        mResultType = resultType;
    }

    public String getProgressDialogMessage() {
        return mProgressDialogMessage;
    }

    public void setProgressDialogMessage(String progressDialogMessage) {
        mProgressDialogMessage = progressDialogMessage;
    }

    public String getJsonRequest() {
        return mJsonRequest;
    }

    public void setJsonRequest(String jsonRequest) {
        mJsonRequest = jsonRequest;
    }

    public ResponseParameters getResponseParameters() {
        return mResponseParameters;
    }

    public void setResponseParameters(ResponseParameters responseParameters) {
        mResponseParameters = responseParameters;
    }

    public Map<String, List<DataPart>> getMultipartRequestParams() {
        return mMultipartRequestParams;
    }

    /**
     * Keeps whatever map is given, including null. VolleyMultipartRequest treats null the same as
     * an empty map.
     */
    public void setMultipartRequestParams(Map<String, List<DataPart>> multipartRequestParams) {
        mMultipartRequestParams = multipartRequestParams;
    }

    @Override
    public String toString() {
        // No headers or body here, so a token never reaches the log.
        return "RequestParams{" + mEndpointUrl + mWebMethodName + ", method=" + mHttpMethod
                + ", key=" + mRequestKey + "}";
    }

    /**
     * One file part of a multipart request: the file name sent, its bytes and its content type
     * (null when unknown).
     */
    public class DataPart {
        /**
         * DataPart is an inner (non-static) class. A part is created as params.new DataPart(...)
         * and keeps its RequestParams reachable.
         */
        private String mFileName;
        private byte[] mContent;
        private String mType;

        public DataPart(String fileName, byte[] content, String mimeType) {
            mFileName = fileName;
            // The array is stored as given, not copied, so changing it later changes what is
            // uploaded.
            mContent = content;
            mType = mimeType;
        }

        public String getFileName() {
            return mFileName;
        }

        public byte[] getContent() {
            return mContent;
        }

        public String getType() {
            return mType;
        }
    }
}
