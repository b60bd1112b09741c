/*
 * Stand-in for the host framework, not the real one: dates as metadata writes them.
 */
package org.apache.tika.utils;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

/**
 * Turns dates written by documents into ISO-8601 metadata dates.
 */
public final class TikaDates {

    /** A year, a day, or a day with a time and its offset. */
    private static final DateTimeFormatter WRITTEN = DateTimeFormatter.ofPattern("uuuu[-MM-dd['T'HH:mm[:ss]XXX]]");

    private TikaDates() {
    }

    /**
     * A time with an offset becomes UTC, e.g. {@code 2010-05-12T08:30:00+02:00} gives
     * {@code 2010-05-12T06:30:00Z}; a day or a year is kept as it is. Anything else gives null.
     */
    public static String toMetadataString(String date) {
        try {
            TemporalAccessor parsed =
                    WRITTEN.parseBest(date.trim(), OffsetDateTime::from, LocalDate::from, Year::from);
            return parsed instanceof OffsetDateTime time ? time.toInstant().toString() : parsed.toString();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
