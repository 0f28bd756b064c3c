/*
 * Adds the app language and speech language buttons to the settings list, each labelled with the
 * current choice, and opens a single-choice dialog for each. Picking an app language stores it,
 * notes the page to show after the restart, calls Alarms.channels and recreates the activity.
 * Picking a speech language saves the preference and renders the activity again.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.Arrays;

public final class LanguageSettings {
    /**
     * Index-aligned with appLabels(). Both arrays must keep the same order and length.
     */
    private static final String[] APP_VALUES={"system","zh-CN","en"};
    /**
     * Index-aligned with speechLabels().
     */
    private static final String[] SPEECH_VALUES={"auto","app","zh-CN","en"};

    private static boolean english(){return I18n.english();}
    private static String text(String chinese,String english){return english()?english:chinese;}
    private static String[] appLabels(){return english()
            ?new String[]{"System","Simplified Chinese","English"}
            :new String[]{"跟随系统","简体中文","英语"};}
    private static String[] speechLabels(){return english()
            ?new String[]{"Automatic","Follow app language","Simplified Chinese","English"}
            :new String[]{"自动选择","跟随 APP 语言","简体中文","英语"};}

    private static int index(String[] values,String value){
        // A value that isn't listed gives -1, which is raised to 0. A stale stored value therefore
        // shows and preselects the first entry.
        return Math.max(0,Arrays.asList(values).indexOf(value));
    }

    public static void add(MainActivity activity,LinearLayout settings){
        settings.addView(activity.button(text("APP语言","App language")+" · "
                +appLabels()[index(APP_VALUES,I18n.selection())],()->chooseApp(activity)));
        String speech=Store.prefs(activity).getString("speechLanguage","auto");
        settings.addView(activity.button(text("语音语言","Speech language")+" · "
                +speechLabels()[index(SPEECH_VALUES,speech)],()->chooseSpeech(activity)));
    }

    public static void chooseApp(MainActivity activity){
        new AlertDialog.Builder(activity).setTitle(text("APP语言","App language"))
                .setSingleChoiceItems(appLabels(),index(APP_VALUES,I18n.selection()),(dialog,which)->{
                    I18n.language(APP_VALUES[which]);
                    // commit() writes synchronously, so the page marker is saved before recreate()
                    // restarts the activity.
                    Store.prefs(activity).edit()
                            .putString("uiPageAfterLanguage","settings").commit();
                    // Runs after the new language is set.
                    Alarms.channels(activity);
                    dialog.dismiss();
                    // Recreating the activity rebuilds every label in the new language.
                    activity.recreate();
                }).setNegativeButton(text("取消","Cancel"),null).show();
    }

    public static void chooseSpeech(MainActivity activity){
        new AlertDialog.Builder(activity).setTitle(text("语音语言","Speech language"))
                .setSingleChoiceItems(speechLabels(),index(SPEECH_VALUES,Store.prefs(activity)
                .getString("speechLanguage","auto")),(dialog,which)->{
                    // apply() is enough here because the activity is only rendered again, not
                    // recreated.
                    Store.prefs(activity).edit().putString("speechLanguage",SPEECH_VALUES[which]).apply();
                    dialog.dismiss();
                    activity.render();
                }).setNegativeButton(text("取消","Cancel"),null).show();
    }
}
