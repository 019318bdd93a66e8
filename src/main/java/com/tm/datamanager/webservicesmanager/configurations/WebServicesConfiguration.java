/*
 * Holds the web-service settings given to its constructor: dummy mode, candidate base URLs with
 * display names, logging switches and log file name, timeout, attempt count, backoff multiplier, a
 * fallback error message and an optional BaseCertified. Subclasses supply checkError, which judges
 * a response body. The chosen environment URL and its name are the only values that change after
 * construction, through their setters; getEnvironment returns null until setEnvironment has been
 * called.
 */
package com.tm.datamanager.webservicesmanager.configurations;

import com.android.volley.VolleyError;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

public abstract class WebServicesConfiguration {

    private boolean DUMMY;
    /**
     * Arrays are kept as passed, not copied, and nothing checks that the names line up with these
     * URLs by index.
     */
    private String[] ENVIRONMENTS;
    private String[] ENVIRONMENTS_NAMES;
    private boolean SHOW_REQUEST_LOGS;
    private boolean SHOW_REQUEST_LOGS_FILE;
    private String FILE_LOG;
    private int TIMEOUT;
    private int ATTEMPTS;
    private float BACKOFFMULTIPLIER;
    private String DEFAULT_REQUEST_ERROR_MESSAGE;
    /**
     * Null is accepted here; the test passes null for plain HTTP servers.
     */
    private BaseCertified certified;
    private String environment;
    private String environmentName;

    public WebServicesConfiguration(boolean DUMMY, String[] ENVIRONMENTS, String[] ENVIRONMENTS_NAMES, boolean SHOW_REQUEST_LOGS,
                                    boolean SHOW_REQUEST_LOGS_FILE, String FILE_LOG, int TIMEOUT, int ATTEMPTS, float BACKOFFMULTIPLIER,
                                    String DEFAULT_REQUEST_ERROR_MESSAGE, BaseCertified certified) {
        this.DUMMY = DUMMY;
        this.ENVIRONMENTS = ENVIRONMENTS;
        this.ENVIRONMENTS_NAMES = ENVIRONMENTS_NAMES;
        this.SHOW_REQUEST_LOGS = SHOW_REQUEST_LOGS;
        this.SHOW_REQUEST_LOGS_FILE = SHOW_REQUEST_LOGS_FILE;
        this.FILE_LOG = FILE_LOG;
        this.TIMEOUT = TIMEOUT;
        this.ATTEMPTS = ATTEMPTS;
        this.BACKOFFMULTIPLIER = BACKOFFMULTIPLIER;
        this.DEFAULT_REQUEST_ERROR_MESSAGE = DEFAULT_REQUEST_ERROR_MESSAGE;
        this.certified = certified;
    }

    // The app's own rule for a response body that reports an error: the error, or null when there is none
    public abstract VolleyError checkError(String response);

    public boolean isDUMMY() {
        return DUMMY;
    }

    public String[] getENVIRONMENTS() {
        // Returns the stored array itself, so changes made through it are seen by every holder of
        // this configuration.
        return ENVIRONMENTS;
    }

    public String[] getENVIRONMENTS_NAMES() {
        return ENVIRONMENTS_NAMES;
    }

    public boolean isSHOW_REQUEST_LOGS() {
        return SHOW_REQUEST_LOGS;
    }

    public boolean isSHOW_REQUEST_LOGS_FILE() {
        return SHOW_REQUEST_LOGS_FILE;
    }

    public String getFILE_LOG() {
        return FILE_LOG;
    }

    public int getTIMEOUT() {
        return TIMEOUT;
    }

    public int getATTEMPTS() {
        return ATTEMPTS;
    }

    public float getBACKOFFMULTIPLIER() {
        return BACKOFFMULTIPLIER;
    }

    public String getDEFAULT_REQUEST_ERROR_MESSAGE() {
        return DEFAULT_REQUEST_ERROR_MESSAGE;
    }

    public BaseCertified getCertified() {
        return certified;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }
}
