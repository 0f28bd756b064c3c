// Stand-in for the Huawei SDK class com.huawei.hms.aaid.HmsInstanceId; NOT the real thing.
// getToken returns a random token made once per installation and kept in the app's own
// preferences file "hms.stand-in" (not the app's "mochibot" prefs). Nothing connects to Huawei.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        Context app = context.getApplicationContext();
        this.context = app == null ? context : app;
    }

    public static HmsInstanceId getInstance(Context context) { return new HmsInstanceId(context); }

    /** The real method blocks and throws a checked ApiException; callers catch Exception. */
    public String getToken(String appId, String scope) throws Exception {
        synchronized (HmsInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("hms.stand-in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", "");
            if (token.isEmpty()) {
                token = "stub-" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
