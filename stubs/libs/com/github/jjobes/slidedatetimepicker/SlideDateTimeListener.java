/*
 * Replacement for the SlideDateTimeListener class of the SlideDateTimePicker library
 * (com.github.jjobes.slidedatetimepicker), which no registry here serves. Written for this project
 * from its callers.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    /** Called with the date and time the user chose. */
    public abstract void onDateTimeSet(Date date);
}
