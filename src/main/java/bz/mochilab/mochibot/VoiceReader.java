/*
 * Shows a dialog that reads one reply aloud with the platform TextToSpeech engine, with play/pause
 * and a speed slider. open() builds the dialog and starts the engine, whose init callback picks
 * the language and installs a progress listener; speak() sends one chunk at a time, and each
 * finished chunk triggers the next from the listener. The session counter is shared state: close()
 * bumps it, and every queued callback compares it with the ticket captured in open() so that
 * callbacks from a replaced or closed engine do nothing. All state is changed on the UI thread;
 * engine callbacks hop there through runOnUiThread.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

final class VoiceReader {
    private final MainActivity activity;
    private TextToSpeech engine;
    private AlertDialog dialog;
    /**
     * currentId names the utterance in flight; listener events for any other id are ignored.
     */
    private String text = "", currentId = "";
    /**
     * offset is where the next speak() starts, range is the last reported spoken position,
     * chunkEnd is the exclusive end of the current chunk, utteranceStart maps engine offsets back
     * into text, sequence numbers utterance ids, session invalidates old callbacks.
     */
    private int offset, range, chunkEnd, utteranceStart, sequence, session;
    private float rate = 1f;
    private boolean ready, paused;

    VoiceReader(MainActivity activity) { this.activity = activity; }
    private static String translate(String chinese, String english) {
        return AppUpdates.text(chinese, english);
    }

    void open(String value) {
        close();
        // Taken after close() has bumped session, so only callbacks belonging to this opening
        // match it.
        int ticket = session;
        if (value == null || value.trim().isEmpty()) return;
        text = value; range = offset = 0; paused = true;
        LinearLayout out = activity.vertical(); out.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        TextView status = activity.label(translate("正在准备系统语音…", "Preparing system voice…"), 14, MainActivity.MUTED); out.addView(status);
        out.addView(activity.button(translate("播放／暂停", "Play / pause"), () -> {
            if (!ready) return;
            // Pausing stores the last reported position in offset, so resuming restarts near the
            // word being read rather than at the chunk start.
            if (!paused) { offset = range; engine.stop(); paused = true; status.setText(translate("已暂停", "Paused")); }
            else { if (offset >= text.length()) offset = 0; speak(); status.setText(translate("正在朗读", "Reading")); }
        }));
        out.addView(activity.label(translate("语速", "Speed"), 13, MainActivity.MUTED));
        SeekBar bar = new SeekBar(activity); bar.setMax(15); bar.setProgress(5); out.addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps progress 0..15 to rates 0.5..2.0; the default progress 5 gives 1.0.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { rate = .5f + progress / 10f; }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!ready) return; engine.setSpeechRate(rate);
                // Restart from the current position so the new rate applies immediately.
                if (!paused) { offset = range; speak(); }
            }
        });
        out.addView(activity.label(translate("离开App会停止朗读；不会保存音频。", "Reading stops when leaving the app. No audio is saved."), 12, MainActivity.MUTED));
        dialog = new AlertDialog.Builder(activity).setTitle(translate("朗读回复", "Read reply")).setView(out)
                .setPositiveButton(translate("停止并关闭", "Stop and close"), null).create();
        // Any dismissal, including the positive button, runs close(), which stops and shuts down
        // the engine.
        dialog.setOnDismissListener(item -> close()); dialog.show();
        engine = new TextToSpeech(activity.getApplicationContext(), initStatus -> activity.runOnUiThread(() -> {
            // Drops the init result if the reader was closed or reopened before the engine
            // finished starting.
            if (ticket != session || engine == null || dialog == null) return;
            if (initStatus != TextToSpeech.SUCCESS) { status.setText(translate("系统语音不可用，请检查文字转语音设置。", "System voice unavailable. Check text-to-speech settings.")); return; }
            int languageStatus = engine.setLanguage(I18n.english() ? Locale.US : Locale.SIMPLIFIED_CHINESE);
            // Playback stays disabled unless the language is usable; both the play button and the
            // slider check ready.
            ready = languageStatus != TextToSpeech.LANG_MISSING_DATA && languageStatus != TextToSpeech.LANG_NOT_SUPPORTED;
            status.setText(ready ? translate("点击播放开始朗读", "Tap Play to start") : translate("缺少所选语言的系统语音。", "The selected system voice is missing."));
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {}
                public void onRangeStart(String id, int start, int end, int frame) {
                    activity.runOnUiThread(() -> {
                        if (ticket != session || !id.equals(currentId)) return;
                        // start is relative to the chunk text, so adding utteranceStart gives a
                        // position in the whole reply; for example a chunk starting at 3999 with
                        // start 12 gives 4011, clamped to the text length.
                        range = Math.min(text.length(), utteranceStart + start);
                    });
                }
                public void onDone(String id) {
                    activity.runOnUiThread(() -> {
                        // An utterance that ends because of a pause or a newer speak() is ignored,
                        // so only a naturally finished chunk advances.
                        if (ticket != session || engine == null || !id.equals(currentId) || paused) return;
                        if (chunkEnd < text.length()) {
                            offset = chunkEnd;
                            speak();
                        } else {
                            paused = true;
                            offset = range = text.length();
                            status.setText(translate("朗读完成", "Finished"));
                        }
                    });
                }
                public void onError(String id) {
                    activity.runOnUiThread(() -> {
                        if (ticket == session && engine != null && id.equals(currentId)) {
                            paused = true;
                            status.setText(translate("朗读未完成，请重试。", "Reading did not finish. Retry."));
                        }
                    });
                }
            });
        })); }

    private void speak() {
        // Stops any current utterance and applies the rate again so a slider change takes effect
        // on the new chunk.
        engine.stop(); paused = false; range = offset; utteranceStart = offset; engine.setSpeechRate(rate);
        int maximum = TextToSpeech.getMaxSpeechInputLength();
        // One char is left below the engine limit; if the limit were 4000 and offset 0 on a
        // 10000-char reply, the chunk would cover 0..3999.
        chunkEnd = Math.min(text.length(), offset + maximum - 1);
        // Avoid splitting a surrogate pair at the chunk boundary.
        if (chunkEnd < text.length() && chunkEnd > offset
                && Character.isHighSurrogate(text.charAt(chunkEnd - 1))) chunkEnd--;
        // A fresh id per chunk lets the listener tell the current chunk from flushed ones.
        currentId = "reply-" + ++sequence;
        if (engine.speak(text.substring(offset, chunkEnd), TextToSpeech.QUEUE_FLUSH, null, currentId) == TextToSpeech.ERROR) {
            paused = true; activity.toast(translate("系统语音暂不可用。", "System voice is unavailable."));
        }
    }

    void close() {
        // Bumping session first makes every pending callback stale before the engine is released;
        // ready false blocks the buttons until a new engine initialises.
        session++; ready = false; paused = true; TextToSpeech old = engine; engine = null;
        if (old != null) { old.stop(); old.shutdown(); }
        AlertDialog current = dialog; dialog = null;
        // Clearing dialog before dismissing means the dismiss listener's own close() call finds
        // nothing left to dismiss.
        if (current != null && current.isShowing()) current.dismiss();
    }
}
