/*
 * Callback for a finished HTTP request: a response code and stream, or an exception.
 */
package com.valrolix.android.sdk;

import java.io.InputStream;

interface ValrolixHttpResponseHandler {

    public void onComplete(int responseCode, InputStream responseStream);
    public void onError(Exception e);
}
