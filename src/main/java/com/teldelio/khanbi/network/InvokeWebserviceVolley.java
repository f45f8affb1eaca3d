/*
 * Sends one HTTP request through a shared Volley queue and reports the outcome to a ValueCallback,
 * tagged with the request key from RequestParams. execute builds a multipart request when
 * multipart data is present; otherwise it builds a string request whose URL is an endpoint plus
 * the web method name. Both paths can show a progress dialog, send headers that RequestParams
 * builds from the saved access token, call the callback, and then close the dialog. Exceptions
 * thrown by the callback are printed and not passed on. addToQueue gives every request the same
 * fixed timeout and retry behaviour before queueing it.
 */
package com.teldelio.khanbi.network;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.utils.ExceptionUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cast to T is unchecked, so the callback receives the response String whatever T is declared
 * as.
 */
public class InvokeWebserviceVolley<T> {
    private static final String TAG = InvokeWebserviceVolley.class.getSimpleName();
    private ValueCallback<T> mCallback;
    private RequestParams mParams;
    private Context mContext;
    private Gson mGson = new Gson();
    private T mServiceData;
    private ProgressDialog mDialog;
    private RequestQueue queue;
    private RequestListener mRequestListener;

    public static interface RequestListener {
        public void onRetry(VolleyError error);
    }

    /**
     * The raw ValueCallback is cast unchecked to ValueCallback<T>; the request queue comes from
     * the VolleyHelper singleton at construction.
     */
    public InvokeWebserviceVolley(ValueCallback callback, Context callerReference, RequestParams params) {
        this.mCallback = (ValueCallback<T>) callback;
        this.mGson = new Gson();
        this.mContext = callerReference;
        this.mParams = params;
        queue = VolleyHelper.getInstance().getRequestQueue(mContext);
    }

    /**
     * Returns this for chaining. The listener is read each time a request times out; without one,
     * the first timeout fails the request.
     */
    public InvokeWebserviceVolley setRequestListener(RequestListener requestListener) {
        this.mRequestListener = requestListener;
        return this;
    }

    public void execute(boolean showProgressDialog) {

        // getMultipartRequestParams must not return null. Multipart requests use the endpoint from
        // params as given; only the plain path falls back to the app's default endpoint.
        if (!mParams.getMultipartRequestParams().isEmpty()) {
            initMultipartVolleyRequest(mParams.getEndpointUrl() + mParams.getWebMethodName(), showProgressDialog);
        } else {
            if (mParams.getEndpointUrl() == null || mParams.getEndpointUrl().length() == 0) {
                // With an empty endpoint and the method name "login", the URL is
                // AppSettings.getApiEndPoint(mContext) + "login".
                initVolleyRequest(AppSettings.getApiEndPoint(mContext) + mParams.getWebMethodName(), showProgressDialog);
            } else {
                initVolleyRequest(mParams.getEndpointUrl() + mParams.getWebMethodName(), showProgressDialog);
            }
        }
    }

