package com.apptimize;

/** What an evaluation context was made for, when the dashboard asked for it. */
enum ResultSource {
    /** a configuration the dashboard previews on this device */
    PREVIEW
}
