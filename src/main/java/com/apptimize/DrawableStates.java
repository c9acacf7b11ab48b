package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/** A state-list drawable as a value: its states and drawables, and the states that keep the original's drawable. */
final class DrawableStates {
    /** the drawable the kept states take theirs from; null until the value is applied */
    final StateListDrawable original;
    final StateListDrawable drawable;
    final List<int[]> keptStates;

    DrawableStates(StateListDrawable original, StateListDrawable drawable, List<int[]> keptStates) {
        this.original = original;
        this.drawable = drawable;
        this.keptStates = keptStates;
    }

    int getStateCount() {
        return drawable.getStateCount();
    }

    int[] getStateSet(int index) {
        return drawable.getStateSet(index);
    }

    Drawable getDrawable(int index) {
        return drawable.getStateDrawable(index);
    }
}
