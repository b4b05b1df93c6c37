/*
 * Runs an H5 game page inside a WebView and connects it to the OutFace SDK in both directions.
 * onCreate copies one configuration set over the default fields, builds the layout and starts the
 * SDK launch. The launch callback initializes the SDK with the chosen credentials and calls
 * init(), which creates the WebView and loads the page. Each finished page load starts an SDK
 * login. SDK results reach the page as JSON through callJS and the page's callFromSDK function,
 * while the page calls in through the "outsdk" bridge to log in, log out, upload role data or pay.
 * mWebView exists only after the launch callback, and every lifecycle override forwards to the
 * SDK.
 */
package com.solnorix.vh5;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import fly.fish.aidl.CallBackListener;
import fly.fish.aidl.OutFace;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout layout;
    private WebView mWebView;
    private Boolean logined = false;
    private Boolean pageFinished = false;
    /**
     * Sent to the page unchanged as "offset" in the getEnvirParam reply.
     */
    private int offset = 4;
    /**
     * Enables the cutout branch in onCreate, which also needs API level 28 or higher; when false,
     * wk stays 0.
     */
    private Boolean iswkp = true;//是否是全面屏手机
    /**
     * Holds the status bar height measured in the cutout branch and stays 0 otherwise; it goes to
     * the page as the string "wk" in both the Logined and getEnvirParam payloads.
     */
    private int wk = 0;//全面屏手机需要JS偏移高度
    /** 调试参数 */
    private String tag = "zqH5web";
    /**
     * Chooses which configuration set onCreate copies over the defaults: "sjxt", "18game",
     * "sjck_aq" or "sjck_gp". Any other value keeps the default Cid, Gid, Gkid, Gsid, GameName,
     * pub, url and cdn.
     */
    private String H5gameName = "sjxt";//选择包
    /**
     * Besides naming the deploy location, this also forms the WebView database path in
     * initViewCache together with cache.
     */
    private String cdn = "https://cdn.h5game.example/zqH5web";//如果有跟布署文件有不同的地方，请修改
    private String cache = "zqH5web";
    private boolean isDebug = false;
    /**
     * The default credential set; the launch callback passes Cid, Gid, Gkid and GameName to
     * out.init, and pay passes them again when the SDK is not yet initialized.
     */
    private String Cid = "YOUR_CID";//从后台获取
    private String Gid = "YOUR_GID";//从后台获取
    private String Gkid = "YOUR_GKID";//从后台获取
    private String Gsid = "YOUR_GSID";//从后台获取
    /**打包参数，请根据文档说明认真填写*/
    private String GameName = "kdcq01";
    private String pub = "asdk_kdcq01_001";//如果没有特殊需求，不需要改动
    private String url_18 = "https://cdn.h5game.example/zqH5web/app/outApp_18.html";
    private String url = "https://cdn.h5game.example/zqH5web/app/outApp.html";//如果有跟布署文件有不同的地方，请修改

    private String sjCid = "YOUR_CID";//从后台获取
    private String sjGid = "YOUR_SJ_GID";//从后台获取
    private String sjGkid = "YOUR_SJ_GKID";//从后台获取
    private String sjGsid = "YOUR_SJ_GSID";//从后台获取
    /**打包参数，请根据文档说明认真填写*/
    private String sjGameName = "sjxtnz01";
    private String sjpub = "asdk_sjxtnz01_001";//如果没有特殊需求，不需要改动
    private String sjcdn = "https://cdn.h5game.example/zqH5web";//如果有跟布署文件有不同的地方，请修改
    private String sjurl = sjcdn + "/app/shengjie.html";


    private String sjck_aq_Cid = "YOUR_CID";//从后台获取
    private String sjck_aq_Gid = "YOUR_SJCK_AQ_GID";//从后台获取
    private String sjck_aq_Gkid = "YOUR_SJCK_AQ_GKID";//从后台获取
    private String sjck_aq_Gsid = "YOUR_SJCK_AQ_GSID";//从后台获取
    /**打包参数，请根据文档说明认真填写*/
    private String sjck_aq_GameName = "sjxtwz01aq";
    private String sjck_aq_pub = "asdk_sjxtwz01aq_001";//如果没有特殊需求，不需要改动
    private String sjck_aq_cdn = "https://cdn.h5game.example/vH5web";//如果有跟布署文件有不同的地方，请修改
    private String sjck_aq_url = sjck_aq_cdn + "/app/shengjie_aq.html";


    private String sjck_gp_Cid = "YOUR_CID";//从后台获取
    private String sjck_gp_Gid = "YOUR_SJCK_GP_GID";//从后台获取
    private String sjck_gp_Gkid = "YOUR_SJCK_GP_GKID";//从后台获取
    private String sjck_gp_Gsid = "YOUR_SJCK_GP_GSID";//从后台获取
    /**打包参数，请根据文档说明认真填写*/
    private String sjck_gp_GameName = "sjxtwz01gp";
    private String sjck_gp_pub = "asdk_sjxtwz01gp_001";//如果没有特殊需求，不需要改动
    private String sjck_gp_cdn = "https://cdn.h5game.example/vH5web";//如果有跟布署文件有不同的地方，请修改
    private String sjck_gp_url = sjck_gp_cdn + "/app/shengjie_gp.html";



    /**
     * Obtained in onCreate before any other lifecycle override runs; every override and bridge
     * action goes through it.
     */
    private OutFace out;
    /**
     * Set by the launch callback and read in onBackPressed to choose between the SDK's exit flow
     * and the local confirm dialog.
     */
    private boolean hasExitBox;
    /**
     * Becomes true only when initback reports code "0", and nothing shown resets it; pay checks it
     * before starting a payment.
     */
    private boolean isinit;
    /**
     * Registered with the SDK in onCreate under the selected Gkid, so it receives init, login, pay
     * and query results for that game key.
     */
    public OutFace.FlyFishSDK outCallback = new OutFace.FlyFishSDK() {
        @Override
        public void initback(String code) {
            System.out.println("initback ----> " + code);
            // Only "0" counts as a successful init; any other code closes a progress dialog that
            // may be showing and only logs the failure.
            if ("0".equals(code)) {
                isinit = true;
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                System.out.println("初始化失败");
            }
        }

        @Override
        public void loginback(String sessionId, String userId, String code, String customString) {
            System.out.println("loginback ----> " + sessionId + " = " + userId + " = " + code + " = " + customString);
            // The progress dialog is closed before the login code is examined, so it disappears
            // whatever the outcome.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            // 登录成功
            if ("0".equals(code)) {
                // On success the page receives userId, sessionid, status, customstring, the SDK
                // channel id and wk, all tagged "Logined".
                String syChannelId = out.outGetChannel();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId);
                map.put("sessionid", sessionId);
                map.put("status", code);
                map.put("customstring", customString);
                map.put("sdkversion", "1");
                map.put("chenmi", "0");
                map.put("wk", wk + "");
                map.put("syChannelId", syChannelId);
                callJS("Logined", map);
            } else if("2".equals(code)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 初始化页面
                        initHtml();
                    }
                });
            } else {
                // Every other code shows a toast and tells the page through "isNoLogin" with
                // isNoLogin "1".
                Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                Map<String, String> map = new HashMap<String, String>();
                map.put("isNoLogin", "1");
                callJS("isNoLogin", map);
            }

        }

        @Override
        public void payback(String orderId, String code, String message, String data, String messageData, String userId) {
            System.out.println("payback ----> " + orderId + " = " + code + " = " + message + "=" + data + " = " + messageData + " = " + userId);
            // Only code "0" gives visible feedback; every other result is only printed.
            if ("0".equals(code)) {
                // 支付成功
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void queryback(String code, String message, String data, String messageData) {
            System.out.println("queryback ----> " + code + " = " + message + "=" + data + " = " + messageData);
        }
    };

    private ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the status bar for the whole activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        // Android accepts window features only before the content view is set, so this request has
        // to stay ahead of both setContentView calls.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        layout = new LinearLayout(getApplicationContext());
        // On notched devices running API 28 or higher, this branch sets the layout through
        // DisplayCutoutDemo and records the status bar height in wk; other devices get a plain
        // full-size horizontal layout.
        if (iswkp && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.P) {//判断设备是否满足需求
            DisplayCutoutDemo displayCutoutDemo = new DisplayCutoutDemo(this);
            displayCutoutDemo.openFullScreenModel();
            setContentView(layout);
            displayCutoutDemo.controlView();
            wk = displayCutoutDemo.getStatusBarHeight(getApplicationContext());
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            setContentView(layout, layoutParams);
        }
        // 开启硬件加速
        initHardwareAccelerate();
        out = OutFace.getInstance(MainActivity.this);
        out.setDebug(isDebug);
        // Copies the chosen set over the defaults before the launch callback and callBack read
        // Cid, Gid, Gkid and GameName. "18game" replaces only url and keeps the default
        // credentials.
        if (H5gameName == "sjxt") {
            Cid = sjCid;
            Gid = sjGid;
            Gkid = sjGkid;
            Gsid = sjGsid;
            GameName = sjGameName;
            pub = sjpub;
            url = sjurl;
            cdn = sjcdn;
        } else if (H5gameName == "18game") {
            url = url_18;
        }else if(H5gameName == "sjck_aq"){
            Cid = sjck_aq_Cid;
            Gid = sjck_aq_Gid;
            Gkid = sjck_aq_Gkid;
            Gsid = sjck_aq_Gsid;
            GameName = sjck_aq_GameName;
            pub = sjck_aq_pub;
            url = sjck_aq_url;
            cdn = sjck_aq_cdn;
        }else if(H5gameName == "sjck_gp"){
            Cid = sjck_gp_Cid;
            Gid = sjck_gp_Gid;
            Gkid = sjck_gp_Gkid;
            Gsid = sjck_gp_Gsid;
            GameName = sjck_gp_GameName;
            pub = sjck_gp_pub;
            url = sjck_gp_url;
            cdn = sjck_gp_cdn;
        }

        // When launch completes, hasExitBox is recorded, the SDK is initialized with the selected
        // credentials and init() builds the WebView, so no page exists before this callback fires.
        out.outInitLaunch(this, false, new CallBackListener() {
            @Override
            public void callback(int code, boolean hasExitBox) {
                MainActivity.this.hasExitBox = hasExitBox;
                trace("code" + code + ",hasExitBox=" + MainActivity.this.hasExitBox);
                out.init(Cid, Gid, Gkid, GameName);
                init();
            }
        });

        // Gkid already holds the value from the selection above, so results are registered for the
        // chosen game.
        out.callBack(outCallback, Gkid);

        out.outOnCreate(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        trace("进来获取权限返回");
        // Only the first permission result is checked. If it was denied, both permissions are
        // requested again after 2000 ms with request code 1, and a new denial schedules another
        // request. Cancelling the timer inside its task ends the timer thread once it has fired.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    timer.cancel();
                }
            };
            timer.schedule(task, 2000);
        }
    }

    private void initHardwareAccelerate() {
        try {
            // Build.VERSION.SDK is a string, and a parse failure is swallowed, which only leaves
            // the hardware acceleration flag unset.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
        }
    }

    private void init(){
        mWebView = new WebView(getApplicationContext());
        // Settings are applied before initHtml calls loadUrl, so the first load already has
        // JavaScript, DOM storage and the chosen cache mode.
        initViewCache();
        // The page reaches callFromJS through the global name "outsdk".
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "outsdk");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        layout.addView(mWebView, params);
        mWebView.setVisibility(View.VISIBLE);
        initHtml();
    }


    private void initHtml() {
        // Appending "?v=" and the current epoch milliseconds gives each load a distinct URL, so a
        // cached copy of the entry page is not reused.
        long nowTime = new Date().getTime();
        mWebView.loadUrl(url + "?v=" + nowTime);
        // Each call installs a new client. onPageFinished fires after every completed load,
        // including the reload triggered by login code "2", and each time it starts an SDK login.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                trace("url：" + url);
                trace("页面加载完成");
                login();
            }
        });
    }

    private void sendLoginDataToJs(String userId, String sessionId) {
        // Login data is sent only when both flags are true.
        if (logined && pageFinished) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", userId);
            map.put("sessionid", sessionId);
            map.put("sdkversion", "1");
            map.put("chenmi", "0");
            map.put("wk", wk + "");
            callJS("Logined", map);
        }
    }

    /**
     * Adds a callTag key, which overwrites any callTag already in the map, and serializes the map
     * to JSON whose key order follows the HashMap. For example, tag "isNoLogin" with isNoLogin "1"
     * gives a JSON object with isNoLogin "1" and callTag "isNoLogin", which JSONObject.quote turns
     * into an escaped string literal. The page therefore receives a string that it must parse
     * itself.
     */
    private void callJS(final String tag, Map<String, String> map) {
        if (map == null) {
            map = new HashMap<String, String>();
        }
        map.put("callTag", tag);
        final String value = new JSONObject(map).toString();
        trace("callJS  tag=" + tag + "  value=" + value);
        // Callers include SDK callbacks and the JavaScript bridge, which runs on a WebView
        // background thread, so loadUrl is posted to the view's own thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // 以JS字符串字面量传入，避免数据中的引号破坏脚本
                mWebView.loadUrl("javascript:callFromSDK(" + JSONObject.quote(value) + ")");
            }
        });
    }

    /**
     * The reply contains only fixed flags plus the current wk and offset. For example, without the
     * cutout branch the page receives isIos "1", isMic "0", wk "0", offset "4" and callTag
     * "getEnvirParam".
     */
    private void getEnvirParam(String data) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            // 是否是苹果
            map.put("isIos", "1");
            map.put("isMic", "0");
            map.put("wk", wk + "");
            map.put("offset", offset + "");
            callJS("getEnvirParam", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置web
    public void initViewCache() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 开启Javascript功能。对于某些Javascript效果，不开启是无法生效的。
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
        webSettings.setBuiltInZoomControls(false);// 隐藏webview缩放按钮
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);// 禁止缩放
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        // Connectivity is checked once, when the settings are built. Offline, the WebView uses a
        // cached copy even if it is stale and falls back to the network only when no copy exists.
        if (InternetUtil.isNetworkConnected(getApplicationContext())) {
            // 有网络时使用默认缓存模式
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webSettings.setDomStorageEnabled(true);// 允许DOM存储
        webSettings.setDatabaseEnabled(true);// 允许使用数据库
        webSettings.setDatabasePath(cdn + "/" + cache);// 数据库存储目录
    }

    private void login() {
        trace("开启调用登录==");
        // Uses the GameName and Gkid chosen in onCreate; the result arrives asynchronously in
        // outCallback.loginback.
        out.login(MainActivity.this, GameName, Gkid);
    }

    private void logout() {
        // Any logout result is left to the SDK; nothing here informs the page.
        out.outLogout(this);
    }

    // 上传角色信息
    private void roleData(String data) {
        // These keys are required: a missing one throws JSONException, which is only logged, and
        // nothing is sent. factionName and experience are optional and default to "" and "0".
        try {
            final JSONObject object = new JSONObject(data);
            Map<String, String> map = new HashMap<String, String>();
            map.put("ingot", object.getString("ingot"));
            map.put("playerId", object.getString("playerId"));
            if (object.has("factionName")) {
                map.put("factionName", object.getString("factionName"));
            } else {
                map.put("factionName", "");
            }
            map.put("vipLevel", object.getString("vipLevel"));
            map.put("serverName", object.getString("serverName"));
            map.put("playerLevel", object.getString("playerLevel"));
            map.put("serverId", object.getString("serverId"));
            map.put("playerName", object.getString("playerName"));
            map.put("campId", object.getString("campId"));
            map.put("roleSex", object.getString("roleSex"));
            map.put("careerId", object.getString("careerId"));
            if (object.has("experience")) {
                map.put("experience", object.getString("experience"));
            } else {
                map.put("experience", "0");
            }
            map.put("coin", object.getString("coin"));
            map.put("payment", object.getString("payment"));
            map.put("roleCTime", object.getString("roleCTime"));
            map.put("sceneValue", object.getString("sceneValue"));
            // Only the listed keys are forwarded to the SDK; any other fields the page sends are
            // dropped.
            String json = new JSONObject(map).toString();
            out.outInGame(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data must carry customorderid, url, money, feepoint, desc and callBackData. A missing
     * key is only logged and nothing is charged.
     */
    private void pay(String data) {
        trace("充值" + data);
        try {
            final JSONObject object = new JSONObject(data);
            // Before initback has reported success, this call only requests init again and submits
            // no order, so the payment is not queued for later.
            if (isinit){
                out.pay(MainActivity.this, object.getString("customorderid"), object.getString("url"), object.getString("money"), object.getString("feepoint"), object.getString("desc"), object.getString("callBackData"), Gkid);
            }else {
                out.init(Cid, Gid, Gkid, GameName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void exitGame() {
        trace("退出:exitGame");
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // When the SDK reports its own exit box, it handles the whole exit. Otherwise a confirm
        // dialog that cannot be cancelled asks the player, and on confirm it notifies the SDK,
        // finishes the activity and ends the process.
        if (hasExitBox) {
            out.outQuit(this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您确定退出游戏吗？");
            builder.setPositiveButton("确定", (dialog, which) -> {
                dialog.dismiss();
                out.outQuit(this);
                this.finish();
                System.exit(0);
            });
            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK receives every activity result after the framework has handled it.
        out.outActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The remaining lifecycle overrides follow the same pattern, calling super first and then
        // the matching OutFace hook.
        out.outOnStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        out.outRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        out.outOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        out.outOnPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        out.outOnStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        out.outDestroy(this);
        // mWebView is still null if the launch callback never ran. Otherwise it is removed from
        // the layout before being destroyed.
        if (mWebView != null) {
            layout.removeView(mWebView);
            mWebView.destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        out.outNewIntent(this, intent);
    }

    /* 自定义函数 */
    private void trace(String text) {
        // Logging follows isDebug, the same flag onCreate passes to the SDK.
        if (isDebug) {
            Log.d(tag, text);
        }
    }

    /**
     * Added to the WebView under the name "outsdk"; its methods run on a WebView background
     * thread, not the UI thread.
     */
    final class JavaScriptInterface {

        /** js调native */
        @JavascriptInterface
        public void callFromJS(String callTag, String data) {
            trace("callFromJS:" + callTag + " " + data);
            // The tags "user_pay", "0", "1" and "2" all lead to roleData, and unknown tags are
            // ignored.
            switch (callTag) {
                case "getEnvirParam": {
                    getEnvirParam(data);
                    break;
                }
                case "Login": {// js登录
                    login();

                    break;
                }
                case "Logout": {
                    logout();
                    break;
                }
                case "user_pay":
                case "0":
                case "1":
                case "2": {
                    roleData(data);
                    break;
                }
                case "Pay": {// 充值
                    pay(data);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
