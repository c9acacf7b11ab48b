package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ApptimizeListener extends Sendable
{
    void setAttribute(final String p0, final String p1);
    
    void removeAttribute(final String p0);
    
    void setPayloads(final List<ConfigFlags> p0);
    
    void sendJson(final List<JSONObject> p0);
}
