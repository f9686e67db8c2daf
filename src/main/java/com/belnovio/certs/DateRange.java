/*
 * Holds a start bound, an end bound and an enabled flag, stored either as a pair of Date values or
 * as a pair of LocalDateTime values. Plain getters and setters expose every field directly.
 */
package com.belnovio.certs;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Rango de fechas
 *
 */
public class DateRange implements Serializable {

    /**
     * Fecha inicial
     */
    Date startDate;
    /**
     * Fecha final
     */
    Date endDate;
    /**
     * Fecha y hora inicial
     */
    LocalDateTime startDateTime;
    /**
     * Fecha y hora final
     */
    LocalDateTime endDateTime;
    /**
     * Set by both constructors, but nothing in this class consults it when the dates are read.
     */
    boolean enabled;

    /**
     * Construye una instancia de {@link DateRange}
     */
    public DateRange(Date startDate, Date endDate, boolean enabled) {
        // Only the Date pair is filled, and startDateTime and endDateTime stay null until set.
        // Neither constructor checks ordering or nulls.
        this.startDate = startDate;
        this.endDate = endDate;
        this.enabled = enabled;
    }

    /**
     * Construye una instancia de {@link DateRange} con fecha y hora
     */
    public DateRange(LocalDateTime startDateTime, LocalDateTime endDateTime, boolean enabled) {
        // Only the LocalDateTime pair is filled and startDate and endDate stay null, so callers
        // must use the getters that match the constructor they called.
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.enabled = enabled;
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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
