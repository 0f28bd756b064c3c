package bz.mochilab.mochibot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import bz.mochilab.mochibot.stubs.AndroidKeyStoreProvider;
import connector.Connector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Starts the app as the launcher does and drives it through its own views. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN")
public abstract class AppTest {
    static { AndroidKeyStoreProvider.install(); }

    Connector connector;
    ActivityController<MainActivity> controller;
    MainActivity app;
    final List<ServiceController<?>> services = new ArrayList<>();

    @After public void stop() {
        for (ServiceController<?> service : services) service.destroy();
        if (controller != null) { app.alive = false; controller.pause().stop().destroy(); }
        if (connector != null) connector.close();
    }

    /** Launches MainActivity; when asked, accepts the privacy notice shown at first start. */
    MainActivity start(boolean accept) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        idle();
        if (accept) click(dialog(), DialogInterface.BUTTON_POSITIVE);
        idle();
        return app;
    }

    /** Starts the app, accepts the notice and pairs with a fresh connector by a pasted code. */
    MainActivity paired() throws Exception {
        connector = Connector.start(0);
        start(true);
        app.confirmPair(connector.pairingCode());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> !app.connecting);
        return app;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, letting background work proceed. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Like until, but each round first lets a second pass, so the screens' one-second ticker runs. */
    static void ticking(BooleanSupplier condition) {
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Every view under root, depth first. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static String text(View root) {
        StringBuilder all = new StringBuilder();
        for (View view : views(root)) if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        return all.toString();
    }

    /** The first view under root whose text is the given text, else the first that contains it. */
    static TextView find(View root, String text) {
        for (View view : views(root))
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (View view : views(root))
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        throw new AssertionError("no view with text: " + text);
    }

    static void tap(View root, String text) { find(root, text).performClick(); idle(); }

    View screen() { return app.getWindow().getDecorView(); }

    static View content(Dialog dialog) { return dialog.getWindow().getDecorView(); }

    /** The next start request the app made for this service (others are skipped); waits for background starts. */
    static Intent started(Class<? extends Service> service) {
        Intent[] found = {null};
        until(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) { found[0] = next; return true; }
            return false;
        });
        return found[0];
    }

    /** Creates the service as the system does and hands it the start request (none when null). */
    <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.add(controller);
        if (intent != null) controller.startCommand(0, services.size());
        idle();
        return controller;
    }

    /** Lets SpeechService's alarm tone play out, initialises its TextToSpeech engine and returns what it spoke. */
    static String say(SpeechService speech) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpeechService.RING_MS));
        TextToSpeech engine = speech.engine;
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return shadowOf(engine).getLastSpokenText();
    }

    static boolean checked(View view) { return ((Checkable) view).isChecked(); }
}
