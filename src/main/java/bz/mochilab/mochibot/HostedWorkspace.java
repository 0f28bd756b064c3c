package bz.mochilab.mochibot;

import android.content.Intent;
import android.net.Uri;

/** Opens the hosted account page for a hosted access issue, otherwise the connection settings. */
public final class HostedWorkspace {
    public static void open(MainActivity host) {
        String issue = ConnectionAccess.state(host);
        if (!AccessStatusPolicy.hostedIssue(issue)) { SettingsScreen.connections(host); return; }
        // trial_ended and subscription_expired open the membership page. Every other hosted issue
        // opens the workspace page.
        String path = "trial_ended".equals(issue) || "subscription_expired".equals(issue)
                ? "/Membership.aspx" : "/Member/Workspace.aspx";
        host.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://workspace.example" + path + "?lang=" + I18n.tag())));
    }
}
