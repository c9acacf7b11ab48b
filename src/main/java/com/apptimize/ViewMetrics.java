package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONObject;

/** Where a view is in its window, and how it shows. */
final class ViewMetrics {
    private ViewMetrics() {
    }

    /** Where the view's parent puts its children's left and top edges, in the window. */
    static Point offsetOf(View view) {
        int[] at = new int[2];
        if (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            parent.getLocationInWindow(at);
            at[0] -= parent.getScrollX();
            at[1] -= parent.getScrollY();
        }
        return new Point(at[0], at[1]);
    }

    static JSONObject describe(View view) {
        return new JSONObject().put("visibility", view.getVisibility()).put("alpha", (double) view.getAlpha()).put("shown", view.isShown());
    }
}
