/*
 * Stand-in for com.github.jjobes:slidedatetimepicker's SlideDateTimeListener (the library is not
 * served): told the date and time chosen in a SlideDateTimePicker, or that the choice was cancelled.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * An interface here, so onDateTimeCancel must be implemented; the library's abstract class gives
 * it an empty default.
 */
public interface SlideDateTimeListener {

    void onDateTimeSet(Date date);

    void onDateTimeCancel();
}
