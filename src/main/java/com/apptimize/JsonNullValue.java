package com.apptimize;

/** JSON's null as a value. */
final class JsonNullValue {
}
