/*
 * Startup screen. On creation it shows the main layout, runs two app-level setup calls and makes
 * sure the image cache directory exists when external storage is available. Its handleLastActivity
 * step works on a background thread: it fetches the meeting list style data, keeps it in UserInfo
 * and in the "setting" preferences, and then opens AppEntryActivity either for a registered user
 * or for a new one. The activity finishes itself once that thread is done, whether the request
 * succeeded or not.
 */
package cc.ralvifen.zlin.hibuzz.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cc.ralvifen.zlin.hibuzz.activity.AppEntryActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import java.io.File;

import org.json.JSONArray;

public class MainActivity extends SectActivity {

    /**
     * This path is public and not final, so any class can read or reassign it. onCreate creates it
     * with mkdirs, which also makes any missing parent folders.
     */
    public static String imgRoot = "/sdcard/hibuzz/imagecache/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getApp().valueOf_dm(this);
        getApp().valueOf_tm();
        if (MActivity.detectSDCardAvailability()) {
            File roodir = new File(imgRoot);
            if (!roodir.exists()) {
                showLog("roodir.mkdirs();");
                roodir.mkdirs();
            }
        }
    }

    @Override
    protected void handleLastActivity() {
        // The network request and the preference writes run on this worker thread, so commit() can
        // write synchronously without blocking the UI thread.
        new Thread() {
            public void run() {
                try {
                    SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();

                    params = PingRequests.pingMeetingListStyle();
                    int method = 2;
                    String responseStyle = HttpTool.sendRequest(params, method);
                    // If parsing throws, the raw response is never cached and the generic
                    // Exception branch reports the failure.
                    JSONArray array_style = MjsonFormat
                            .formatSimpleArray(responseStyle);
                    UserInfo.setArray_style(array_style);
                    edit.putString("responseStyle", responseStyle);
                    edit.commit();
                    boolean isRegister = prefs.getBoolean("isRegister", false);
                    // A registered user gets back the stored uid (0 if none was saved) and a
                    // logged-in flag before AppEntryActivity opens with INTOPRIMARY set to true.
                    if (isRegister) {
                        int uid = prefs.getInt("uid", 0);
                        UserInfo.setUid(uid);
                        UserInfo.setLogin(true);
                        Intent intent = new Intent(This, AppEntryActivity.class);
                        intent.putExtra("INTOPRIMARY", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(This, AppEntryActivity.class);
                        startActivity(intent);
                    }
                } catch (_HttpException e) {
                    postString("网络连接失败!");
                    showError(e);
                } catch (Exception e) {
                    postString("服务器数据解析失败 !");
                    showError(e);
                }
                // This runs after a success and after either caught failure, so the screen closes
                // in every case the catch blocks cover.
                finish();
            }
        }.start();
    }
}
