/*
 * Abstract RowMapper that gives subclasses null-tolerant helpers for JDBC values: SQL date, time
 * and timestamp to java.time types, seconds to Duration, text cut to five characters, and int to a
 * nullable Integer.
 */
package com.belnovio.cofac.mapping.base;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.springframework.jdbc.core.RowMapper;

public abstract class RowMapperBase<T> implements RowMapper<T> {

    protected LocalDate convertDate(Date date) {
        return date != null ? date.toLocalDate() : null;
    }

    protected LocalDateTime convertTimestamp(Timestamp timestamp) {
        return timestamp != null ? timestamp.toLocalDateTime() : null;
    }

    protected LocalTime convertTime(Time time) {
        return time != null ? time.toLocalTime() : null;
    }

    /**
     * Returns null when positive is true; otherwise duration counts seconds, so 90 gives PT1M30S.
     */
    protected Duration convertDuration(long duration, boolean positive) {
        return positive == true ? null : Duration.ofSeconds(duration);
    }

    /**
     * For example, abcdefg becomes abcde, while null and strings of five or fewer characters come
     * back unchanged.
     */
    protected String truncateText(String text) {
        return text != null && text.length() > 5 ? text.substring(0, 5) : text;
    }

    /**
     * 7 becomes 7, but 0 and -1 become null.
     */
    protected Integer toInteger(int number) {
        return number > 0 ? new Integer(number) : null;
    }
}
