/*
 * Builds its layout in code and shows it over the lock screen: a title, the reminder text from the
 * launching intent's "text" extra, and two buttons. Each button sends its action, "stop" or
 * "snooze", to SpeechService as the intent action and then closes the activity, so the service
 * decides what stopping or snoozing does.
 */
package bz.mochilab.mochibot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen stop/snooze surface shown when an alarm fires. */
public class AlarmActivity extends Activity {
    /**
     * Wraps the base context through I18n.localized before anything else uses it, so resources
     * follow the app's language choice.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(I18n.localized(base)); }
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Show over the lock screen and turn the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // These padding values are raw pixels, unlike the button sizes below, which are scaled by
        // screen density.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(32, 48, 32, 48); root.setBackgroundColor(0xFF17213A);
        TextView title = new TextView(this); title.setText(I18n.t("MochiBot\n提醒时间到了") + "\n" + AppUpdates.text("AI 合成语音", "AI-generated speech")); title.setTextColor(0xFFC5DCF4); title.setTextSize(22); root.addView(title);
        TextView text = new TextView(this); text.setText(getIntent().getStringExtra("text")); text.setTextSize(30); text.setTextColor(0xFFFFFFFF); text.setPadding(0,48,0,48); root.addView(text);
        for (String action : new String[]{"stop","snooze"}) {
            Button b = new Button(this); b.setText(I18n.t(action.equals("stop") ? "已知道 · 停止" : "推迟10分钟再提醒"));
            // The lambda captures the loop's own action string, so each button sends its own
            // action; finish() runs right after the request and does not wait for the service.
            b.setOnClickListener(v -> { startService(new Intent(this, SpeechService.class).setAction(action)); finish(); });
            b.setAllCaps(false); b.setTextSize(16); b.setTextColor(MainActivity.TEXT);
            // Converts 52 dp to pixels with rounding; at density 2.0 this gives (int) 104.5 = 104.
            b.setMinHeight((int)(52 * getResources().getDisplayMetrics().density + .5f));
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each button spans the
            // screen with an 8 dp gap above it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = (int)(8 * getResources().getDisplayMetrics().density + .5f); root.addView(b, params);
        }
        setContentView(root);
    }
}
