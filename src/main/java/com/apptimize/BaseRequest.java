package com.apptimize;

/** Something an experiment asks of the app. */
abstract class BaseRequest {
}
