/*
 * Preference edit step that wipes every stored preference by clearing the supplied editor; neither
 * the preferences argument nor the owning store is read.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearPreferencesEditor implements PreferenceEditor
{
    final PreferenceStore owner;

    ClearPreferencesEditor( PreferenceStore preferenceStore )
    {
        owner = preferenceStore;
    }

    public void edit( SharedPreferences sharedPreferences, SharedPreferences.Editor editor )
    {
        editor.clear();
    }
}
