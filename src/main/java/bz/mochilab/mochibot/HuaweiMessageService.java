/*
 * Forwards HMS Push callbacks to HuaweiPushBridge: new tokens trigger re-registration, token
 * errors become a status line, and message data goes to received, which acts only while push is
 * enabled.
 */
package bz.mochilab.mochibot;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/** Receives cloud callbacks; fetches/announces only after the local device opt-in. */
public final class HuaweiMessageService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        HuaweiPushBridge.refreshed(getApplicationContext(), token);
    }

    @Override
    public void onTokenError(Exception error) {
        HuaweiPushBridge.status(this, I18n.t("华为设备标识获取失败：")
                + error.getClass().getSimpleName());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        HuaweiPushBridge.received(getApplicationContext(), message.getData());
    }
}
