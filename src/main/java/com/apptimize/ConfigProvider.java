/*
 * Supplies an EvaluationContext through its single getConfig method.
 */
package com.apptimize;

public interface ConfigProvider {
    EvaluationContext getConfig();
}
