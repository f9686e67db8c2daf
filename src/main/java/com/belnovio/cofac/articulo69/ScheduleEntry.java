/*
 * Mutable holder for a labelled entry with an integer priority and optional start and end dates;
 * its fields are public.
 */
package com.belnovio.cofac.articulo69;

import java.util.Date;

public final class ScheduleEntry {
    public String label;
    public int priority;
    public Date startDate;
    public Date endDate;

    public ScheduleEntry() {
        super();
    }

    public ScheduleEntry(String label) {
        // Priority defaults to 0 and both dates stay null.
        this(label, 0);
    }

    public ScheduleEntry(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }

    /**
     * Only this constructor sets the dates.
     */
    public ScheduleEntry(String label, int priority, Date startDate, Date endDate) {
        this.label = label;
        this.priority = priority;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
