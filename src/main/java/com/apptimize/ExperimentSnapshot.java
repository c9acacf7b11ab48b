package com.apptimize;

import java.util.List;
import java.util.Map;

/** What applying the metadata to the user gave: experiment ids and variants by experiment name, and the bundles. */
class ExperimentSnapshot {
    private final Map<String, Long> experimentIds;
    private final Map<String, ExperimentVariant> selectedVariants;
    private final Map<String, ExperimentVariant> defaultVariants;
    private final List<ExperimentBundle> bundles;
    private final ExperimentState state;

    ExperimentSnapshot(Map<String, Long> experimentIds, Map<String, ExperimentVariant> selectedVariants,
                       Map<String, ExperimentVariant> defaultVariants, List<ExperimentBundle> bundles, ExperimentState state) {
        this.experimentIds = experimentIds;
        this.selectedVariants = selectedVariants;
        this.defaultVariants = defaultVariants;
        this.bundles = bundles;
        this.state = state;
    }

    Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    /** The variants of the experiments the user is enrolled in. */
    Map<String, ExperimentVariant> getSelectedVariants() {
        return selectedVariants;
    }

    /** The default variants of the experiments the user is not enrolled in. */
    Map<String, ExperimentVariant> getDefaultVariants() {
        return defaultVariants;
    }

    List<ExperimentBundle> getBundles() {
        return bundles;
    }

    ExperimentState getState() {
        return state;
    }
}
