/*
 * A Volley JSON request whose URL is a base address plus a path, the base by default taken from
 * the shared configuration when the request is built. parseNetworkResponse saves the response
 * headers into WebServicesManager.headers for later requests, logs, asks the configuration whether
 * the body is an error, and otherwise hands the body to the overridable parseResponse. Network
 * errors are logged and replaced by the configured default message. Cancelling also reports a
 * CancelError to the error listener. File logging appends to the file that WebServicesManager
 * truncates.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.error.CancelError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class CustomRequest<T> extends JsonRequest<T> {

    /**
     * Null means Volley's own default priority is used.
     */
    private Priority priority;
    /**
     * Held here because deliverResponse calls this field, so setListener can swap the receiver
     * after construction.
     */
    private Response.Listener listener;
    private Map<String, String> params;
    private String requestBody;
    private String path;
    private Response.ErrorListener errorListener;

    private static final String REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
    private static final String RESPONSE = "response";

    public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The base address is read once, here, so a later environment change does not affect this
        // request; WebServicesManager.configuration must already be set.
        super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);

        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);

        this.priority = priority;
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String environment, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // An explicit environment bypasses the configured base address.
        super(method, environment + path, requestBody, listener, errorListener);

        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String environment, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, environment + path, requestBody, listener, errorListener);

        this.priority = priority;
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: " + path + requestBody);
        }

        if(WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
            writeLogInFile("REQUEST: " + path + requestBody);

        volleyError.printStackTrace();

        String error = "";

        if (volleyError.getMessage() != null) {
            error = volleyError.getMessage();
        } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // The body bytes are decoded with the platform default charset.
            error = new String(volleyError.networkResponse.data);
        } else if (volleyError.networkResponse != null) {
            error = volleyError.networkResponse.statusCode + "";
        }
        Log.e("DATAMANAGER", "ERROR: " +error);

        if(WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) writeLogInFile("ERROR:  " + error);

        return new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE());
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        // The response headers are kept and sent back with the following requests
        response.headers.remove("Content-Length");
        // Content-Length is dropped before storing because it describes this response's body and
        // would be wrong on a later request with a different body.
        WebServicesManager.headers = response.headers;

        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) Log.e("DATAMANAGER", "REQUEST: " + path + requestBody);
        if(WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) writeLogInFile("REQUEST: " + path + requestBody);

        try {
            // The charset comes from the response Content-Type header, falling back to Volley's
            // default when it names none.
            String responseData = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            if(WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) Log.e("DATAMANAGER", "RESPONSE: " + path + " " + responseData);
            if(WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) writeLogInFile("RESPONSE: " + path + " " + responseData);

            // Lets the configuration turn a successfully received body into a failure; a non-null
            // error skips parsing entirely.
            VolleyError volleyError = WebServicesManager.configuration.checkError(responseData);
            if (volleyError != null) return Response.error(volleyError);

            // The cast is unchecked; a JSONException or any other exception thrown while decoding
            // or parsing ends in the default error below.
            return Response.success((T) parseResponse(responseData), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Response.error(new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()));
    }

    /**
     * Subclasses override this to build their result type; the default returns the raw text, which
     * fits only when T is String.
     */
    protected Object parseResponse(String response) throws JSONException {
        return response;
    }

    /**
     * Each call opens, appends one line to and closes the log file; write failures are only
     * printed, never thrown.
     */
    public static void writeLogInFile(String text) {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() + "/" + WebServicesManager.configuration.getFILE_LOG());

        try {
            FileWriter pw = new FileWriter(log, true);
            pw.append(text + "\n");
            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Priority getPriority() {
        if (this.priority == null) return super.getPriority();
        else return this.priority;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        // Once any response has been parsed, its headers replace Volley's default headers for
        // every request. They are cleared only by constructing a new manager or calling
        // setHeaders.
        if (WebServicesManager.headers != null) return WebServicesManager.headers;
        else {
            try {
                return super.getHeaders();
            } catch (AuthFailureError authFailureError) {
                Log.e(REQUEST_EXCEPTION, "Error en las cabeceras");
                return null;
            }
        }
    }

    /**
     * Writes the shared static field, so it changes the headers of all later requests, not just
     * this one.
     */
    public void setHeaders(Map<String, String> headers)
    {
        WebServicesManager.headers = headers;
    }

    @Override
    public Map<String, String> getParams()
    {
        // Parameters set through setParams take precedence; otherwise the superclass's are used.
        if (params != null) return params;
        else {
            try {
                return super.getParams();
            } catch (AuthFailureError authFailureError) {
                Log.e(REQUEST_EXCEPTION, "Error en las cabeceras");
                return null;
            }
        }
    }

    public void setParams(Map<String, String> params)
    {
        this.params = params;
    }

    public Response.Listener getListener() {
        return this.listener;
    }

    public void setListener(Response.Listener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Volley skips delivery for a cancelled request, so the error listener is notified here
        // instead, once per cancel call on this request.
        errorListener.onErrorResponse(new CancelError());
    }
}
