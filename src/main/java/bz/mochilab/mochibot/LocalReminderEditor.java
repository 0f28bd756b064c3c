/*
 * Builds the dialog for creating or editing one local reminder, plus the summary text and list
 * rows that display stored reminders. show lays out a text field, a repeat spinner, date and time
 * pickers and weekday boxes. They all share one Calendar and one mutable id slot that the save
 * handler reads at the end. Validation failures are written to the status label while the dialog
 * stays open. summary turns a stored reminder object into display lines. list builds one row per
 * stored reminder, and each row's menu reopens show, toggles pausing, or deletes after a
 * confirmation.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalReminderEditor {
    /**
     * Stored repeat values. Their order must match names() and the spinner positions, because show
     * tests position 0 for the date button and 3 for the weekday boxes, and the save handler
     * indexes this array by the spinner position.
     */
    private static final String[] MODES = {"once", "daily", "weekdays",
            "selectedWeekdays"};

    private static String localized(String zh, String en) {
        return AppUpdates.text(zh, en);
    }

    /**
     * Labels for the spinner and summary, built on each call so they follow the current language;
     * entry i describes MODES[i].
     */
    private static String[] names() {
        return new String[] {localized("仅一次", "Once"), localized("每天", "Daily"),
                localized("周一至周五", "Monday–Friday"), localized("自选星期", "Selected weekdays")};
    }

    /**
     * Opens the editor; old is null for a new reminder, otherwise the stored reminder whose id,
     * text, time, repeat and weekdays prefill the fields.
     */
    static void show(MainActivity activity, JSONObject old) {
        // Nothing is shown when the activity reports that alarm permission is not available.
        if (!activity.ensureAlarmPermission()) {
            return;
        }
        PrivacyNotice.notificationPermission(activity);
        // One-element array so the save lambda can replace the id; 0 means there is no stored
        // reminder to update.
        final int[] id = {old == null ? 0 : old.optInt("id")};
        Calendar calendar = Calendar.getInstance();
        // The default time is one hour ahead (60 × 60000 ms = 3,600,000 ms), which is also used
        // when an existing reminder has no at value.
        calendar.setTimeInMillis(old == null ? System.currentTimeMillis() + 60 * 60000L
                : old.optLong("at", System.currentTimeMillis() + 60 * 60000L));
        // For an existing reminder, the stored hour and minute override the clock part of at, so a
        // recurring reminder reopens at its chosen local time on whatever date at holds.
        if (old != null) {
            calendar.set(Calendar.HOUR_OF_DAY,
                    old.optInt("hour", calendar.get(Calendar.HOUR_OF_DAY)));
            calendar.set(Calendar.MINUTE,
                    old.optInt("minute", calendar.get(Calendar.MINUTE)));
        }
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = activity.vertical();
        content.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));
        scrollView.addView(content);

        EditText text = activity.field(localized("提醒内容", "Reminder"),
                old == null ? "" : old.optString("text"));
        text.setSingleLine(false);
        text.setMaxLines(4);
        content.addView(text);

        Spinner mode = new Spinner(activity);
        mode.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, names()));
        // Missing or unknown repeat values leave position 0, once, selected.
        int selectedMode = 0;
        for (int index = 0; index < MODES.length; index++) {
            if (old != null && MODES[index].equals(old.optString("repeat", "once"))) {
                selectedMode = index;
            }
        }
        mode.setSelection(selectedMode);
        content.addView(mode);

        TextView status = activity.label("", 13, MainActivity.MUTED);
        // The picker writes into the shared calendar, so the date chosen here is what the save
        // handler reads; DatePickerDialog reports a zero-based month, which matches Calendar.set,
        // and it opens on the calendar's current date.
        Button date = activity.button("", () -> new DatePickerDialog(activity,
                (picker, year, month, day) -> {
                    calendar.set(year, month, day);
                    status.setText(DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime()));
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show());
        date.setText(localized("选择日期", "Choose date"));
        content.addView(date);
        // The time picker runs in 24-hour mode and changes only hour and minute in the shared
        // calendar, leaving the date untouched.
        content.addView(activity.button(localized("选择时间", "Choose time"),
                () -> new TimePickerDialog(activity, (picker, hour, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    status.setText(DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime()));
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                true).show()));

        LinearLayout dayBox = activity.vertical();
        String[] daysZh = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
        String[] daysEn = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
                "Saturday", "Sunday"};
        // Index 0 to 6 holds Monday to Sunday and is stored as 1 to 7, the same Monday = 1
        // numbering that LocalReminderSchedule tests against DayOfWeek values.
        CheckBox[] days = new CheckBox[7];
        JSONArray selected = old == null ? null : old.optJSONArray("weekdays");
        for (int day = 0; day < 7; day++) {
            days[day] = new CheckBox(activity);
            days[day].setText(localized(daysZh[day], daysEn[day]));
            boolean checked = false;
            if (selected != null) {
                for (int selectedIndex = 0; selectedIndex < selected.length();
                        selectedIndex++) {
                    // A box is checked when any stored weekday equals day + 1; for example, stored
                    // [1, 5] checks Monday and Friday.
                    checked = checked || selected.optInt(selectedIndex) == day + 1;
                }
            }
            days[day].setChecked(checked);
            dayBox.addView(days[day]);
        }
        content.addView(dayBox);
        // The date button is shown only for once and the weekday boxes only for selectedWeekdays;
        // the recurring modes take just the time from the calendar.
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View itemView, int position,
                    long rowId) {
                date.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                dayBox.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {}
        });
        status.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(calendar.getTime()));
        content.addView(status);
        content.addView(activity.label(localized(
                "按手机当前时区执行。修改时区后，循环提醒仍在当地所选时间执行；不会补播错过的日期。本机提醒不调用AI。",
                "Uses the device time zone. Recurring reminders keep their chosen local time after a zone change; missed dates are not replayed. Local reminders do not call AI."),
                13, MainActivity.MUTED));

        // The positive button gets a null listener here and its real handler only after the dialog
        // is shown, because a builder listener closes the dialog on every click, including one
        // that fails validation.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(localized(id[0] == 0 ? "新建本机提醒" : "编辑本机提醒",
                        id[0] == 0 ? "New local reminder" : "Edit local reminder"))
                .setView(scrollView)
                .setNegativeButton(I18n.t("取消"), null)
                .setPositiveButton(localized("保存", "Save"), null)
                .create();
        dialog.setOnShowListener(listener -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    try {
                        // Each failure below throws an Exception whose message lands in the status
                        // label, which keeps the dialog open for correction.
                        String reminder = text.getText().toString().trim();
                        if (reminder.isEmpty()) {
                            throw new Exception(localized("请填写提醒内容", "Enter reminder text"));
                        }
                        String value = MODES[mode.getSelectedItemPosition()];
                        ArrayList<Integer> chosen = new ArrayList<>();
                        for (int day = 0; day < 7; day++) {
                            if (days[day].isChecked()) {
                                chosen.add(day + 1);
                            }
                        }
                        if (value.equals("selectedWeekdays") && chosen.isEmpty()) {
                            throw new Exception(localized("请至少选择一天。",
                                    "Select at least one weekday."));
                        }
                        // Weekdays are passed only for selectedWeekdays; checked boxes under any
                        // other mode are dropped, giving an empty array.
                        int[] selectedDays = new int[value.equals("selectedWeekdays")
                                ? chosen.size() : 0];
                        for (int index = 0; index < selectedDays.length; index++) {
                            selectedDays[index] = chosen.get(index);
                        }
                        // Seconds and milliseconds are cleared so the reminder fires on the minute
                        // boundary rather than at the second the editor was opened.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // Holds the Alarms class lock across the lookup, the id choice and the
                        // write, so no other block synchronized on Alarms.class runs between them.
                        synchronized (Alarms.class) {
                            // An id that find no longer locates is cleared so this save takes the
                            // add path; that covers a reminder deleted meanwhile or a number left
                            // in the slot by an earlier failed save.
                            if (id[0] != 0 && Alarms.find(activity, id[0]) == null) {
                                id[0] = 0;
                            }
                            // Existing id (0 for a new reminder) before a new id is reserved
                            int current = id[0];
                            if (current == 0) {
                                // For a new reminder the slot holds one past the stored
                                // alarmCounter, or 101 when none is stored; current stays 0, so
                                // the add calls below are still chosen.
                                id[0] = Store.prefs(activity).getInt("alarmCounter", 100) + 1;
                            }
                            if (value.equals("once")) {
                                // Only once reminders must lie in the future; recurring ones use
                                // just hour and minute, so a past date is accepted for them.
                                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                                    throw new Exception(localized("请选择未来时间", "Choose a future time"));
                                }
                                if (current == 0) {
                                    Alarms.add(activity, calendar.getTimeInMillis(), reminder);
                                } else {
                                    Alarms.update(activity, current, calendar.getTimeInMillis(),
                                            reminder, value, new int[0]);
                                }
                            } else {
                                if (current == 0) {
                                    Alarms.addRecurring(activity, calendar.get(Calendar.HOUR_OF_DAY),
                                            calendar.get(Calendar.MINUTE), reminder, value,
                                            selectedDays);
                                } else {
                                    Alarms.updateRecurring(activity, current,
                                            calendar.get(Calendar.HOUR_OF_DAY),
                                            calendar.get(Calendar.MINUTE), reminder, value,
                                            selectedDays);
                                }
                            }
                        }
                        // The dialog closes only on success; the catch below leaves it open with
                        // the error text.
                        dialog.dismiss();
                        activity.render();
                    } catch (Exception error) {
                        status.setText(localized("未完成：", "Not completed: ") + error.getMessage());
                        activity.render();
                    }
                }));
        dialog.show();
    }

    /**
     * Builds the display text: the repeat label, the stored weekday numbers for selectedWeekdays,
     * the schedule state, and optional next-fire and snooze lines. For example, selectedWeekdays
     * with weekdays [1,3], no state, enabled and at > 0 gives "Selected weekdays (1,3) · Enabled",
     * followed by a "Next:" line.
     */
    static String summary(JSONObject alarm) {
        String repeat = alarm.optString("repeat", "once");
        // Repeat values not found in MODES keep the Once label.
        String value = names()[0];
        for (int index = 0; index < MODES.length; index++) {
            if (MODES[index].equals(repeat)) {
                value = names()[index];
            }
        }
        if (repeat.equals("selectedWeekdays")) {
            JSONArray days = alarm.optJSONArray("weekdays");
            StringJoiner labels = new StringJoiner(",");
            if (days != null) {
                for (int index = 0; index < days.length(); index++) {
                    labels.add(String.valueOf(days.optInt(index)));
                }
            }
            value += " (" + labels + ")";
        }
        // Any state other than paused, missed or unavailable, including a missing one, is shown as
        // enabled.
        String state = alarm.optString("scheduleState", "scheduled");
        value += " · " + localized(
                state.equals("paused") ? "已暂停" :
                state.equals("missed") ? "已错过" :
                state.equals("unavailable") ? "未能登记，请检查权限" : "已启用",
                state.equals("paused") ? "Paused" :
                state.equals("missed") ? "Missed" :
                state.equals("unavailable") ? "Could not schedule; check permissions" : "Enabled");
        // The next time appears only when the reminder is enabled (a missing flag counts as
        // enabled) and at is positive; a pending snooze follows on its own line as a time only.
        if (alarm.optBoolean("enabled", true) && alarm.optLong("at") > 0) {
            value += "\n" + localized("下次：", "Next: ")
                    + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(alarm.optLong("at")));
        }
        if (alarm.optLong("snoozeAt") > 0) {
            value += "\n" + localized("稍后提醒：", "Snoozed: ")
                    + DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new Date(alarm.optLong("snoozeAt")));
        }
        return value;
    }

    /**
     * Adds one row per stored reminder to parent, or a single hint label when none are stored;
     * entries that are not JSON objects are skipped.
     */
    static void list(MainActivity activity, LinearLayout parent) {
        JSONArray alarms = Store.array(activity, "alarms");
        if (alarms.length() == 0) {
            parent.addView(activity.label(localized(
                    "暂无本机提醒。支持每天、工作日或自选星期重复。",
                    "No local reminders. Repeat daily, on weekdays or selected days."),
                    13, MainActivity.MUTED));
            return;
        }
        for (int index = 0; index < alarms.length(); index++) {
            JSONObject alarm = alarms.optJSONObject(index);
            if (alarm == null) {
                continue;
            }
            int id = alarm.optInt("id");
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.TOP);
            LinearLayout copy = activity.vertical();
            TextView title = activity.label(alarm.optString("text"), 16, MainActivity.TEXT);
            title.setPadding(0, activity.dp(12), 0, activity.dp(4));
            copy.addView(title);
            copy.addView(activity.label(summary(alarm), 13, MainActivity.MUTED));
            // Zero width with weight 1 lets the text column take all the space left beside the
            // fixed 48 dp action button.
            row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button actions = activity.button("⋯", () -> {
                PopupMenu menu = new PopupMenu(activity, row);
                // Item ids 1, 2 and 3 select edit, pause/resume and delete in the click handler
                // below; any other id would take the delete branch.
                menu.getMenu().add(0, 1, 0, localized("编辑", "Edit"));
                menu.getMenu().add(0, 2, 1, localized(
                        alarm.optBoolean("enabled", true) ? "暂停" : "恢复",
                        alarm.optBoolean("enabled", true) ? "Pause" : "Resume"));
                menu.getMenu().add(0, 3, 2, localized("删除", "Delete"));
                menu.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == 1) {
                        // Edit reloads the reminder by id instead of passing the row's object, so
                        // the editor sees current data; if find returns null, show opens as a new
                        // reminder.
                        show(activity, Alarms.find(activity, id));
                    } else if (item.getItemId() == 2) {
                        try {
                            // Toggles from the enabled flag captured when this row was built,
                            // treating a missing flag as enabled.
                            Alarms.setEnabled(activity, id, !alarm.optBoolean("enabled", true));
                            activity.render();
                        } catch (Exception error) {
                            activity.error(error);
                            activity.render();
                        }
                    } else {
                        // Deleting asks for confirmation first; only the positive button removes
                        // the reminder and redraws the list.
                        new AlertDialog.Builder(activity)
                                .setTitle(localized("删除此本机提醒？", "Delete this local reminder?"))
                                .setNegativeButton(I18n.t("取消"), null)
                                .setPositiveButton(localized("删除", "Delete"),
                                        (dialog, ignored) -> {
                                    Alarms.remove(activity, id);
                                    activity.render();
                                })
                                .show();
                    }
                    return true;
                });
                menu.show();
            });
            actions.setContentDescription(localized("提醒操作", "Reminder actions"));
            row.addView(actions, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
            parent.addView(row);
        }
    }
}
