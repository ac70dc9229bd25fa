package com.valrolix.android.sdk;

import org.json.JSONArray;

/**
 * Interface that can be implemented to handle server responses.
 */
public interface ValrolixChannelResponseHandler {
    /**
     * Abstract method to handle the success case.
     */
     public void onSuccess(int statusCode, JSONArray response) ;
    /**
     * Abstract method to handle the error case.
     */
    public void onError(int errorCode, Exception e);

}
