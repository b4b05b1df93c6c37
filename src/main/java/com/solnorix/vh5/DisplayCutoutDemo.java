/*
 * Prepares an activity's window to draw edge to edge on screens with a cutout. One call lets the
 * window lay out into the short-edge cutout area, and another hides the status bar while letting
 * content lay out beneath it. A third reads the system status bar height so a page can offset its
 * content.
 */
package com.solnorix.vh5;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/** 全面屏（刘海屏）适配，API 28 及以上使用 */
public class DisplayCutoutDemo {
    private Activity mActivity;

    public DisplayCutoutDemo(Activity activity) {
        mActivity = activity;
    }

    // 在setContentView之前调用：窗口延伸到刘海区域
    public void openFullScreenModel() {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        mActivity.getWindow().setAttributes(lp);
    }

    // 在setContentView之后调用：内容全屏绘制到状态栏和刘海之下，页面自己按wk偏移
    public void controlView() {
        View decorView = mActivity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // 状态栏高度（像素），没有时为0
    public int getStatusBarHeight(Context context) {
        // The framework dimen is looked up by name at runtime. getIdentifier returns 0 when no
        // such resource exists, which is why only a positive id is read.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