    private void initVolleyRequest(String url, boolean showDialog) {
        Logger.d(TAG, "URL: " + url);
        if (showDialog) {
            openProgressDialog();
        }
        Request objectRequest = new StringRequest(mParams.getHttpMethod(), url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.d(TAG, "Response: " + response);
                        // A response that ServerResponse cannot parse leaves serverResponse null;
                        // the callback still gets the raw string.
                        ServerResponse serverResponse = null;
                        try {
                            serverResponse = new ServerResponse(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The two-argument callback is used when no ResponseParameters were
                            // given; otherwise the parsed ServerResponse is stored into them
                            // first, but only if parsing succeeded.
                            if (mParams.getResponseParameters() == null) {
                                mCallback.onReceiveValue((T) response, mParams.getRequestKey());
                            } else {
                                if (serverResponse != null)
                                    mParams.getResponseParameters().setResponse(serverResponse);
                                mCallback.onReceiveValue((T) response, mParams.getRequestKey(), mParams.getResponseParameters());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when the callback threw, because that exception is caught
                        // above.
                        closeProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Logger.d(TAG, "onErrorResponse" + error.getMessage());
                try {
                    error.printStackTrace();
                    mCallback.onReceiveError(ExceptionUtils.getErrorMessage(error), mParams.getRequestKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeProgressDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form parameters are returned only when the map is non-empty; otherwise Volley's
                // default of no parameters applies.
                if (mParams.getRequestParams() != null && mParams.getRequestParams().size() != 0) {
                    return mParams.getRequestParams();
                } else
                    return super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerObj;
                // The token may be null; it is still passed to getRequestHeader, which decides
                // what headers to build.
                String lSavedToken = AppSettings.getAccessToken(mContext);
                if (lSavedToken != null)
                    Logger.d(TAG, "Saved access token present");
                headerObj = mParams.getRequestHeader(lSavedToken);
                // A null header map is replaced by an empty one so Volley always gets a map.
                if (headerObj == null) {
                    headerObj = new HashMap<>();
                }
                // Only header names are logged, not their values.
                for (String key: headerObj.keySet()) {
                    Logger.d(TAG, key);
                }
                return headerObj;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] bytes;
                // A non-empty JSON string replaces the body that Volley would otherwise encode
                // from getParams, so JSON takes precedence over form parameters.
                if (mParams.getJsonRequest() != null && mParams.getJsonRequest().length() != 0) {
                    try {
                        bytes = mParams.getJsonRequest().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        bytes = super.getBody();
                    }
                } else {
                    bytes = super.getBody();
                }
                return bytes;
            }

            @Override
            public String getBodyContentType() {
                // JSON only when getBody sends the JSON string; form parameters keep Volley's form type.
                if (mParams.getJsonRequest() != null && mParams.getJsonRequest().length() != 0) {
                    return "application/json; charset=utf-8";
                }
                return super.getBodyContentType();
            }

        };
        addToQueue(objectRequest);
    }

    private void initMultipartVolleyRequest(String url, boolean showDialog) {
        Logger.d(TAG, "URL: " + url);
        if (showDialog) {
            openProgressDialog();
        }
        // mParams is handed to the multipart request along with the context, method and URL.
        VolleyMultipartRequest objectRequest = new VolleyMultipartRequest(mContext,
                mParams.getHttpMethod(), url,
                mParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d(TAG, "Response: " + response);
                try {
                    // Unlike the plain path, the ResponseParameters are not filled with a parsed
                    // ServerResponse before the callback.
                    if (mParams.getResponseParameters() == null) {
                        mCallback.onReceiveValue((T) response, mParams.getRequestKey());
                    } else {
                        mCallback.onReceiveValue((T) response, mParams.getRequestKey(), mParams.getResponseParameters());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Logger.d(TAG, "onErrorResponse: " + error.getMessage());
                try {
                    mCallback.onReceiveError(ExceptionUtils.getErrorMessage(error), mParams.getRequestKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeProgressDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (mParams.getRequestParams() != null && mParams.getRequestParams().size() != 0) {
                    return mParams.getRequestParams();
                } else
                    return super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerObj;
                String lSavedToken = AppSettings.getAccessToken(mContext);
                if (lSavedToken != null)
                    Logger.d(TAG, "MultiPart: Saved access token present");
                headerObj = mParams.getRequestHeader(lSavedToken);
                if (headerObj == null) {
                    headerObj = new HashMap<>();
                }
                Logger.d(TAG,"MultiPart: header size: " + headerObj.size());
                // Keys and values are copied from the same map, so both lists have the same size;
                // only the keys are logged.
                List<String> headersValues = new ArrayList<>();
                List<String> headerKeys = new ArrayList<>();
                headerKeys.addAll(headerObj.keySet());
                headersValues.addAll(headerObj.values());
                for (int i = 0; i < headersValues.size(); i++) {
                    Logger.d(TAG,"MultiPart: header key: " + headerKeys.get(i));
                }
                return headerObj;
            }


            @Override
            protected Map<String, List<RequestParams.DataPart>> getByteData() {
                // Parts are grouped by field name, with each name mapped to a list of DataPart
                // entries.
                return mParams.getMultipartRequestParams();
            }

        };
        addToQueue(objectRequest);
    }

    /**
     * A dialog appears only for a non-empty message and cannot be dismissed by the user; any
     * exception while creating or showing it is printed and the request still goes ahead.
     */
    private void openProgressDialog() {
        try {
            String progressText = mParams.getProgressDialogMessage();
            if (progressText != null && !progressText.isEmpty()) {
                mDialog = new ProgressDialog(mContext);
                mDialog.setCancelable(false);
                mDialog.setMessage(progressText);
                mDialog.setTitle("");
                mDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeProgressDialog() {
        // Does nothing when no dialog was opened or it is no longer showing.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    public void addToQueue(Request<?> objectRequest) {
        // A fixed 15 second timeout. A request with a RequestListener is resent after each timeout
        // and reports onRetry each time; any other request fails with the error.
        objectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 15000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                Logger.d(TAG, "retry: " + error.toString());
                error.printStackTrace();
                if (mRequestListener == null)
                    throw error;
                mRequestListener.onRetry(error);
            }
        });
        // Volley runs the request in the background and delivers the listener calls on the main
        // thread.
        queue.add(objectRequest);
    }

}
