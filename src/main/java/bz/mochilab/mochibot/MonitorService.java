/*
 * Runs a foreground service that keeps long-polling a server for agent events and shows the
 * connection state in its ongoing notification. start() records the enabled flag and launches the
 * service. On its first start command, onStartCommand creates a single-thread scheduler that runs
 * poll repeatedly, plus a network callback and a power/screen receiver that only write
 * diagnostics. Each poll sends a "wait" request with the stored cursor, passes returned events to
 * EventDelivery, and stores success or error in prefs. The volatile alive flag and active
 * connection are shared across the worker thread, callbacks and onDestroy.
 */
package bz.mochilab.mochibot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class MonitorService extends Service {
    static volatile boolean running;
    volatile boolean alive = false;
    ScheduledExecutorService worker;
    /**
     * Holds the in-flight wait request's connection so onLost and onDestroy can disconnect it from
     * another thread, which makes the blocked read throw.
     */
    volatile HttpURLConnection active;
    ConnectivityManager cm;
    ConnectivityManager.NetworkCallback callback;
    BroadcastReceiver powerReceiver;
    /**
     * Clock readings from the previous poll, used only to detect and log long gaps between
     * requests.
     */
    long lastElapsed,lastUptime;
    static void note(Context c,String event){ReceiverDiagnostics.note(c,event);}
    public static void start(Context c){
        // Throws before any preference is written, so a paused connection leaves the stored state
        // untouched.
        if(ConnectionState.paused(c))throw new IllegalStateException("Reconnect first");
        PushControls.restore(c);
        Store.prefs(c).edit().putBoolean("monitorEnabled",true).apply();
        // Written only when absent, so the first enable time survives later restarts.
        if(!Store.prefs(c).contains("monitorSince"))Store.prefs(c).edit().putLong("monitorSince",System.currentTimeMillis()).apply();
        // If launching fails, the enabled flag is rolled back so prefs do not claim a running
        // service, and the exception still reaches the caller.
        try{c.startForegroundService(new Intent(c,MonitorService.class));}
        catch(RuntimeException e){Store.prefs(c).edit().putBoolean("monitorEnabled",false).apply();throw e;}
    }
    public static void stop(Context c){
        note(c,I18n.t("用户停止后台接收"));Store.prefs(c).edit().putBoolean("monitorEnabled",false).apply();
        c.stopService(new Intent(c,MonitorService.class));
    }
    @Override public IBinder onBind(Intent i){return null;}
    @Override public int onStartCommand(Intent i,int f,int id){
        // The notification's stop button arrives here; clearing the flag makes any later sticky
        // restart stop at the check below.
        if(i!=null&&"stop".equals(i.getAction())){Store.prefs(this).edit().putBoolean("monitorEnabled",false).apply();stopSelf();return START_NOT_STICKY;}
        // A sticky restart by the system delivers a null intent, so these conditions are
        // re-checked on every start command.
        if(!PrivacyNotice.accepted(this)||ConnectionState.paused(this)||!Store.prefs(this).getBoolean("monitorEnabled",false)){stopSelf();return START_NOT_STICKY;}
        Alarms.channels(this);alive=running=true;updateNotification(I18n.t("正在连接服务器…"));
        // Only the first start command creates the worker and registrations, so repeated starts do
        // not duplicate them.
        if(worker==null){
            note(this,I18n.t("接收服务启动 ")+ReceiverDiagnostics.environment(this));
            // With a fixed delay, the next poll begins one second after the previous one returns,
            // so long polls never overlap.
            worker=Executors.newSingleThreadScheduledExecutor();worker.scheduleWithFixedDelay(this::poll,0,1,TimeUnit.SECONDS);
            cm=getSystemService(ConnectivityManager.class);callback=new ConnectivityManager.NetworkCallback(){
                @Override public void onAvailable(Network n){if(alive)note(MonitorService.this,I18n.t("网络可用"));}
                // Cutting the active request lets poll fail at once and retry on the new network
                // instead of waiting for the read timeout.
                @Override public void onLost(Network n){if(alive){note(MonitorService.this,I18n.t("网络切换或断开"));HttpURLConnection c=active;if(c!=null)c.disconnect();}}
            };
            try{cm.registerDefaultNetworkCallback(callback);}
            catch(Exception e){note(this,I18n.t("网络监听失败 ")+e.getClass().getSimpleName());callback=null;}
            powerReceiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent x){
                if(!alive)return;
                String a=x.getAction();
                note(c,I18n.t(Intent.ACTION_POWER_DISCONNECTED.equals(a)?"物理供电断开":Intent.ACTION_POWER_CONNECTED.equals(a)?"物理供电接入":Intent.ACTION_SCREEN_OFF.equals(a)?"屏幕熄灭":"屏幕点亮")+" "+ReceiverDiagnostics.environment(c));
            }};
            IntentFilter filter=new IntentFilter();filter.addAction(Intent.ACTION_POWER_CONNECTED);filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);filter.addAction(Intent.ACTION_SCREEN_ON);
            // From API 33 the receiver is registered with the not-exported flag.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)registerReceiver(powerReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(powerReceiver,filter);
        }
        return START_STICKY;
    }
    void updateNotification(String text){
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);
        // Distinct request codes keep the open and stop PendingIntents separate.
        PendingIntent stop=PendingIntent.getService(this,30,new Intent(this,MonitorService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE);
        Notification n=new Notification.Builder(this,"monitor").setSmallIcon(R.drawable.ic_bot).setContentTitle(AppUpdates.text("MochiBot · 助手提醒","MochiBot · Agent reminders")).setContentText(text).setContentIntent(open).addAction(new Notification.Action.Builder(null,I18n.t("停止接收"),stop).build()).setOnlyAlertOnce(true).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_SERVICE).build();
        // Reusing id 8000 replaces the same notification on each update; from API 34 a foreground
        // service type is passed.
        if(Build.VERSION.SDK_INT>=34)startForeground(8000,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);else startForeground(8000,n);
    }
    void poll(){
        if(!alive)return;long n=Store.prefs(this).getLong("monitorRequests",0)+1;
        // When access is blocked, no request is sent and the scheduler tries again after one
        // second.
        if(ConnectionAccess.blocked(this)){ConnectionAccess.check(this,false);String msg=ConnectionAccess.issue(this);Store.prefs(this).edit().putString("monitorError",msg).apply();updateNotification(msg);return;}
        // elapsedRealtime counts deep sleep and uptimeMillis does not: if 120000 ms elapsed while
        // uptime advanced 30000 ms, it logs an interval of 120 s and sleep of 90 s. It logs only
        // after the first poll and past 45 s.
        try{long e=SystemClock.elapsedRealtime(),u=SystemClock.uptimeMillis();if(lastElapsed!=0&&e-lastElapsed>45000)note(this,I18n.t("请求间隔=")+(e-lastElapsed)/1000+I18n.t("秒 CPU休眠差=")+Math.max(0,(e-lastElapsed-u+lastUptime)/1000)+I18n.t("秒"));lastElapsed=e;lastUptime=u;
            Store.prefs(this).edit().putLong("monitorAttempt",System.currentTimeMillis()).putLong("monitorRequests",n).apply();note(this,I18n.t("请求开始 #")+n+I18n.t(" CPU锁=")+false+" "+ReceiverDiagnostics.environment(this));
            // The 75-second read timeout exceeds the 60 seconds of waiting asked of the server, so
            // a normal long poll returns before timing out.
            EventDelivery.drain(this);Api.EventRequest r=Api.events(this);HttpURLConnection c=r.connection;c.setReadTimeout(75000);active=c;JSONObject o;
            // active is cleared even on failure; a reply without longPoll is treated as an error.
            try{o=Api.call(c,new JSONObject().put("action","wait").put("waitSeconds",60).put("cursor",EventDelivery.cursor(this)));if(!o.optBoolean("longPoll",false))throw new IllegalStateException(I18n.t("服务端尚未更新长连接接口"));}finally{active=null;}
            if(alive)EventDelivery.receive(this,o.getJSONArray("events"),o.getString("cursor"),AppUpdates.text("HTTPS直连","Direct HTTPS"),r.scope);
            if(!alive)return;
            // Reached only after a full successful round trip, clearing any earlier error text.
            Store.prefs(this).edit().putLong("monitorSuccess",System.currentTimeMillis()).putString("monitorError","").apply();
            note(this,I18n.t("请求完成 #")+n+" "+ReceiverDiagnostics.environment(this));updateNotification(AppUpdates.text("已连接 · 等待助手提醒","Connected · waiting for agent reminders"));
        }catch(Exception ex){
            // Failures caused by onDestroy disconnecting the request are dropped silently.
            if(!alive)return;
            boolean denied=ConnectionAccess.blocked(this);
            // Blocked access takes precedence; otherwise the message is chosen by exception type,
            // with a generic fallback.
            String msg=denied?ConnectionAccess.issue(this):I18n.t(ex instanceof UnknownHostException?"域名解析失败":ex instanceof SocketTimeoutException?"连接超时，请检查网络":ex instanceof ConnectException?"服务器连接失败":ex instanceof SSLException?"HTTPS连接失败":"接收失败，请检查连接和提醒权限");
            note(this,I18n.t("请求失败 #")+n+" "+ex.getClass().getSimpleName()+" "+ReceiverDiagnostics.environment(this));
            Store.prefs(this).edit().putString("monitorError",msg).apply();updateNotification(msg+(denied?"":I18n.t(" · 正在重试")));
            // Sleeping 14 s plus the 1-second delay spaces retries about 15 s apart; shutdownNow's
            // interrupt ends the sleep and the flag is restored.
            try{Thread.sleep(14000);}catch(InterruptedException ie){Thread.currentThread().interrupt();}
        }
    }
    @Override public void onTaskRemoved(Intent r){note(this,I18n.t("主界面从最近任务移除"));super.onTaskRemoved(r);}
    /**
     * When the system's foreground time limit is reached, the stored error asks the user to reopen
     * the app, and the service stops.
     */
    @Override public void onTimeout(int startId,int fgsType){note(this,I18n.t("系统前台服务时限到达"));Store.prefs(this).edit().putString("monitorError",I18n.t("系统限制后台运行时长，请打开应用重新开启接收")).apply();stopSelf();}
    /**
     * alive is cleared first so callbacks and the poll ignore errors from the disconnect that
     * follows; shutdownNow then interrupts the worker.
     */
    @Override public void onDestroy(){alive=running=false;HttpURLConnection c=active;if(c!=null)c.disconnect();if(worker!=null)worker.shutdownNow();if(cm!=null&&callback!=null){try{cm.unregisterNetworkCallback(callback);}catch(Exception ignored){}}if(powerReceiver!=null){try{unregisterReceiver(powerReceiver);}catch(Exception ignored){}}note(this,I18n.t("接收服务销毁，连接保持已释放"));stopForeground(true);super.onDestroy();}
}
