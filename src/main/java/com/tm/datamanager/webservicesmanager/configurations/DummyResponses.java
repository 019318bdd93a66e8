/*
 * Shared mutable map from request URL to a canned response body.
 */
package com.tm.datamanager.webservicesmanager.configurations;

import java.util.HashMap;

public class DummyResponses {

    public static HashMap<String, String> DUMMY_RESPONSES = new HashMap<>();
}
