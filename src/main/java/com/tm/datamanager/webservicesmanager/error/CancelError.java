/*
 * VolleyError subtype with no added state; cancelled requests receive it.
 */
package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.VolleyError;

public class CancelError extends VolleyError {
}
