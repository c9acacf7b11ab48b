package com.apptimize;

/** An event handed to an EventListener2. */
interface EventData {
}
