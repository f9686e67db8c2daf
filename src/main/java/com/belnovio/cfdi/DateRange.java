/*
 * Holds a start bound, an end bound and an inclusive flag, in one of two forms. The Date
 * constructor fills startDate and endDate and leaves the LocalDateTime pair null, and the
 * LocalDateTime constructor does the reverse. The setters can later fill either pair, so both may
 * be set at once. The flag is only stored: nothing here orders the bounds or applies inclusive.
 */
package com.belnovio.cfdi;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;

public class DateRange implements Serializable {

    Date startDate;
    Date endDate;
    LocalDateTime startDateTime;
    LocalDateTime endDateTime;
    boolean inclusive;
    
    /**
     * Leaves startDateTime and endDateTime null.
     */
    public DateRange(Date startDate, Date endDate, boolean inclusive) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.inclusive = inclusive;
    }
    
    /**
     * Leaves startDate and endDate null.
     */
    public DateRange(LocalDateTime startDateTime, LocalDateTime endDateTime, boolean inclusive) {
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.inclusive = inclusive;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(LocalDateTime startDateTime) {
        this.startDateTime = startDateTime;
    }

    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(LocalDateTime endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

}
