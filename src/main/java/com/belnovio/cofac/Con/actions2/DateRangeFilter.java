/*
 * Mutable holder for a named date range with a count, read and written through public fields; the
 * shorter constructors leave the dates null and the count at zero.
 */
package com.belnovio.cofac.Con.actions2;

import java.util.Date;

public final class DateRangeFilter {
  public String name;
  public int count;
  public Date startDate;
  public Date endDate;

  public DateRangeFilter() {}

  public DateRangeFilter(String name) {
    this(name, 0);
  }

  public DateRangeFilter(String name, int count) {
    this.name = name;
    this.count = count;
  }

  public DateRangeFilter(String name, int count, Date startD, Date endD) {
    this.name = name;
    this.count = count;
    this.startDate = startD;
    this.endDate = endD;
  }
}
