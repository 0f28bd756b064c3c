/*
 * Validates a time zone id and a city name, returning the normalized value or throwing
 * IllegalArgumentException.
 */
package bz.mochilab.mochibot;

import java.time.ZoneId;

final class DeviceContextPolicy {
    private DeviceContextPolicy() {}

    static String zone(String value) {
        String zone = value == null ? "" : value.trim();
        // Empty or over-80-character input is rejected before ZoneId.of, which throws its own
        // runtime exception for unknown ids.
        if (zone.isEmpty() || zone.length() > 80) {
            throw new IllegalArgumentException("Invalid time zone");
        }
        return ZoneId.of(zone).getId();
    }

    static String city(String value) {
        String city = value == null ? "" : value.trim();
        // An empty city is allowed; only length and line breaks are limited.
        if (city.length() > 120) {
            throw new IllegalArgumentException("City is too long");
        }
        for (int i = 0; i < city.length(); i++) {
            int code = city.charAt(i);
            // Rejects control characters and the Unicode line and paragraph separators, so a city
            // always fits on one line.
            if (Character.isISOControl(code) || code == '\u2028' || code == '\u2029') {
                throw new IllegalArgumentException("City must be a single line");
            }
        }
        return city;
    }
}
