/*
 * Volley calls getBody when sending. It writes each non-null text field, then each file part, each
 * behind a boundary line, and ends with the boundary followed by two hyphens. The whole body is
 * built in memory, so every file is held at once. The reply bytes are decoded with the charset
 * from the response headers and passed unchanged to the listener. Errors go to the error listener
 * given to the base Request.
 */
package com.teldelio.khanbi.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * A multipart/form-data request answered with a String: one text part per getParams() entry, then
 * one file part per DataPart of getByteData(), named by its map key.
 */
public class VolleyMultipartRequest extends Request<String> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Unique per instance by the creation time in milliseconds. getBodyContentType sends the same
     * value, so the header and the body always agree on the boundary.
     */
    private final String mBoundary = "KhanbiBoundary" + System.currentTimeMillis();
    private final Response.Listener<String> mListener;
    private final RequestParams mParams;

    public VolleyMultipartRequest(Context context, int method, String url, RequestParams params,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    /**
     * The file parts, by form field name.
     */
    protected Map<String, List<RequestParams.DataPart>> getByteData() {
        return mParams.getMultipartRequestParams();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // getParams is Volley's hook and returns null unless a subclass overrides it, so only
            // a subclass adds text fields.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A field without a value is left out rather than sent as "null".
                    if (entry.getValue() != null) {
                        writeTextPart(bos, entry.getKey(), entry.getValue());
                    }
                }
            }
            Map<String, List<RequestParams.DataPart>> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, List<RequestParams.DataPart>> entry : data.entrySet()) {
                    // A key that holds several DataParts produces one part per file, all under the
                    // same field name.
                    for (RequestParams.DataPart part : entry.getValue()) {
                        writeFilePart(bos, entry.getKey(), part);
                    }
                }
            }
            // The closing delimiter: with boundary B, the body ends with --B-- followed by CRLF.
            write(bos, TWO_HYPHENS + mBoundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Each text part is laid out as --B, then a Content-Disposition line with the field name, then
     * a UTF-8 text/plain type, then a blank line, then the value followed by CRLF.
     */
    private void writeTextPart(ByteArrayOutputStream bos, String name, String value) throws IOException {
        write(bos, TWO_HYPHENS + mBoundary + LINE_END);
        write(bos, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END);
        write(bos, LINE_END);
        write(bos, value + LINE_END);
    }

    private void writeFilePart(ByteArrayOutputStream bos, String name, RequestParams.DataPart part) throws IOException {
        // A part with no type falls back to the generic binary content type.
        String type = part.getType() != null ? part.getType() : "application/octet-stream";
        write(bos, TWO_HYPHENS + mBoundary + LINE_END);
        write(bos, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + part.getFileName() + "\"" + LINE_END);
        write(bos, "Content-Type: " + type + LINE_END);
        write(bos, LINE_END);
        // Null content sends an empty file part instead of failing.
        if (part.getContent() != null) {
            bos.write(part.getContent());
        }
        write(bos, LINE_END);
    }

    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        // All header text is encoded as UTF-8, so non-ASCII field names or file names go out as
        // raw UTF-8 bytes.
        bos.write(text.getBytes(UTF_8));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // parseCharset falls back to Volley's default charset when the Content-Type header
            // names none. An unsupported charset drops to the platform default in the catch below.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // Parsing the cache headers lets Volley cache the reply according to the server's headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
