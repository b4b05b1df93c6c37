/*
 * Drives MainActivity under Robolectric against OutFace, which records each call as a "name
 * [args]" line in its shared calls list and answers at once with codes the tests set. start
 * launches the activity and idles the main looper so that posted SDK answers run. js calls the
 * page bridge, and pageFinished replays the page load. pageGot then reads back what the activity
 * sent the page by parsing the last loaded javascript: URL. OutFace is a single process-wide
 * instance, so resetSdk clears its calls and codes before each test.
 */
package com.solnorix.vh5;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import fly.fish.aidl.OutFace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A regex rather than a literal URL: the dots and "?" are escaped, and the v query value may
     * be any number.
     */
    private static final String PAGE = "https://cdn\\.h5game\\.example/zqH5web/app/shengjie\\.html\\?v=\\d+";
    /**
     * Holds every order field the Pay tag forwards. payReachesTheSdkUnpaid expects them in this
     * order, followed by the gkid.
     */
    private static final String ORDER = "{\"customorderid\":\"o1\",\"url\":\"u\",\"money\":\"6\",\"feepoint\":\"f\",\"desc\":\"d\",\"callBackData\":\"c\"}";
    /**
     * getInstance ignores its context and returns the same instance the activity uses, so a null
     * context is enough here.
     */
    private final OutFace sdk = OutFace.getInstance(null);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * Restores the defaults: init and login succeed, pay answers unpaid ("1"), and the launch
     * reports no exit box of its own.
     */
    @Before
    public void resetSdk() {
        sdk.calls.clear();
        sdk.initCode = "0";
        sdk.loginCode = "0";
        sdk.payCode = "1";
        sdk.hasExitBox = false;
    }

    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the package's launch intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume. The idle that follows is needed because
        // outInitLaunch posts its answer to the main looper instead of calling it directly.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(getMainLooper()).idle();
        activity = controller.get();
        // Assumes the WebView is the first child of the content view's first child. A different
        // view tree breaks these casts.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) layout.getChildAt(0);
    }

    private void js(String tag, String data) {
        ((MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("outsdk")).callFromJS(tag, data);
        shadowOf(getMainLooper()).idle();
    }

    private void pageFinished() {
        // Replays the finish for the URL loaded last, which after start is the game page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(getMainLooper()).idle();
    }

    /** What the page got last through callFromSDK. */
    private JSONObject pageGot() throws JSONException {
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:callFromSDK(";
        assertTrue(url, url.startsWith(prefix));
        // The URL has the form javascript:callFromSDK("…"). Stripping the prefix and the final ")"
        // leaves a quoted JS string, which nextValue decodes into a String; that String is then
        // parsed as JSON. For example, callFromSDK("{\"callTag\":\"Logined\"}") becomes the object
        // {callTag: Logined}.
        return new JSONObject((String) new JSONTokener(url.substring(prefix.length(), url.length() - 1)).nextValue());
    }

    private long count(String call) {
        // The trailing space stops a name from also counting longer names that begin with it.
        return sdk.calls.stream().filter(c -> c.startsWith(call + " ")).count();
    }

    /** The JSON that the SDK's outInGame got last. */
    private JSONObject sentRole() throws JSONException {
        String sent = sdk.calls.get(sdk.calls.size() - 1);
        // A recorded line reads "outInGame [" + json + "]", so cutting both ends gives the JSON
        // back. This only works when outInGame was the last recorded call.
        return new JSONObject(sent.substring("outInGame [".length(), sent.length() - 1));
    }

    /**
     * Builds the fourteen keys the role tags require, each valued as its key plus "1", so "coin"
     * maps to "coin1".
     */
    private static JSONObject role() throws JSONException {
        JSONObject role = new JSONObject();
        for (String key : new String[]{"ingot", "playerId", "vipLevel", "serverName", "playerLevel", "serverId", "playerName",
                "campId", "roleSex", "careerId", "coin", "payment", "roleCTime", "sceneValue"}) {
            role.put(key, key + "1");
        }
        return role;
    }

    @Test
    public void startOpensThePageAndLaunchesTheSdk() {
        start();
        Window window = activity.getWindow();
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Masking keeps unrelated window flags out of the comparison.
        assertEquals(flags, window.getAttributes().flags & flags);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(PAGE));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("outsdk"));
        assertTrue(sdk.calls.contains("callBack [YOUR_SJ_GKID]"));
        assertTrue(sdk.calls.contains("init [YOUR_CID, YOUR_SJ_GID, YOUR_SJ_GKID, sjxtnz01]"));
        assertTrue(sdk.calls.contains("outOnCreate []"));
        // Request code 1 and the two permissions come from OutFace.outOnCreate.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
    }

    @Test
    public void withoutNetworkThePageComesFromCache() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, InternetUtil.isNetworkConnected returns false, so the page is
        // expected to load from cache first.
        shadowOf(manager).setActiveNetworkInfo(null);
        start();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    @Test
    public void failedInitMakesPayRunInitAgain() {
        // Init reports failure. A later Pay is then expected to run init again instead of calling
        // pay.
        sdk.initCode = "1";
        start();
        js("Pay", "{\"customorderid\":\"o1\"}");
        assertEquals(2, count("init"));
        assertEquals(0, count("pay"));
    }

    @Test
    public void pageFinishLogsInAndSendsTheUser() throws JSONException {
        start();
        pageFinished();
        assertTrue(sdk.calls.contains("login [sjxtnz01, YOUR_SJ_GKID]"));
        JSONObject got = pageGot();
        assertEquals("Logined", got.getString("callTag"));
        assertEquals("guest", got.getString("userId"));
        // The session id is a random UUID from login, so the test only checks that it is not
        // empty.
        assertFalse(got.getString("sessionid").isEmpty());
        assertEquals("0", got.getString("status"));
        assertEquals("YOUR_SJ_GKID", got.getString("customstring"));
        assertEquals("1", got.getString("sdkversion"));
        assertEquals("0", got.getString("chenmi"));
        assertEquals("24", got.getString("wk"));
        assertEquals("YOUR_CID", got.getString("syChannelId"));
    }

    @Test
    public void loginCodeTwoReloadsAndOthersFail() throws JSONException {
        start();
        // The login code is set after start, so init is unaffected and login only runs when the
        // page finishes. Code "2" should reload the game page, while any other failure code should
        // show a toast and tell the page "isNoLogin".
        sdk.loginCode = "2";
        pageFinished();
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(PAGE));
        sdk.loginCode = "1";
        pageFinished();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertEquals("isNoLogin", pageGot().getString("callTag"));
    }

    @Test
    public void getEnvirParamSendsTheFixedFlags() throws JSONException {
        start();
        js("getEnvirParam", "");
        JSONObject got = pageGot();
        assertEquals("1", got.getString("isIos"));
        assertEquals("0", got.getString("isMic"));
        assertEquals("24", got.getString("wk"));
        assertEquals("4", got.getString("offset"));
    }

    @Test
    public void loginTagLogsInAgain() {
        start();
        js("Login", "");
        assertEquals(1, count("login"));
    }

    @Test
    public void logoutTagLogsOut() {
        start();
        js("Logout", "");
        assertEquals(1, count("outLogout"));
    }

    @Test
    public void unknownTagDoesNothing() {
        start();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Snapshots the calls and the last URL so the test can show that an unknown tag changes
        // neither.
        int calls = sdk.calls.size();
        js("other", "{}");
        assertEquals(calls, sdk.calls.size());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void roleTagsSendTheRoleToTheSdk() throws JSONException {
        start();
        JSONObject role = role().put("factionName", "f").put("experience", "9");
        // Each of the four tags forwards the role to outInGame. sentRole checks only the last one.
        for (String tag : new String[]{"user_pay", "0", "1", "2"}) {
            js(tag, role.toString());
        }
        assertEquals(4, count("outInGame"));
        JSONObject got = sentRole();
        // Equal lengths show that no key was added or dropped on the way to the SDK.
        assertEquals(role.length(), got.length());
        for (Iterator<String> keys = role.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, role.getString(key), got.getString(key));
        }
    }

    @Test
    public void roleDefaultsOptionalKeysAndNeedsTheOthers() throws JSONException {
        start();
        // This role lacks factionName and experience, which are expected to be filled in as "" and
        // "0".
        js("user_pay", role().toString());
        JSONObject got = sentRole();
        assertEquals("", got.getString("factionName"));
        assertEquals("0", got.getString("experience"));
        JSONObject missing = role();
        // Without a required key such as coin, or with unparsable data, nothing is forwarded, so
        // the count stays at one.
        missing.remove("coin");
        js("user_pay", missing.toString());
        js("2", "not json");
        assertEquals(1, count("outInGame"));
    }

    @Test
    public void payReachesTheSdkUnpaid() {
        start();
        js("Pay", ORDER);
        // The SDK receives orderId, url, money, feepoint, desc, callBackData and then the gkid.
        // The unpaid code "1" must not produce a toast.
        assertTrue(sdk.calls.contains("pay [o1, u, 6, f, d, c, YOUR_SJ_GKID]"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void paidAnswerShowsToastAndBadDataIsOnlyLogged() {
        start();
        // Code "0" makes OutFace answer "paid". Data that is not JSON must not reach pay, so the
        // count stays at one.
        sdk.payCode = "0";
        js("Pay", ORDER);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        js("Pay", "not json");
        assertEquals(1, count("pay"));
    }

    @Test
    public void backAsksBeforeQuitting() {
        start();
        // With no exit box reported, back shows the activity's own confirm dialog. The negative
        // button closes it without quitting.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("您确定退出游戏吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, count("outQuit"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithExitBoxQuitsThroughTheSdk() {
        // Must be set before start, because the launch answer that carries this flag is delivered
        // during setup.
        sdk.hasExitBox = true;
        start();
        activity.onBackPressed();
        assertEquals(1, count("outQuit"));
        // The SDK's outQuit finishes the activity, and no dialog of the activity's own appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedPermissionIsAskedAgainLater() throws InterruptedException {
        start();
        String[] both = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // One granted and one denied, then an empty result. assertSame compares by identity, so a
        // repeat request with the same permissions would still count as new.
        activity.onRequestPermissionsResult(1, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, both, new int[0]);
        Thread.sleep(2500);
        // No new request is expected 2.5 s after the first denial.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1, both, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // A second denial is still expected to leave the old request in place 1.5 s later. After
        // that, a new one must appear within about 5 s.
        Thread.sleep(1500);
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        // The Timer runs on real time: wait for it, within a bound, on a busy machine.
        for (int i = 0; i < 50 && shadowOf(activity).getLastRequestedPermission() == first; i++) {
            Thread.sleep(100);
        }
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        // The repeat asks for both permissions again with the same request code.
        assertEquals(1, again.requestCode);
        assertEquals(List.of(both), List.of(again.requestedPermissions));
    }

    @Test
    public void lifecycleIsHandedToTheSdk() {
        start();
        // Clearing after start leaves only the calls made from here on for the comparison.
        sdk.calls.clear();
        controller.newIntent(new Intent("next"));
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // A restart runs onRestart before onStart, which is why outRestart precedes outOnStart in
        // the expected list.
        controller.pause().stop().restart().resume().destroy();
        List<String> names = new ArrayList<String>();
        for (String call : sdk.calls) {
            names.add(call.substring(0, call.indexOf(' ')));
        }
        // The exact list shows that each callback is forwarded once, in lifecycle order, with
        // nothing extra.
        assertEquals(List.of("outNewIntent", "outActivityResult", "outOnPause", "outOnStop", "outRestart", "outOnStart",
                "outOnResume", "outDestroy"), names);
    }
}
