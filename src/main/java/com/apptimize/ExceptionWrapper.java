package com.apptimize;

import java.io.IOException;

class ExceptionWrapper {

    /**
     * @param t throwable to wrap in a IOException
     * @return an IOException with the underlying throwable as the cause
     */
    public static IOException wrap(Throwable t) {
        return (new IOException(t));
    }
}
