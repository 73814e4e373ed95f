package com.ixronix.ul;

/**
 * The two output values, in volts, of an analog output alarm.
 */
public class AoAlarmSettings {
    public double normalStateOutput;
    public double alarmStateOutput;
}
