/*
 * A started service that polls the server for a push message every six hours and turns any message
 * with a non-zero id into a status bar notification. A Timer created in onCreate reads the
 * "setting" preferences on each tick and skips the request when reminders are switched off or no
 * uid is stored. onDestroy cancels that timer. Tapping the notification opens the meeting details
 * for that id when UserInfo reports a login, and opens MainActivity otherwise.
 */
package cc.ralvifen.zlin.hibuzz.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import cc.ralvifen.zlin.hibuzz.activity.MeetingDetailsActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.main.MainActivity;
import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PushNoteService extends Service {

    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service, so it runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);

        timer = new Timer();
        // The first run comes only after a full period, and the same delay separates later runs: 6
        // h = 1000 * 60 * 60 * 6 = 21,600,000 ms, which fits in an int.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The preferences are read on every tick, so a change to closeremind or uid made
                // after the service started takes effect at the next run.
                boolean closeremind = prefs.getBoolean("closeremind", false);
                if (!closeremind) {
                    int uid = prefs.getInt("uid", 0);
                    if (uid != 0) {
                        HashMap<String, String> params = PingRequests.pingPushMsg(uid);
                        try {
                            String msgJson = HttpTool.sendRequest(params, 2);
                            JSONObject pushInfo = MjsonFormat.formatSimpleObject(msgJson);
                            if (pushInfo != null) {
                                // optInt returns 0 when id is missing or not a number, and an id
                                // of 0 is treated as no message.
                                int id = pushInfo.optInt("id");
                                String title = pushInfo.optString("title");
                                if (id != 0) {
                                    notification(id, title);
                                }
                            }
                        } catch (_HttpException e) {
                            // A failed request is only logged. The timer keeps its schedule and
                            // tries again six hours later.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 1000 * 60 * 60 * 6, 1000 * 60 * 60 * 6);// 6小时
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void notification(int id, String title) {
        NotificationManager notif = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification(
                R.drawable.ic_lancher_m, "活动通知",
                System.currentTimeMillis());
        Intent intent = new Intent();
        if (UserInfo.isLogin()) {
            intent.setClass(this, MeetingDetailsActivity.class);
            String[] args = new String[1];
            // The id is passed as a one-element string array under ARGS. For example, id 42
            // becomes {"42"}.
            args[0] = id + "";
            intent.putExtra("ARGS", args);
        } else {
            intent.setClass(this, MainActivity.class);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping the notification follows the latest message.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_lancher_m)
                .setTicker("活动通知").setWhen(notification.when).setContentTitle("爱活动")
                .setContentText(title).setContentIntent(pending).build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The drawable resource id also serves as the notification id, so each new message
        // replaces the previous notification instead of adding another.
        notif.notify(R.drawable.ic_lancher_m, notification);
    }
}
