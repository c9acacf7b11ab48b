package com.apptimize;

/** A configuration from the dashboard that cannot be applied. */
class InvalidConfigException extends RuntimeException {
}
