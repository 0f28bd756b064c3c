// Stand-in for the Huawei Push SDK class com.huawei.hms.push.RemoteMessage; NOT the real thing.
// Holds only the data payload string that HuaweiMessageService reads.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) { this.data = data; }

    public String getData() { return data; }
}
