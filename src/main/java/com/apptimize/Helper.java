package com.apptimize;

import java.util.Collections;
import java.util.HashSet;

/** The URI schemes the image loader supports; their names are hidden (empty), as in the loader. */
final class Helper extends HashSet<String> {
    Helper() {
        Collections.addAll(this, "", "", "", "");
    }
}
