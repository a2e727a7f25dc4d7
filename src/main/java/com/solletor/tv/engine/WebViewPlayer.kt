/*
 * Creates a WebView that fills a given FrameLayout and plays video pages, and adds it to that
 * container before returning it. Its page client starts videos after each load. Its chrome client
 * shows the page's fullscreen view in the same container, hides the player meanwhile and restores
 * it on exit.
 */
package com.solletor.tv.engine

import android.content.Context
import android.graphics.Color
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * WebView 视频播放器 - 在原生WebView中播放视频页面
 */
class WebViewPlayer(private val context: Context) {

    /**
     * The returned WebView already has the container as its parent, so callers must not add it to
     * a layout again.
     */
    fun createPlayerWebView(container: FrameLayout): WebView {
        val wv = WebView(context)
        wv.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        wv.setBackgroundColor(Color.BLACK)

        val settings = wv.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the play() calls in the injected script start media without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every finished load: it calls play() on each video element and hides
                // elements whose class or id matches the listed ad patterns.
                super.onPageFinished(view, url)
                // 自动播放视频
                view.evaluateJavascript("""
                    (function() {
                        // Auto play video elements
                        var videos = document.querySelectorAll('video');
                        videos.forEach(function(v) { v.play(); });
                        
                        // Remove common ad elements
                        var ads = document.querySelectorAll('.advertisement, .ad, [class^="ad-"], [class*=" ad-"], #ad, [id^="ad-"], [id^="ad_"]');
                        ads.forEach(function(a) { a.style.display = 'none'; });
                    })();
                """.trimIndent(), null)
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            // 全屏支持
            private var customView: android.view.View? = null
            private var customViewCallback: CustomViewCallback? = null

            override fun onShowCustomView(view: android.view.View, callback: CustomViewCallback) {
                // Only one fullscreen view is shown at a time: a second request is dismissed at
                // once through its own callback, and the current view stays.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                container.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                // The player is hidden so that only the fullscreen view fills the container.
                wv.visibility = android.view.View.GONE
            }

            override fun onHideCustomView() {
                // Undoes onShowCustomView; if no custom view is shown, this only makes the player
                // visible again.
                customView?.let { container.removeView(it) }
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                wv.visibility = android.view.View.VISIBLE
            }
        }

        container.addView(wv)
        return wv
    }
}
