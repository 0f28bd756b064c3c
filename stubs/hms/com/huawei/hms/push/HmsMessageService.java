// Stand-in for the Huawei Push SDK class com.huawei.hms.push.HmsMessageService (not on any
// registry here); NOT the real thing. It only lets the app compile and lets tests call the
// callbacks directly. No Huawei service ever calls it.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onNewToken(String token) {}

    public void onTokenError(Exception e) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
