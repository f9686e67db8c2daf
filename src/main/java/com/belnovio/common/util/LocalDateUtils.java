/*
 * Converts between legacy java.util and java.sql date types and java.time values, and also offers
 * shared formatters, null-tolerant conversions, comparison shortcuts, a year-month integer key and
 * parsers that yield null instead of throwing. Conversions from java.util.Date go through the
 * JVM's default time zone, so the same instant can map to different local dates on machines with
 * different zones. The java.sql overloads use those classes' own field-based conversions.
 */
package com.belnovio.common.util;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class LocalDateUtils {

    /**
     * DateTimeFormatter instances are immutable and can be shared across threads; patterns with
     * MMMM or MMM print month names in the JVM's default locale.
     */
    public static DateTimeFormatter SimpleDateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    public static DateTimeFormatter SimpleDateFormatGuion = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static DateTimeFormatter MonthYearFormat = DateTimeFormatter.ofPattern("MM/yyyy");
    public static DateTimeFormatter FullDateTimeFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    public static DateTimeFormatter FullDateTimeSecsFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    public static DateTimeFormatter StringDateFormat = DateTimeFormatter.ofPattern("dd 'de' MMMM 'del' yyyy");
    public static DateTimeFormatter StringDateFormatShort = DateTimeFormatter.ofPattern("dd'-'MMMM'-'yyyy");
    public static DateTimeFormatter StringMonthYearFormat = DateTimeFormatter.ofPattern("MMMM 'del ' yyyy");
    public static DateTimeFormatter StringMonthYearFormatShort = DateTimeFormatter.ofPattern("MMM 'del ' yyyy");
    public static DateTimeFormatter StringMonthFormat = DateTimeFormatter.ofPattern("MMMM");
    public static DateTimeFormatter StringMonthFormatShort = DateTimeFormatter.ofPattern("MMM");
    public static DateTimeFormatter HourMinuteFormat = DateTimeFormatter.ofPattern("HH:mm");
    public static DateTimeFormatter HourMinuteSecondFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
    public static DateTimeFormatter TimestampSatFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    public static DateTimeFormatter TimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static DateTimeFormatter TimestampInverseFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    public static DateTimeFormatter FullQueryDateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static DateTimeFormatter YearMonthFormat = DateTimeFormatter.ofPattern("yyyy-MM");
    public static DateTimeFormatter MonthStringFormat = DateTimeFormatter.ofPattern("MMMM");
    public static DateTimeFormatter YearFormat = DateTimeFormatter.ofPattern("yyyy");
    public static DateTimeFormatter YearMonthDayFormat = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static DateTimeFormatter YearShortMonthDayFormat = DateTimeFormatter.ofPattern("yyMMdd");
    public static DateTimeFormatter DayMonthYearFormat = DateTimeFormatter.ofPattern("ddMMyy");
    public static DateTimeFormatter DayMonthFullYearFormat = DateTimeFormatter.ofPattern("ddMMyyyy");

    public static DateTimeFormatter DayMonthFormat = DateTimeFormatter.ofPattern("dd/MMM");

    /**
     * Converts the instant to a local date in the default zone, so a Date at 02:00 UTC falls on
     * the previous calendar day in a zone five hours behind UTC. A java.sql.Date whose static type
     * is java.util.Date reaches this overload, and java.sql.Date.toInstant throws
     * UnsupportedOperationException.
     */
    public static LocalDate toLocalDate(java.util.Date date) {
        return date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }

    /**
     * Uses the date's own year, month and day fields, with no zone conversion.
     */
    public static LocalDate toLocalDate(java.sql.Date date) {
        return date.toLocalDate();
    }

    public static LocalDateTime toLocalDateTime(java.util.Date date) {
        return date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    /**
     * Keeps the timestamp's fields, nanoseconds included, with no zone conversion.
     */
    public static LocalDateTime toLocalDateTime(java.sql.Timestamp date) {
        return date.toLocalDateTime();
    }

    /**
     * Gives midnight in the default zone; when midnight falls in a daylight-saving gap,
     * atStartOfDay picks the first valid time of that day.
     */
    public static java.util.Date fromLocalDate(LocalDate localDate){
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A local time inside a daylight-saving gap is moved later by the length of the gap, and one
     * in an overlap takes the earlier offset.
     */
    public static java.util.Date fromLocalDateTime(LocalDateTime localDateTime){
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }


    /**
     * The Safe variants return null for null input and otherwise perform the plain conversion.
     */
    public static LocalDate toLocalDateSafe(java.util.Date date) {
        return date != null?toLocalDate(date):null;
    }

    public static LocalDate toLocalDateSafe(java.sql.Date date) {
        return date != null?toLocalDate(date):null;
    }

    public static LocalDateTime toLocalDateTimeSafe(java.sql.Timestamp date) {
        return date != null?toLocalDateTime(date):null;
    }

    public static java.util.Date fromLocalDateSafe(LocalDate localDate){
        return localDate != null ? Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
    }

    public static java.util.Date fromLocalDateTimeSafe(LocalDateTime localDateTime){
        return localDateTime != null ? Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    /**
     * These comparisons throw NullPointerException if either argument is null; they follow
     * compareTo, so eq on two LocalDate values matches equals.
     */
    public static boolean eq(LocalDate date1, LocalDate date2){
        return date1.compareTo(date2) == 0;
    }

    public static boolean eq(LocalDateTime date1, LocalDateTime date2){
        return date1.compareTo(date2) == 0;
    }

    public static boolean gt(LocalDate date1, LocalDate date2){
        return date1.compareTo(date2) > 0;
    }

    public static boolean gt(LocalDateTime date1, LocalDateTime date2){
        return date1.compareTo(date2) > 0;
    }

    public static boolean gte(LocalDate date1, LocalDate date2){
        return date1.compareTo(date2) >= 0;
    }

    public static boolean gte(LocalDateTime date1, LocalDateTime date2){
        return date1.compareTo(date2) >= 0;
    }

    public static boolean lt(LocalDate date1, LocalDate date2){
        return date1.compareTo(date2) < 0;
    }

    public static boolean lt(LocalDateTime date1, LocalDateTime date2){
        return date1.compareTo(date2) < 0;
    }

    public static boolean lte(LocalDate date1, LocalDate date2){
        return date1.compareTo(date2) <= 0;
    }

    public static boolean lte(LocalDateTime date1, LocalDateTime date2){
        return date1.compareTo(date2) <= 0;
    }

    /**
     * Inclusive at both ends: with a start of 1 March and an end of 31 March, both of those dates
     * count as between. A start after the end makes every date fail.
     */
    public static boolean bw(LocalDate date, LocalDate start, LocalDate end){
        return gte(date, start) && lte(date, end);
    }

    public static boolean bw(LocalDateTime date, LocalDateTime start, LocalDateTime end){
        return gte(date, start) && lte(date, end);
    }

    public static int anioMesComoInteger(LocalDate date){
        return anioMesComoInteger(date.getYear(), date.getMonthValue());
    }

    public static int anioMesComoInteger(YearMonth date){
        return anioMesComoInteger(date.getYear(), date.getMonthValue());
    }

    /**
     * Packs year and month into one sortable number, so 2024 and 3 give 202403. The month is not
     * checked, so 13 gives 202413.
     */
    public static int anioMesComoInteger(int year, int month){
        return (year * 100) + month;
    }

    /**
     * Null input, a null formatter and text that does not match the pattern all return null, so
     * callers cannot tell absent input from malformed input.
     */
    public static LocalTime parseTime(DateTimeFormatter formatter, String input) {
        if (input == null) return null;
        try{
            return LocalTime.parse(input, formatter);
        }catch(RuntimeException ex){
            return null;
        }
    }

    /**
     * Follows the same null-on-failure rule as parseTime; a formatter whose pattern lacks a day,
     * such as YearMonthFormat, fails here and returns null.
     */
    public static LocalDate parseDate(DateTimeFormatter formatter, String input) {
        if (input == null) return null;
        try{
            return LocalDate.parse(input, formatter);
        }catch(RuntimeException ex){
            return null;
        }
    }

    /**
     * Follows the same null-on-failure rule; a date-only pattern such as SimpleDateFormat cannot
     * produce a LocalDateTime and returns null.
     */
    public static LocalDateTime parseDateTime(DateTimeFormatter formatter, String input) {
        if (input == null) return null;
        try{
            return LocalDateTime.parse(input, formatter);
        }catch(RuntimeException ex){
            return null;
        }
    }

}
