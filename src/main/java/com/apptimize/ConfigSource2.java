package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** The parts an experiment configuration is read into. */
interface ConfigSource2 {
    JSONObject toJson();

    int getVersion();

    List<String> getKeys();

    List<Condition> getTargetingConditions();

    List<Condition> getActionConditions();
}
