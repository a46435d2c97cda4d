/*
 * Keeps a pool of pre-built Cordova web views so a screen can take one that is already created
 * instead of building it on demand. A single lazily created instance owns the pool list, and the
 * companion's static calls all delegate to it. prepare schedules one view to be built when the
 * current thread's message queue goes idle, and obtain takes it out of the pool, while recycle
 * blanks it and puts it back. obtain returns null until a prepared or recycled view is in the
 * pool. destroy empties the pool and tears down each view.
 */
package com.quadelin.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.growingio.android.sdk.autoburry.VdsAgent
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginEntry

/**
 * WebView 管理
 */
@SuppressLint("SetJavaScriptEnabled")
class WebViewManager private constructor() {

    /**
     * Holds idle views only: obtain removes a view, recycle adds it back, so a view handed out is
     * never in this list.
     */
    private val webViewCache = ArrayList<CordovaWebView>(1)

    @SuppressLint("ResourceType")
    private fun create(context: Context, preferences: CordovaPreferences): CordovaWebView {
        val webView = makeWebView(context, preferences)
        // A fixed literal id, which is why the ResourceType lint check is suppressed.
        webView.view.id = 100
        webView.view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // getInteger can throw on a malformed value. The exception is caught, so the view keeps
        // its default background instead of failing creation.
        if (preferences.contains("BackgroundColor")) {
            try {
                val backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK)
                webView.view.setBackgroundColor(backgroundColor)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
        // 预加载空白页：本地版本较新时用本地地址，否则用内置资源地址
        try {
            context as CordovaActivity // the modified Cordova's loadUrlIntoView took it as a 3rd argument
            // Preloads the empty-page fragment of the newer bundle: the local URL when the asset
            // version is lower than the local version, otherwise the built-in asset launch URL.
            webView.loadUrlIntoView(if (CheckVersionHelper.getInstance()
                            .getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion())
                CheckVersionHelper.getInstance().getLocalUrl() + "#emptyPage"
            else CheckVersionHelper.getInstance().getAssetLanchUrl() + "#emptyPage", false)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.d("pre load excep::" + e.message)
        }
        webView.view.requestFocusFromTouch()
        return webView
    }

    /**
     * 销毁
     */
    fun destroy() {
        try {
            // Iterates over a copy so removing entries inside the loop does not upset the
            // iteration.
            for (webView in webViewCache.toList()) {
                (webView.view as WebView).removeAllViews()
                (webView.view as WebView).destroy()
                webViewCache.remove(webView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    val cacheNumber: Int
        get() = webViewCache.size

    /**
     * 创建webview
     */
    fun makeWebView(context: Context, preferences: CordovaPreferences): CordovaWebView {
        return CordovaWebViewImpl(makeWebViewEngine(context, preferences))
    }

    /**
     * 创建webviewEngine
     */
    fun makeWebViewEngine(context: Context, preferences: CordovaPreferences): CordovaWebViewEngine? {
        return CordovaWebViewImpl.createEngine(context, preferences)
    }

    fun obtain(context: Context, preferences: CordovaPreferences, cordovaInterface: CordovaInterfaceImpl,
               pluginEntries: ArrayList<PluginEntry>): CordovaWebView? {
        // The caller must build its own view when nothing is pooled.
        if (webViewCache.isEmpty()) return null
        val webView = webViewCache.removeFirst()
        // Init runs only on a view's first use, so the file-access and text-zoom settings are
        // applied once and stay with the view through later reuse.
        if (!webView.isInitialized) {
            webView.init(cordovaInterface, pluginEntries, preferences)
            if (webView.view != null) {
                (webView.view as WebView).settings.allowFileAccess = true
                (webView.view as WebView).settings.allowFileAccessFromFileURLs = true
                //文字缩放固定为100%，不跟随系统字体大小
                (webView.view as WebView).settings.textZoom = 100
            }
        }
        (webView.context as MutableContextWrapper).baseContext = context
        // Clears pages left from the preload or a previous owner so back navigation cannot return
        // to them.
        webView.clearHistory()
        (webView.view as WebView).resumeTimers()
        return webView
    }

    fun prepare(context: Context, preferences: CordovaPreferences) {
        if (webViewCache.isEmpty()) {
            // The handler runs once the queue is idle, and returning false removes it, so each
            // call adds at most one view. Calls made before it runs each queue another handler,
            // because the pool is still empty.
            Looper.myQueue().addIdleHandler {
                webViewCache.add(create(MutableContextWrapper(context), preferences))
                false
            }
        }
    }

    /**
     * Reverses obtain: stops loading, shows a blank page, pauses timers, detaches the view from
     * its parent and points its context at the application context so the old screen is no longer
     * referenced.
     */
    fun recycle(webView: CordovaWebView) {
        try {
            try {
                webView.stopLoading()
                val webViewImpl = webView.view as WebView
                webViewImpl.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null)
                VdsAgent.loadDataWithBaseURL(webViewImpl, "about:blank", "", "text/html", "utf-8", null)
                webView.clearHistory()
                (webView.view as WebView).pauseTimers()
                val parent = webView.view.parent
                if (parent != null) {
                    (parent as ViewGroup).removeView(webView.view)
                }
                // This cast holds for views built through prepare, which wraps the context.
                val mutable = webView.context as MutableContextWrapper
                mutable.baseContext = webView.context.applicationContext
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } finally {
            // Runs even when cleanup throws, so the view still returns to the pool. The contains
            // check keeps a view from being pooled twice.
            if (!webViewCache.contains(webView)) {
                webViewCache.add(webView)
            }
        }
    }

    companion object {

        @Volatile
        private var cachedInstance: WebViewManager? = null

        /**
         * Double-checked locking with the volatile field, so only one instance is created even
         * when first called from several threads.
         */
        private fun instance(): WebViewManager {
            if (cachedInstance == null) {
                synchronized(this) {
                    if (cachedInstance == null) {
                        cachedInstance = WebViewManager()
                    }
                }

            }
            return cachedInstance!!
        }

        /**
         * 销毁
         */
        fun destroy() {
            instance().destroy()
        }

        val cacheNumber: Int
            get() = instance().cacheNumber

        /**
         * 获取
         */
        fun obtain(context: Context, preferences: CordovaPreferences, cordovaInterface: CordovaInterfaceImpl,
                   pluginEntries: ArrayList<PluginEntry>): CordovaWebView? {
            return instance().obtain(context, preferences, cordovaInterface, pluginEntries)
        }

        fun prepare(context: Context, preferences: CordovaPreferences) {
            instance().prepare(context, preferences)
        }

        fun recycle(webView: CordovaWebView) {
            instance().recycle(webView)
        }
    }
}
