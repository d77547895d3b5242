/*
 * Hosts the Capacitor web app, adds print, update and reminder JavaScript interfaces to its
 * WebView, and handles reminder-launched intents, resume resyncs and the back key. onCreate
 * creates the ReminderBridge kept in a field, and onActivityResult and onDestroy later forward to
 * it. Each incoming intent, from launch or from onNewIntent, goes to ReminderBridge.captureRoute
 * and is then checked for a reminder action. The page is reached only through optional window
 * hooks, so a page that defines none still gets history navigation and a normal exit.
 */
package com.tordelia.family;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * 应用入口 Activity。
 *
 * 除 Capacitor 默认注册的插件外，再额外注册三套 Web 桥接：打印、应用内更新与提醒。
 */
public class MainActivity extends BridgeActivity {

    // WebView 桥接暴露出的全局变量名称，前端通过此名称访问
    public static final String PRINT_BRIDGE_NAME = "AndroidPrint";
    public static final String UPDATE_BRIDGE_NAME = "AndroidUpdater";
    public static final String REMINDER_BRIDGE_NAME = "AndroidReminder";

    // 提醒系统的中转层。onActivityResult 只会在 Activity 里触发，
    // 所以必须由这里转给它。
    private ReminderBridge reminderBridge;

    // 持有承载待打印内容的临时 WebView 的引用
    private WebView pendingPrintView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView can be null; then nothing is attached and reminderBridge stays null, which
        // is why onActivityResult and onDestroy check it.
        WebView webView = this.getBridge().getWebView();
        if (webView != null) {
            webView.addJavascriptInterface(new PrintBridge(), PRINT_BRIDGE_NAME);
            webView.addJavascriptInterface(new UpdateBridge(this), UPDATE_BRIDGE_NAME);
            reminderBridge = new ReminderBridge(this);
            webView.addJavascriptInterface(reminderBridge, REMINDER_BRIDGE_NAME);
        }

        // 确保通知渠道存在
        ReminderBridge.ensureChannel(this);

        // 记下点开了哪一条提醒
        ReminderBridge.captureRoute(this, getIntent());

        // 如果是从提醒打开的，停止铃声并允许锁屏显示、点亮屏幕
        onReminderOpened(getIntent());

        installBackHandling();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the reminder just tapped
        // instead of the original launch intent.
        setIntent(intent);
        ReminderBridge.captureRoute(this, intent);
        onReminderOpened(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (reminderBridge != null) reminderBridge.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onDestroy() {
        if (reminderBridge != null) reminderBridge.release();
        super.onDestroy();
    }

    // 处理由提醒拉起的 Intent
    private void onReminderOpened(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // A null intent, a null action or one outside the REMIND prefix returns here, so ordinary
        // launches neither silence the alarm nor change the window.
        if (action == null || !action.startsWith("com.tordelia.family.REMIND")) return;

        // 用户已打开应用，关掉铃声
        ReminderAlarmService.silence();

        // 非全屏提醒不点亮屏幕
        if (!intent.getBooleanExtra("reminder_full", true)) return;

        // A missing reminder_full extra counts as true, so only an explicit false skips the
        // wake-up; API 27 and later use the activity methods, and older releases use window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    // 回到前台时让网页重新同步提醒
    @Override
    public void onResume() {
        super.onResume();
        WebView webView = this.getBridge().getWebView();
        if (webView == null) return;
        // Runs on every resume, including the first one after onCreate; the hook is called only if
        // the page defined it, and its result is ignored.
        webView.evaluateJavascript(
            "window.__muRemindResync ? window.__muRemindResync() : null",
            null
        );
    }

    /**
     * 通过 onBackPressedDispatcher 绑定返回键：
     *   - 优先把按键交给网页处理；
     *   - 网页未处理时，WebView 有历史则回退一步，否则走正常的关闭流程。
     */
    private void installBackHandling() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                if (webView == null) {
                    exitApp();
                    return;
                }
                // 网页处理了本次按键时返回 "handled"
                webView.evaluateJavascript(
                    "window.__muHandleBack ? window.__muHandleBack() : 'none'",
                    result -> {
                        // The callback receives a JSON-encoded value, so a returned handled string
                        // arrives quoted and is matched with contains; a missing hook yields none
                        // and falls through to history or exit.
                        if (result != null && result.contains("handled")) return;
                        // 如果 WebView 内部仍有历史记录可回退，优先回退一步
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            exitApp();
                        }
                    }
                );
            }

            private void exitApp() {
                // 禁用本回调并重新分发，让系统正常处理返回键
                setEnabled(false);
                // Disabling first makes this dispatch skip the callback and reach the default
                // handling, which closes the activity; without it the call would land back here.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    /**
     * 向 WebView 注入的打印接口；由它在隐藏的 WebView 中渲染前端生成的 HTML，并交给系统打印对话框。
     */
    public class PrintBridge {
        @JavascriptInterface
        public void print(String html, String jobTitle) {
            final String jobName = (jobTitle == null || jobTitle.isEmpty()) ? "吃药" : jobTitle;
            // JavascriptInterface methods run off the main thread, while a WebView must be created
            // and used on it, hence the post.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (html == null || html.isEmpty()) return;
                WebView printWebView = new WebView(MainActivity.this);
                printWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        if (printManager == null) return;
                        PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);
                        // The print dialog opens only after the HTML has finished loading and uses
                        // default attributes; a null PrintManager drops the job without notice.
                        printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
                    }
                });
                // The field holds a strong reference to the offscreen WebView while it loads; a
                // later print call replaces it.
                pendingPrintView = printWebView;
                printWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            });
        }
    }

}
