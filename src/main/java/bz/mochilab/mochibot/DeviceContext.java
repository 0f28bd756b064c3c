/*
 * Reads the stored time zone and city preferences under "context." and turns them into what is
 * sent and shown: capture builds a JSON object and summary a three-line text. Each stored value
 * goes through DeviceContextPolicy; an invalid zone falls back to the device default and an
 * invalid city becomes empty.
 */
package bz.mochilab.mochibot;

import android.content.Context;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

final class DeviceContext {
    static final String PREFIX = "context.";

    private DeviceContext() {}

    static String zone(Context context) {
        // An empty stored value means follow the device, so the system default zone is validated
        // instead.
        String value = Store.prefs(context).getString(PREFIX + "timeZone", "");
        try {
            return DeviceContextPolicy.zone(value.isEmpty()
                    ? ZoneId.systemDefault().getId() : value);
        } catch (RuntimeException ignored) {
            return ZoneId.systemDefault().getId();
        }
    }

    static String city(Context context) {
        try {
            return DeviceContextPolicy.city(Store.prefs(context)
                    .getString(PREFIX + "city", ""));
        } catch (RuntimeException ignored) { return ""; }
    }

    static JSONObject capture(Context context) throws Exception {
        JSONObject value = new JSONObject()
                .put("timeZone", zone(context))
                .put("observedAt", Instant.ofEpochMilli(
                        System.currentTimeMillis()).toString());
        String city = city(context);
        // The city key is left out entirely when no valid city is stored.
        if (!city.isEmpty()) value.put("city", city);
        return value;
    }

    static String summary(Context context) {
        String city = city(context);
        // The label depends only on whether a zone is stored, so an invalid stored zone still
        // reads as selected while the device zone is shown.
        String source = Store.prefs(context).getString(PREFIX + "timeZone", "").isEmpty()
                ? AppUpdates.text("跟随手机", "Follow device")
                : AppUpdates.text("手动时区", "Selected time zone");
        String time = ZonedDateTime.now(ZoneId.of(zone(context)))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        return source + " · " + zone(context) + "\n"
                + time + "\n"
                + (city.isEmpty() ? AppUpdates.text("未设置城市", "No city selected")
                : AppUpdates.text("城市：", "City: ") + city);
    }
}
