/*
 * Receives page view updates as a page reference paired with a view, and resets given only a page
 * reference.
 */
package com.apptimize;

import android.view.View;

public interface ViewListener
{
    void update( PageRef ref, View view );

    void reset( PageRef ref );
}
