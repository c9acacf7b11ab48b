/*
 * An edit step for shared preferences; adds nothing to ChangeListener.
 */
package com.apptimize;

interface PreferenceEditor extends ChangeListener {
}
