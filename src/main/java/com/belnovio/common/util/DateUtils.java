/*
 * Date comparison, day-boundary and day-arithmetic helpers built on java.util.Date and Calendar.
 * trimDate and dateEndDay reuse one Calendar per thread from the shared ThreadLocal, while
 * getNextDateDays creates its own. getDate parses with the shared dd/MM/yyyy format from
 * FormatUtils.
 */
package com.belnovio.common.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
  /**
   * Calendar is mutable, so each thread gets its own instance; callers of getCalendar must expect
   * other helpers on the same thread to reset its time.
   */
  static ThreadLocal<Calendar> calendar = new ThreadLocal<Calendar>() {
    @Override
    public Calendar initialValue() {
      return Calendar.getInstance();
    }
  };

  public static Calendar getCalendar() {
    return calendar.get();
  }

  public static int TOTAL_MINUTOS_POR_DIA = 24 * 60;
  /**
   * Computed once at class initialization: 1440 * 60 * 1000 = 86,400,000, which fits in int before
   * widening to long.
   */
  public final static long TOTAL_MILISEGUNDOS_POR_DIA = TOTAL_MINUTOS_POR_DIA * 60 * 1000;

  public static boolean eq(Date date1, Date date2) {
    return date1.compareTo(date2) == 0;
  }

  public static boolean gt(Date date1, Date date2) {
    return date1.compareTo(date2) > 0;
  }

  public static boolean gte(Date date1, Date date2) {
    return date1.compareTo(date2) >= 0;
  }

  public static boolean lt(Date date1, Date date2) {
    return date1.compareTo(date2) < 0;
  }

  public static boolean lte(Date date1, Date date2) {
    return date1.compareTo(date2) <= 0;
  }

  /**
   * Determina si la fecha <code>date</code> está entre las fecha <code>fromFecha</code> y <code>toFecha</code> ambos extremos inclusive
   */
  public static boolean bw(Date date, Date fromFecha, Date toFecha) {
    return gte(date, fromFecha) && lte(date, toFecha);
  }

  public static Date trimDate(Date date) {
    Calendar cal = getCalendar();
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public static Date dateEndDay(Date date) {
    Calendar cal = getCalendar();
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MILLISECOND, 999);
    return cal.getTime();
  }

  /**
   * Si el día de la semana es domingo pone el siguiente
   */
  public static boolean nextMondayIfSunday(Calendar calendar) {
    // Day of week 1 is Calendar.SUNDAY; the passed calendar is changed in place.
    if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
      calendar.add(Calendar.DAY_OF_YEAR, 1);
      return true;
    }
    return false;
  }

  /**
   * Absolute difference truncated to whole days: dates 36 hours apart give 1, regardless of
   * argument order.
   */
  public static long getDatesDifferenceInDays(Date fechaIn, Date fechaOut) {

    long dateNow = fechaIn.getTime();
    long dateCom = fechaOut.getTime();
    if (dateNow > dateCom) {
      return (dateNow - dateCom) / TOTAL_MILISEGUNDOS_POR_DIA;
    } else {
      return (dateCom - dateNow) / TOTAL_MILISEGUNDOS_POR_DIA;
    }
  }

  public static Date getNextDateDays(Date d, int days) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    c.add(Calendar.DAY_OF_YEAR, days);
    return c.getTime();
  }

  public static Date getDate(String text) {
    try {
      // Null or unparseable text falls back to the current time rather than null.
      return (text != null ? FormatUtils.SimpleDateFormat.parse(text) : new Date());
    } catch (ParseException e) {
      return new Date();
    }
  }
}
