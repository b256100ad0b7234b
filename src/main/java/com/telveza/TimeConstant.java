/*
 * Millisecond lengths of a second, minute, hour and day, as ints.
 */
package com.telveza;

public class TimeConstant {
    public static final int Second = 1000;

    public static final int Minute = 60 * Second;

    public static final int Hour = 60 * Minute;

    public static final int Day = 24 * Hour;
}
