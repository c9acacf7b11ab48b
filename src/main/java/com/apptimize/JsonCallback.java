/*
 * Callback contract that receives a JSONObject result, plus separate start and finish
 * notifications.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonCallback
{
    void onResult( JSONObject result );

    void onStart();

    void onFinish();
}
