// Stand-in for the Huawei Push SDK class com.huawei.hms.push.HmsMessaging; NOT the real thing.
// Keeps the auto-init flag in memory; nothing connects to Huawei.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {
    private static HmsMessaging instance;
    private volatile boolean autoInit;

    private HmsMessaging() {}

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) instance = new HmsMessaging();
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public boolean isAutoInitEnabled() { return autoInit; }
}
