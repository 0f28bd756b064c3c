/*
 * Holds a validated local reminder schedule and computes its next firing time. The constructor
 * rejects unknown recurrence names, out-of-range times and bad weekdays, and it packs the weekdays
 * into a bit mask. nextOccurrence then returns the epoch millis of the next firing after a given
 * instant in a given zone, or 0 when there is none.
 */
package bz.mochilab.mochibot;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.util.List;

public final class LocalReminderSchedule {
    public static final String ONCE = "once";
    public static final String DAILY = "daily";
    public static final String WEEKDAYS = "weekdays";
    public static final String SELECTED = "selectedWeekdays";

    public final String recurrence;
    public final int hour;
    public final int minute;
    public final int weekdayMask;
    public final long onceAt;
    public final boolean enabled;

    public LocalReminderSchedule(String recurrence, int hour, int minute, int[] weekdays,
            long onceAt, boolean enabled) {
        if (!ONCE.equals(recurrence) && !DAILY.equals(recurrence)
                && !WEEKDAYS.equals(recurrence) && !SELECTED.equals(recurrence)) {
            throw new IllegalArgumentException("recurrence");
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("local-time");
        }
        int mask = 0;
        if (weekdays != null) {
            for (int weekday : weekdays) {
                if (weekday < 1 || weekday > 7) {
                    throw new IllegalArgumentException("weekday");
                }
                // Weekday 1 (Monday) sets bit 0 and weekday 7 sets bit 6; for example, {1, 3, 3}
                // gives 0b101 = 5, so duplicates collapse.
                mask |= 1 << (weekday - 1);
            }
        }
        if (SELECTED.equals(recurrence) && mask == 0) {
            throw new IllegalArgumentException("empty-weekdays");
        }
        if (ONCE.equals(recurrence) && onceAt <= 0) {
            throw new IllegalArgumentException("once-at");
        }
        this.recurrence = recurrence;
        this.hour = hour;
        this.minute = minute;
        this.weekdayMask = mask;
        this.onceAt = onceAt;
        this.enabled = enabled;
    }

    /**
     * Returns 0 when the schedule is disabled or no date qualifies; once schedules ignore the zone
     * and return onceAt only if it is strictly later than now.
     */
    public long nextOccurrence(long now, ZoneId zone) {
        if (!enabled) {
            return 0;
        }
        if (ONCE.equals(recurrence)) {
            return onceAt > now ? onceAt : 0;
        }
        if (zone == null) {
            throw new IllegalArgumentException("zone");
        }
        LocalDate first = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        // Scans 15 local dates starting today. For daily at 09:00 with now Wednesday 10:00,
        // today's candidate is not after now, so Thursday 09:00 is returned.
        for (int offset = 0; offset < 15; offset++) {
            LocalDate date = first.plusDays(offset);
            int day = date.getDayOfWeek().getValue();
            if (WEEKDAYS.equals(recurrence) && day > 5) {
                continue;
            }
            if (SELECTED.equals(recurrence) && (weekdayMask & (1 << (day - 1))) == 0) {
                continue;
            }
            LocalDateTime local = LocalDateTime.of(date, LocalTime.of(hour, minute));
            List<ZoneOffset> validOffsets = zone.getRules().getValidOffsets(local);
            long candidate;
            if (validOffsets.isEmpty()) {
                // Local time falls into a gap: fire at the transition instant
                ZoneOffsetTransition transition = zone.getRules().getTransition(local);
                if (transition == null) {
                    continue;
                }
                candidate = transition.getInstant().toEpochMilli();
            } else {
                // In an overlap the first listed valid offset is used, so only one of the two
                // possible instants is chosen.
                candidate = local.toInstant(validOffsets.get(0)).toEpochMilli();
            }
            // The candidate must still fall on the scanned local date and be strictly after now;
            // otherwise the next date is tried.
            if (Instant.ofEpochMilli(candidate).atZone(zone).toLocalDate().equals(date)
                    && candidate > now) {
                return candidate;
            }
        }
        return 0;
    }
}
