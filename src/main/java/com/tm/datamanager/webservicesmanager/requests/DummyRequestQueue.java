/*
 * Lets code built on a RequestQueue run with no network: the queue skips caching, starts its
 * dispatchers on construction, and reports each canned body as UTF-8 JSON.
 */
package com.tm.datamanager.webservicesmanager.requests;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

// Answers each request from DummyResponses.DUMMY_RESPONSES by its URL, with no server
public class DummyRequestQueue extends RequestQueue {

    public DummyRequestQueue() {
        super(new NoCache(), new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                // The key is the full URL exactly as the request reports it, including any base
                // URL and query string.
                String response = DummyResponses.DUMMY_RESPONSES.get(request.getUrl());
                // A missing entry becomes an error for the request's error listener instead of a
                // response.
                if (response == null) throw new VolleyError("No dummy response for " + request.getUrl());
                HashMap<String, String> headers = new HashMap<>();
                // The charset in this header makes Volley decode the bytes as UTF-8, matching the
                // encoding on the next line.
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return new NetworkResponse(response.getBytes(StandardCharsets.UTF_8), headers);
            }
        });
        // Without start() no dispatcher threads run, and queued requests would never be answered.
        start();
    }
}
