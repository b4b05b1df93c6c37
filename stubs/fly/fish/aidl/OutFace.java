/*
 * Stand-in for the channel SDK fly.fish.aidl, a sign-in and billing service that no registry
 * serves. It is not that SDK: it answers each call at once so that the app's code runs, prints
 * every call it gets as one line and keeps it in calls. Init and login succeed unless initCode or
 * loginCode is set; pay answers unpaid ("1") unless a test sets payCode. The launch reports no
 * exit box of its own unless hasExitBox is set.
 */
package fly.fish.aidl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class OutFace {
    public interface FlyFishSDK {
        void initback(String code);

        void loginback(String sessionId, String userId, String code, String customString);

        void payback(String orderId, String code, String message, String data, String messageData, String userId);

        void queryback(String code, String message, String data, String messageData);
    }

    private static OutFace instance;

    public final List<String> calls = new CopyOnWriteArrayList<String>();
    public String initCode = "0";
    public String loginCode = "0";
    public String payCode = "1";
    public boolean hasExitBox = false;
    private FlyFishSDK callback;
    private String cid;

    public static synchronized OutFace getInstance(Context context) {
        if (instance == null) {
            instance = new OutFace();
        }
        return instance;
    }

    private void called(String name, Object... args) {
        String line = name + " " + Arrays.toString(args);
        System.out.println("OutFace." + line);
        calls.add(line);
    }

    public void setDebug(boolean debug) {
        called("setDebug", debug);
    }

    public void callBack(FlyFishSDK callback, String gkid) {
        called("callBack", gkid);
        this.callback = callback;
    }

    // A real launch answers later, so the answer is posted to come after onCreate.
    public void outInitLaunch(Activity activity, boolean landscape, final CallBackListener listener) {
        called("outInitLaunch", landscape);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.callback(0, hasExitBox);
            }
        });
    }

    public void init(String cid, String gid, String gkid, String gameName) {
        called("init", cid, gid, gkid, gameName);
        this.cid = cid;
        callback.initback(initCode);
    }

    public String outGetChannel() {
        return cid;
    }

    public void outOnCreate(Activity activity) {
        called("outOnCreate");
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    public void login(Activity activity, String gameName, String gkid) {
        called("login", gameName, gkid);
        callback.loginback(UUID.randomUUID().toString(), "guest", loginCode, gkid);
    }

    public void pay(Activity activity, String orderId, String url, String money, String feepoint, String desc, String callBackData, String gkid) {
        called("pay", orderId, url, money, feepoint, desc, callBackData, gkid);
        callback.payback(orderId, payCode, "0".equals(payCode) ? "paid" : "unpaid", money, callBackData, "guest");
    }

    public void outQuit(Activity activity) {
        called("outQuit");
        activity.finish();
    }

    public void outLogout(Activity activity) {
        called("outLogout");
    }

    public void outInGame(String json) {
        called("outInGame", json);
    }

    public void outActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        called("outActivityResult", requestCode, resultCode, data);
    }

    public void outOnStart(Activity activity) {
        called("outOnStart");
    }

    public void outRestart(Activity activity) {
        called("outRestart");
    }

    public void outOnResume(Activity activity) {
        called("outOnResume");
    }

    public void outOnPause(Activity activity) {
        called("outOnPause");
    }

    public void outOnStop(Activity activity) {
        called("outOnStop");
    }

    public void outDestroy(Activity activity) {
        called("outDestroy");
    }

    public void outNewIntent(Activity activity, Intent intent) {
        called("outNewIntent", intent);
    }
}
