package com.quanotec.NFoundation;

/**
 *  NDate represents a single point in time.
 * <p>The NDate class refers to a time interval, measured in seconds, to represent time values.</p>
 * <p>When creating an NDate using current time, the user can specify time interval since the current time.</p>
 * <p>NDate can also be created using the following methods:</p>
 * <ul>
 *     <li><b>dateWithTimeIntervalSinceReferenceDate</b> - time interval since the reference date</li>
 *     <li><b>dateWithTimeIntervalSince1970</b> - time interval since the Unix Epoch</li>
 *     <li><b>dateWithTimeIntervalSince1904</b> - time interval since a period that starts in 1904</li>
 *     <li><b>dateWithRFCString</b> - RFC string notation</li>
 *     <li><b>dateWithComponents</b> - calendar date components</li>
 * </ul>
 */
public class NDate extends NObject {
    public NDate(NObjectNonExistent t) {
        super(t);
    }

    /**
     * Intervals here and below are seconds held in a double, so fractions of a second are kept.
     */
    public static native NDate dateWithTimeIntervalSinceNow(double secs);

    public static native NDate dateWithTimeIntervalSinceReferenceDate(double secs);

    public static native NDate distantFuture();

    public native NDate dateByAddingTimeInterval(double secs);


    public static native NDate dateWithTimeIntervalSince1970(double secs);

    public static native NDate dateWithTimeIntervalSince1904(double secs);

    /**
     * Returns the interval as a double instead of building an NDate.
     */
    public static native double timeIntervalFromComponents(int year, int month, int day, int hour, int minute, int second, boolean utc);

    /**
     * Same as above, but the zone is named by a string instead of the utc flag.
     */
    public static native double timeIntervalFromComponents(int year, int month, int day, int hour, int minute, int second, NString timeZone);

    public static native NDate dateWithRFCString(NString string);

    public static native NDate dateWithComponents(int year, int month, int day, int hour, int minute, int second, boolean utc);

    public native double diffTimeIntervalSinceNow();

    /**
     * Static and argument-free, so it reads no NDate instance; the diff methods measure from this
     * object instead.
     */
    public static native double timeIntervalSinceReferenceDate();

    public native double diffTimeIntervalSinceReferenceDate();



    public static native double timeIntervalSince1970();

    public native double diffTimeIntervalSince1970();


    public native double diffTimeIntervalSince1904();

    public native double diffTimeIntervalSinceDate(NDate date);

    /**
     * The result is a long, not a boolean; isEqualToDate gives plain equality.
     */
    public native long compare(NDate date);

    public native boolean isEqualToDate(NDate date);

    public native NString rfcString();

    public native NString description();
    public native long hash();
    public native boolean isEqual(NObject object);
}
