/*
 * Lets the user choose a time zone and an optional city for chat context, and detects the city
 * from the phone's coarse network location by reverse geocoding. open builds an Editor dialog and
 * keeps it in a weak static reference, so permissionResult can resume detection after the location
 * permission prompt. refreshOnSettings runs the same detection without a dialog when automatic
 * refresh is on, and stores what it finds. Both paths reach the single static Lookup through
 * locate, which turns away a second concurrent lookup. A Lookup reports at most once, through its
 * Result, and both callers drop the result if the workspace scope or connection generation
 * captured at the start has changed.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TimePlaceSettings {
    /**
     * Every user-facing string in this class passes a Chinese and English pair here, and
     * AppUpdates.text chooses between them.
     */
    private static String localize(String chinese, String english) {
        return AppUpdates.text(chinese, english);
    }
    /**
     * Request code sent with the editor's coarse-location permission request; the grant is then
     * handled in permissionResult.
     */
    static final int PERMISSION = 42;
    /**
     * Holds the one running lookup shared by the editor and the silent refresh. locate sets it,
     * and finish or cancel clears it.
     */
    private static Lookup lookup;
    private static WeakReference<Editor> active = new WeakReference<>(null);

    /**
     * city is null when detection fails or is busy. message is null after a successful geocode.
     */
    interface Result { void accept(String city, String message); }

    /**
     * Backs one open settings dialog. scope and generation are captured at construction, so a save
     * or a detection result can tell that the workspace was switched while the dialog was open.
     * The view fields are set in show and later read by locate and permissionResult.
     */
    private static final class Editor {
        final MainActivity activity;
        final String scope;
        final String generation;

        Editor(MainActivity activity) {
            this.activity = activity;
            scope = ConversationArchive.scope(activity);
            generation = Store.prefs(activity).getString("connection.generation",
                    "");
        }
        AlertDialog dialog;
        Switch automatic;
        EditText city;
        TextView state;

        void show() {
            ScrollView scroll = new ScrollView(activity);
            LinearLayout page = activity.vertical();
            page.setPadding(activity.dp(20), activity.dp(12),
                    activity.dp(20), activity.dp(12)); scroll.addView(page);
            Switch followDevice = new Switch(activity);
            followDevice.setText(localize("时区跟随手机", "Follow device time zone"));
            // An empty stored time zone means follow the device, and saving with this switch on
            // writes exactly that.
            followDevice.setChecked(Store.prefs(activity).getString("context.timeZone",
                    "").isEmpty()); page.addView(followDevice);
            AutoCompleteTextView zone = new AutoCompleteTextView(activity);
            zone.setTextSize(15); zone.setSingleLine(true);
            zone.setHint(localize("选择或搜索时区", "Choose or search a time zone"));
            // Shows the zone currently in effect even while following the device. The field is
            // only disabled, so its text is ignored on save while the switch is on.
            zone.setText(DeviceContext.zone(activity));
            zone.setEnabled(!followDevice.isChecked());
            // Lists all zone IDs known to java.time in sorted order for the dropdown; a threshold
            // of 1 shows suggestions after one typed character.
            ArrayList<String> zones = new ArrayList<>(ZoneId.getAvailableZoneIds());
            Collections.sort(zones); zone.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_dropdown_item_1line, zones));
            zone.setThreshold(1); page.addView(zone);
            followDevice.setOnCheckedChangeListener((button, followed)
                    -> zone.setEnabled(!followed));
            page.addView(activity.label(localize("城市用于本次聊天与地点相关任务；不会自动写入助手长期记忆。",
                    "The city provides context for chats and location-related tasks. It is not automatically saved as the assistant's long-term memory."), 13, MainActivity.MUTED));
            city = activity.field(localize("所在城市（选填）", "City (optional)"),
                    DeviceContext.city(activity)); page.addView(city);
            automatic = new Switch(activity);
            automatic.setText(localize("进入设置时自动更新城市", "Refresh city automatically in Settings"));
            automatic.setChecked(Store.prefs(activity).getBoolean("context.autoCity",
                    false)); page.addView(automatic);
            page.addView(state = activity.label(DeviceContext.summary(activity),
                    13, MainActivity.MUTED));
            page.addView(activity.button(localize("获取所在城市", "Get current city"), () ->
                    new AlertDialog.Builder(activity)
                            .setTitle(localize("获取城市", "Detect city"))
                            .setMessage(localize("使用手机系统的近似位置及地理编码服务取得城市名，服务可能联网。MochiBot不保存或发送坐标给工作区；保存后的城市名会随新消息发送到当前工作区和AI服务。请核对城市后保存。",
                                    "Uses the phone's approximate location and geocoding service, which may use the network. MochiBot does not save or send coordinates to the workspace. Once saved, the city name accompanies new messages to your workspace and AI provider. Review the city before saving."))
                            .setNegativeButton(I18n.t("取消"), null)
                            .setPositiveButton(localize("继续", "Continue"), (ignored, id) -> {
                                // Asks for coarse location only when it is missing. Otherwise
                                // detection starts at once.
                                if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) activity.requestPermissions(
                                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                        PERMISSION);
                                else locate();
                            }).show()));
            // Clearing also turns off automatic refresh, so once saved, a later Settings visit
            // does not fill the city back in.
            page.addView(activity.button(localize("清空城市", "Clear city"), () -> {
                city.setText(""); automatic.setChecked(false);
            }));
            // The Save button gets no listener here and is replaced in the show listener.
            // AlertDialog's own positive handler would dismiss the dialog even when validation
            // fails.
            dialog = new AlertDialog.Builder(activity).setTitle(localize("时间与位置", "Time and location"))
                    .setView(scroll)
                    .setNegativeButton(I18n.t("取消"), null)
                    .setPositiveButton(localize("保存", "Save"), null).create();
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                try {
                    // Refuses to save into a different workspace. If the scope or the connection
                    // generation changed after the editor was built, the exception is shown in the
                    // state label and the dialog stays open.
                    if (!scope.equals(ConversationArchive.scope(activity))
                            || !generation.equals(Store.prefs(activity).getString(
                                    "connection.generation", "")))
                        throw new IllegalStateException(localize("工作区已变化，请重新打开设置。",
                                "Workspace changed. Reopen settings."));
                    // Any exception DeviceContextPolicy throws for the typed zone or city lands in
                    // the catch below and keeps the dialog open.
                    String normalizedZone = followDevice.isChecked() ? ""
                            : DeviceContextPolicy.zone(zone.getText().toString());
                    String normalizedCity = DeviceContextPolicy.city(city.getText().toString());
                    // Automatic refresh needs the permission to be granted already, because
                    // refreshOnSettings returns early without it.
                    if (automatic.isChecked() && activity.checkSelfPermission(
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)
                        throw new IllegalArgumentException(localize("请先获取城市并授权定位，或关闭自动获取。",
                                "Detect a city and allow location first, or turn off automatic detection."));
                    // commit writes synchronously and reports failure, which becomes an
                    // IOException here. Stamping cityUpdatedAt also makes refreshOnSettings skip
                    // the next 15 minutes, even for a city typed by hand.
                    if (!Store.prefs(activity).edit().putString(
                            "context.timeZone", normalizedZone)
                            .putString("context.city", normalizedCity)
                            .putBoolean("context.autoCity", automatic.isChecked())
                            .putLong("context.cityUpdatedAt", System.currentTimeMillis()).commit())
                        throw new IOException(localize("设置未保存，请重试。", "Settings were not saved. Retry."));
                    dialog.dismiss();
                    activity.render();
                } catch (Exception e) {
                    // Every failure, including the workspace check, is reported here with the
                    // exception message on a second line.
                    state.setText(localize("请核对时区、城市和定位选项。",
                            "Check the time zone, city and location options.") + "\n" + e.getMessage());
                }
            }));
            dialog.setOnDismissListener(ignored -> {
                // Dismissal stops any lookup owned by this activity, including one started by
                // refreshOnSettings. active is cleared only if it still points to this editor, so
                // a newer editor is kept.
                cancel(activity); if (active.get() == this) active.clear();
            });
            dialog.show();
        }

        /**
         * If the shared lookup is already busy, the callback runs at once with a null city and a
         * busy message.
         */
        void locate() {
            state.setText(localize("正在获取城市…", "Detecting city…"));
            TimePlaceSettings.locate(activity, (resolvedCity, message) -> {
                // Results that arrive after dismissal or a workspace switch are dropped without
                // touching the views.
                if (!dialog.isShowing()
                        || !scope.equals(ConversationArchive.scope(activity))
                        || !generation.equals(Store.prefs(activity).getString(
                                "connection.generation", ""))) return;
                // A detected city only fills the field; nothing is stored until Save.
                if (resolvedCity != null) {
                    city.setText(resolvedCity);
                    message = localize("已获取城市，请核对并保存。",
                            "City detected. Review it and save.");
                }
                state.setText(message);
            });
        }
    }

    /**
     * The editor is held weakly, so the static field does not keep a closed dialog and its
     * activity alive.
     */
    static void open(MainActivity activity) {
        Editor editor = new Editor(activity);
        active = new WeakReference<>(editor); editor.show();
    }
    static void permissionResult(MainActivity activity, int[] results) {
        Editor editor = active.get();
        // Ignores results meant for another activity or for an editor whose dialog is gone.
        // results[0] is the single coarse-location permission the editor requested.
        if (editor == null || editor.activity != activity
                || !editor.dialog.isShowing()) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            editor.locate();
        else editor.state.setText(localize("未授权定位，可手动填写城市。",
                "Location was not allowed. Enter a city manually."));
    }
    /**
     * Stops the running lookup without calling its Result, and only when the lookup belongs to
     * this activity.
     */
    static void cancel(MainActivity activity) {
        if (lookup != null && lookup.activity == activity) { lookup.close();
            lookup = null; }
    }
    static void refreshOnSettings(MainActivity activity, TextView target) {
        // The silent refresh runs only when automatic city is enabled and permission is already
        // held; it never prompts.
        if (!Store.prefs(activity).getBoolean("context.autoCity", false)
                || activity.checkSelfPermission(
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return;
        // 距上次更新不足 15 分钟或距上次尝试不足 5 分钟时跳过；时钟回拨时照常刷新
        long sinceUpdate = System.currentTimeMillis()
                - Store.prefs(activity).getLong("context.cityUpdatedAt", 0);
        // Example: a save 600,000 ms ago returns here, while one 1,000,000 ms ago goes on to the
        // attempt check.
        if (sinceUpdate >= 0 && sinceUpdate < 900_000) return;
        long sinceAttempt = System.currentTimeMillis()
                - Store.prefs(activity).getLong("context.cityAttemptAt", 0);
        if (sinceAttempt >= 0 && sinceAttempt < 300_000) return;
        // The attempt time is stored before the lookup starts, so failures and timeouts still keep
        // retries five minutes apart.
        Store.prefs(activity).edit().putLong("context.cityAttemptAt",
                System.currentTimeMillis()).apply();
        // Captured now and compared in the callback, so a city found after a workspace switch is
        // discarded.
        String scope = ConversationArchive.scope(activity);
        String generation = Store.prefs(activity).getString("connection.generation",
                "");
        TimePlaceSettings.locate(activity, (city, message) -> {
            if (!scope.equals(ConversationArchive.scope(activity))
                    || !generation.equals(Store.prefs(activity).getString(
                    "connection.generation", ""))) return;
            // Only a found city is stored. A failure leaves the previous city and cityUpdatedAt
            // unchanged, so the next try is limited by cityAttemptAt alone.
            if (city != null) Store.prefs(activity).edit()
                    .putString("context.city", city)
                    .putLong("context.cityUpdatedAt",
                            System.currentTimeMillis()).commit();
            // The label is updated only while the activity is alive and the view is still
            // attached. After a successful geocode, message is null and nothing is appended.
            if (activity.alive && target.isAttachedToWindow())
                target.setText(DeviceContext.summary(activity)
                        + (message == null ? "" : "\n" + message));
        });
    }

    /**
     * A second caller gets an immediate null result instead of waiting.
     */
    private static void locate(MainActivity activity, Result result) {
        if (lookup != null) {
            result.accept(null, localize("正在获取城市…", "A city lookup is already running…"));
            return;
        }
        lookup = new Lookup(activity, result); lookup.start();
    }

    /**
     * Performs one coarse-location fix followed by one reverse geocode. It registers itself as the
     * location listener, posts deadline as a timeout, and ends through finish, which closes it and
     * reports to result.
     */
    private static final class Lookup implements LocationListener {
        final MainActivity activity; final Result result;
        final Runnable deadline = () -> finish(null,
                localize("暂时无法获取城市，可手动填写。", "City unavailable. Enter it manually."));
        LocationManager manager;
        /**
         * closed makes close and finish idempotent, so a late location, geocode or deadline does
         * nothing after the end. geocoding stops a second location update from starting another
         * geocode.
         */
        boolean closed; boolean geocoding;

        Lookup(MainActivity activity, Result result) {
            this.activity = activity; this.result = result;
        }
        void start() {
            try {
                // Any failure before the lookup is under way goes to the catch and is reported as
                // location unavailable: missing permission, no manager, a disabled network
                // provider or no geocoder.
                if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) throw new SecurityException();
                manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (manager == null || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || !Geocoder.isPresent()) throw new IllegalStateException();
                // The 20-second deadline is posted first, so it covers both the wait for a fix and
                // the geocode that follows.
                activity.handler.postDelayed(deadline, 20_000);
                Location lastKnown = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // 最近 15 分钟内的位置直接使用，否则请求新的位置
                long age = lastKnown == null ? -1
                        : SystemClock.elapsedRealtimeNanos() - lastKnown.getElapsedRealtimeNanos();
                // Example: a fix 600 seconds old is 600,000,000,000 ns, under the 900,000,000,000
                // ns limit, and is used immediately. An age of -1 for no fix, or any negative age,
                // falls through to a fresh request on the main looper.
                if (lastKnown != null && age >= 0 && age < 15 * 60 * 1_000_000_000L) onLocationChanged(lastKnown);
                else manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this,
                        activity.getMainLooper());
            } catch (Exception e) {
                finish(null, localize("手机定位服务不可用，可手动填写城市。",
                        "Your phone's location service is unavailable. Enter a city manually."));
            }
        }
        @Override public void onLocationChanged(Location location) {
            if (closed || geocoding) return;
            geocoding = true;
            // Updates are removed because one fix is enough. A failure to remove them is ignored,
            // since closed and geocoding already block repeats.
            try { manager.removeUpdates(this); } catch (Exception ignored) { }
            double latitude = location.getLatitude(), longitude = location.getLongitude();
            // getFromLocation blocks on the geocoding service, so it runs on the work executor.
            // The coordinates are copied out beforehand.
            activity.work.execute(() -> {
                String found = null;
                try {
                    List<Address> addresses = new Geocoder(activity.getApplicationContext(),
                            I18n.locale()).getFromLocation(
                            latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Falls back from locality to sub-admin area to admin area. Example: with
                        // no locality, sub-admin area A and country C, the result is "C · A"
                        // before DeviceContextPolicy.city handles it; with no country it is just
                        // "A".
                        String locality = address.getLocality();
                        if (locality == null || locality.trim().isEmpty())
                            locality = address.getSubAdminArea();
                        if (locality == null || locality.trim().isEmpty())
                            locality = address.getAdminArea();
                        if (locality != null && !locality.trim().isEmpty()) {
                            String country = address.getCountryName();
                            found = DeviceContextPolicy.city(
                                    (country == null ? "" : country + " · ") + locality);
                        }
                    }
                } catch (Exception ignored) { }
                String finalFound = found;
                // finish runs on the UI thread, so the static lookup and the caller's views are
                // touched from one thread.
                activity.runOnUiThread(() -> finish(finalFound,
                        finalFound == null ? localize("未找到城市，可手动填写。",
                                "No city was found. Enter it manually.") : null));
            });
        }
        /**
         * Turning the provider off during a lookup ends it with a manual-entry hint.
         */
        @Override public void onProviderDisabled(String provider) {
            finish(null, localize("定位已关闭，可手动填写城市。",
                    "Location is off. Enter a city manually."));
        }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        void close() {
            if (closed) return;
            // close does not clear the static lookup field; finish and cancel do that.
            closed = true; activity.handler.removeCallbacks(deadline);
            try { if (manager != null) manager.removeUpdates(this); } catch (Exception ignored) { }
        }
        void finish(String city, String message) {
            // The static field is cleared before result runs, so the callback may start a new
            // lookup. The result is skipped once the activity is no longer alive.
            if (closed) return; close(); if (lookup == this) lookup = null;
            if (activity.alive) result.accept(city, message);
        }
    }
}
