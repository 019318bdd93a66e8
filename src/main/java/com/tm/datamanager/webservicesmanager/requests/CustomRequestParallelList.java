package com.tm.datamanager.webservicesmanager.requests;

import java.util.ArrayList;

public abstract class CustomRequestParallelList extends ArrayList<CustomRequest> {

    private int finishedRequests = 0;

    // Called once, after the last request of the list has finished
    public abstract void onFinish();

    /**
     * Synchronized so completions on different threads each count once. An empty list never calls
     * onFinish.
     */
    public synchronized void finishRequest() {
        finishedRequests++;
        if (finishedRequests == size()) onFinish();
    }
}
