/*
 * A contract for scheduling a Runnable on main or background execution, given a ConfigBase.
 */
package com.apptimize;

public interface TaskDispatcher {
    public void executeOnMain(ConfigBase configBase, Runnable mainTask);

    public void executeOnBackground(ConfigBase configBase, Runnable runnable);
}
