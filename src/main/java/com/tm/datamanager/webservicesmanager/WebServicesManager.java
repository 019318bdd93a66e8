/*
 * Sends Volley requests either one at a time through a single shared queue or each on its own
 * short-lived queue, and lets the user pick the server base address. The constructor stores the
 * configuration in a static field that request objects read for their base URL, logging and error
 * checks. It builds a stub queue in dummy mode or a real Volley queue otherwise, and resolves the
 * base address from a stored index. addRequest and onRequestFinished together feed the shared
 * queue one request at a time, holding the rest in a local waiting list. cancelRequest clears a
 * tag from the shared queue, every live parallel queue and the waiting list.
 */
package com.tm.datamanager.webservicesmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;
import com.tm.datamanager.webservicesmanager.requests.DummyRequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class WebServicesManager implements RequestQueue.RequestFinishedListener {

    private Context context;
    private RequestQueue requestQueue;
    private BaseCertified certified;
    /**
     * Serial requests waiting for the one ahead of them to finish, in arrival order;
     * onRequestFinished takes them from the front.
     */
    private LinkedList<Request> queue = new LinkedList<>();
    /**
     * Live per-request queues, kept so cancelRequest can reach them; each one removes itself when
     * its request finishes.
     */
    private ArrayList<RequestQueue> parallelRequestQueues = new ArrayList<>();
    /**
     * True from the moment a serial request is handed to requestQueue until a finish finds the
     * waiting list empty.
     */
    private boolean requestRunning;
    /**
     * Written by CustomRequest after each parsed response and sent back as the headers of every
     * later request; reset to null here so a new manager starts without them.
     */
    public static volatile Map<String, String> headers;
    /**
     * CustomRequest reads this static field, so a manager must be constructed before any
     * CustomRequest built without an explicit environment.
     */
    public static WebServicesConfiguration configuration;

    public WebServicesManager(Context context, WebServicesConfiguration configuration, HashMap<String, String> dummyResponses) {
        this.context = context;
        WebServicesManager.configuration = configuration;

        certified = configuration.getCertified();

        // A null argument keeps whatever dummy responses were set before.
        if(dummyResponses != null) DummyResponses.DUMMY_RESPONSES = dummyResponses;

        headers = null;
        requestQueue = generateRequestQueue();
        // This listener is what advances the serial waiting list; only the shared queue has it,
        // parallel queues get their own.
        requestQueue.addRequestFinishedListener(this);

        if(configuration.isDUMMY()) {
            // In dummy mode a request URL is just its path with no base address in front.
            configuration.setEnvironment("");
            configuration.setEnvironmentName("DUMMY");
        } else {
            // The saved index picks the base address, so a stored 1 selects ENVIRONMENTS[1]; an
            // index outside the array throws ArrayIndexOutOfBoundsException.
            configuration.setEnvironment(configuration.getENVIRONMENTS()[DataManager.getPreferencesManagerInstance().getIntValue("ENVIRONMENT")]);
        }

        // Empties the log file once per manager construction, so the appends made by
        // CustomRequest.writeLogInFile start from a blank file.
        if(configuration.isSHOW_REQUEST_LOGS_FILE()) generateLogFile();
    }

    private void generateLogFile() {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() + "/" + configuration.getFILE_LOG());

        try {
            // Opening with append set to false truncates the file; the empty append only forces
            // the write.
            FileWriter pw = new FileWriter(log, false);
            pw.append("");
            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private RequestQueue generateRequestQueue() {
        // Each call builds a new queue, which the parallel methods rely on to run every request
        // independently.
        if(configuration.isDUMMY()) return new DummyRequestQueue();
        else return Volley.newRequestQueue(context.getApplicationContext());
    }

    @Override
    public synchronized void onRequestFinished(Request request) {
        // Runs for each request that finishes on the shared queue. With two requests waiting, a
        // finish sends the first and leaves one; when the list is empty the flag drops to false,
        // so the next addRequest goes straight to the queue.
        requestRunning = queue.size() != 0;
        if (requestRunning) this.requestQueue.add(queue.removeFirst());
    }

    public synchronized void addRequest(Request request, String tag) {
        request.setTag(tag);
        configureRetryPolicy(request);

        if (certified != null && request.getUrl().contains("https://")) certified.allowAllSSL();

        // The flag, not the waiting list, decides whether the request starts now or waits its
        // turn.
        if (!requestRunning) this.requestQueue.add(request);
        else this.queue.addLast(request);
        requestRunning = true;
    }

    /**
     * The request gets its own queue so it runs alongside the serial chain; that queue exists only
     * for this one request.
     */
    public void addParallelRequest(Request request, final String tag) {
        final RequestQueue requestQueue = generateRequestQueue();
        request.setTag(tag);
        configureRetryPolicy(request);

        if (certified != null && request.getUrl().contains("https://")) certified.allowAllSSL();
        requestQueue.add(request);

        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // Removal keeps cancelRequest from reaching a finished queue, and stop ends that
                // queue's dispatcher threads.
                parallelRequestQueues.remove(requestQueue);
                requestQueue.stop();
            }
        });

        parallelRequestQueues.add(requestQueue);
    }

    /**
     * Gives every element of the list its own queue; an empty list starts nothing and
     * finishRequest is never called.
     */
    public void addParallelRequestList(final CustomRequestParallelList requestList, final String tag) {
        for (final CustomRequest request : requestList) {
            final RequestQueue requestQueue = generateRequestQueue();
            request.setTag(tag);
            configureRetryPolicy(request);
            requestQueue.add(request);

            if (certified != null && request.getUrl().contains("https://")) certified.allowAllSSL();

            requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    parallelRequestQueues.remove(requestQueue);
                    requestQueue.stop();
                    // Called once per finished element, so the list learns of each completion
                    // separately.
                    requestList.finishRequest();
                }
            });

            parallelRequestQueues.add(requestQueue);
        }
    }

    private void configureRetryPolicy(Request request) {
        // DefaultRetryPolicy takes the timeout in milliseconds, the number of retries and the
        // backoff multiplier; every request gets the same configured policy.
        request.setRetryPolicy(new DefaultRetryPolicy(configuration.getTIMEOUT(), configuration.getATTEMPTS(), configuration.getBACKOFFMULTIPLIER()));
    }

    /**
     * Volley's cancelAll removes the tag from the shared queue and every parallel queue; requests
     * still in the local waiting list were never given to Volley, so they are removed directly and
     * get no cancel callback.
     */
    public synchronized void cancelRequest(String tag) {
        requestQueue.cancelAll(tag);
        for(RequestQueue requestQueue : parallelRequestQueues) {
            requestQueue.cancelAll(tag);
        }

        // Iterating a copy allows removal from the waiting list without a
        // ConcurrentModificationException.
        for (Request request : new ArrayList<Request>(queue)) {
            if (request.getTag().equals(tag)) {
                queue.remove(request);
            }
        }
    }

    /**
     * Shows a single-choice list of environment names; a choice updates the configuration and
     * saves its index, so the next manager constructed starts on it. Requests already built keep
     * their old URL, since CustomRequest joins the base address at construction.
     */
    public void configureEnvironment(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ENVIRONMENTS");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice, configuration.getENVIRONMENTS_NAMES());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                configuration.setEnvironment(configuration.getENVIRONMENTS()[i]);
                configuration.setEnvironmentName(configuration.getENVIRONMENTS_NAMES()[i]);

                DataManager.getPreferencesManagerInstance().setValue(i, "ENVIRONMENT");
                // The toast shows the chosen base address, not its display name.
                Toast.makeText(context, configuration.getEnvironment(), Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }
}
