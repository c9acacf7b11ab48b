/*
 * Holds what the app can learn of one experiment the user is in. Every value is set once by the
 * package-private constructor, so only SDK code builds one, and the app reads the test name, the
 * enrolled variant and the participation flag through the three getters.
 */
package com.apptimize;

import java.util.Date;

/** What the app can learn of one experiment the user is in. */
public class ApptimizeTestInfo {
    private final String testName;
    private final String testId;
    private final String enrolledVariantName;
    /**
     * Boxed, unlike variantId, so it may be null.
     */
    private final Long experimentId;
    private final Date firstParticipation;
    private final Date enrollmentDate;
    private final boolean participated;
    private final long variantId;
    private final int cycle;
    /**
     * Boxed, so it may be null.
     */
    private final Integer participations;

    /**
     * Stores each argument as given, without checks; the two Date objects are kept by reference,
     * so they stay shared with the caller.
     */
    ApptimizeTestInfo(String testName, String testId, String enrolledVariantName, Long experimentId, Date firstParticipation,
                      Date enrollmentDate, boolean participated, long variantId, int cycle, Integer participations) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.experimentId = experimentId;
        this.firstParticipation = firstParticipation;
        this.enrollmentDate = enrollmentDate;
        this.participated = participated;
        this.variantId = variantId;
        this.cycle = cycle;
        this.participations = participations;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
