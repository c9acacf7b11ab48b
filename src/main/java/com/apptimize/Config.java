package com.apptimize;

import java.util.List;

/** Experiment metadata as the controller and the experiment store read it. */
interface Config {
    List<Experiment> getFilterList();

    int getVersion();

    List<Condition> getTargetingConditions();

    List<Condition> getActionConditions();
}
