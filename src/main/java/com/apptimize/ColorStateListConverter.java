/*
 * Converts between ColorStateList and color components for ValueConverter: fromRgb builds an
 * opaque single-color list, and toRgbaArray splits the default color into red, green, blue and
 * alpha, in that order.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ValueConverter<ColorStateList> {
    @Override
    protected ColorStateList fromRgb(int r, int g, int b) {
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }

    /**
     * Only the default color is read; colors for other states are dropped.
     */
    @Override
    protected int[] toRgbaArray(ColorStateList colorStateList) {
        boolean toggle = ColorFlags.toggleValue;
        int defaultColor = colorStateList.getDefaultColor();
        int red = Color.red(defaultColor);
        int green = Color.green(defaultColor);
        int blue = Color.blue(defaultColor);
        int alpha = Color.alpha(defaultColor);
        int[] rgba = {red, green, blue, alpha};
        if (Logger.controlValue != 0) {
            ColorFlags.toggleValue = !toggle;
        }
        return rgba;
    }

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }
}
