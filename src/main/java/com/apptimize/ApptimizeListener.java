/*
 * Declares a Sendable callback that receives attribute set and remove calls, a list of ConfigFlags
 * payloads and a list of JSON objects that were sent.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ApptimizeListener extends Sendable
{
    void setAttribute(final String name, final String value);
    
    void removeAttribute(final String name);
    
    void setPayloads(final List<ConfigFlags> payloads);
    
    void sendJson(final List<JSONObject> sent);
}
