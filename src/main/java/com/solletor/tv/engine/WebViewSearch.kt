/*
 * Searches a site by loading its search page in a hidden WebView and scraping the results with
 * injected script. search builds the URL from SiteConfig and waits up to 20 seconds for the script
 * to report back through a bridge object named VideoApp. buildJsExtractionScript turns the
 * configured CSS selectors into a script that collects title, link, cover, category and date for
 * each item. parseJson maps that JSON to SearchResult, keeping only entries that have both a title
 * and a link. A timeout, a script error or an empty list goes to onError; otherwise the list goes
 * to onResult.
 */
package com.solletor.tv.engine

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solletor.tv.data.SearchResult
import com.solletor.tv.data.SiteConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebView 搜索
 * 创建一个隐藏的 WebView，加载搜索页面，注入 JS 提取结果列表
 */
class WebViewSearch(context: Context) : SearchStrategy {

    /**
     * The hidden WebView is built from the application context, so it holds no reference to a
     * caller's Activity.
     */
    private val appContext = context.applicationContext
    override val name = "WebViewSearch"

    override suspend fun search(
        keyword: String,
        config: SiteConfig,
        onResult: suspend (List<SearchResult>) -> Unit,
        onError: suspend (String) -> Unit
    ) {
        // WebView must be created and driven on the main thread; onResult and onError are also
        // invoked here, on Main.
        withContext(Dispatchers.Main) {
            // After 20000 ms with no bridge call, this yields null, the suspended block is
            // cancelled, and the search reports failure.
            val result = withTimeoutOrNull(20000L) {
                suspendCancellableCoroutine<List<SearchResult>> { cont ->
                    val webView = WebView(appContext)
                    webView.settings.javaScriptEnabled = true
                    webView.addJavascriptInterface(object {
                        @JavascriptInterface
                        fun onResult(json: String) {
                            val list = parseJson(json)
                            // Bridge methods run off the UI thread, so destroy is posted to it.
                            // The isActive check lets only the first report resume the coroutine,
                            // because the script can run again on later page loads.
                            if (cont.isActive) cont.resume(list)
                            webView.post { webView.destroy() }
                        }
                        @JavascriptInterface
                        fun onError(msg: String) {
                            // A script error is turned into an empty list, so the caller sees the
                            // generic failure message, not the script's message.
                            if (cont.isActive) cont.resume(emptyList())
                            webView.post { webView.destroy() }
                        }
                    }, "VideoApp")

                    webView.webViewClient = object : WebViewClient() {
                        // Fires for every finished load, including each page in a redirect chain,
                        // so extraction may run more than once.
                        override fun onPageFinished(view: WebView, url: String) {
                            val js = buildJsExtractionScript(config)
                            view.evaluateJavascript(js, null)
                        }
                    }

                    val searchUrl = buildSearchUrl(config, keyword)
                    webView.loadUrl(searchUrl)

                    // Covers the timeout path: cancellation destroys the WebView, since no bridge
                    // call did.
                    cont.invokeOnCancellation { webView.destroy() }
                }
            }
            // Timeout (null) and zero results lead to the same error message.
            if (result.isNullOrEmpty()) {
                onError("WebViewSearch 失败: 未提取到数据")
            } else {
                onResult(result)
            }
        }
    }

    /**
     * Example: baseUrl "site/", searchPath "/s", keywordParam "q", keyword "a b" and extraParams
     * page=1 give "site/s?q=a+b&page=1". Values are URL-encoded; parameter names are not.
     */
    private fun buildSearchUrl(config: SiteConfig, keyword: String): String {
        val base = config.baseUrl.trimEnd('/')
        val path = config.searchPath.trimStart('/')
        val params = StringBuilder("${config.keywordParam}=${java.net.URLEncoder.encode(keyword, "UTF-8")}")
        for ((k, v) in config.extraParams) {
            params.append("&$k=${java.net.URLEncoder.encode(v, "UTF-8")}")
        }
        return "$base/$path?$params"
    }

    // 选择器以 JS 字符串字面量形式嵌入脚本
    private fun buildJsExtractionScript(config: SiteConfig): String {
        // If titleSelector is empty, the title is read from the link element, preferring its title
        // attribute and falling back to its text. Links and covers come from href and src, which
        // the browser gives as absolute URLs.
        return """
        (function() {
            try {
                var results = [];
                var items = document.querySelectorAll(${JSONObject.quote(config.resultSelector)});
                items.forEach(function(item) {
                    var titleEl = item.querySelector(${JSONObject.quote(config.titleSelector.ifEmpty { config.linkSelector })});
                    var linkEl = item.querySelector(${JSONObject.quote(config.linkSelector)});
                    var coverEl = item.querySelector(${JSONObject.quote(config.coverSelector)});
                    var catEl = item.querySelector(${JSONObject.quote(config.categorySelector)});
                    var dateEl = item.querySelector(${JSONObject.quote(config.dateSelector)});
                    results.push({
                        title: titleEl ? (${if (config.titleSelector.isEmpty()) "titleEl.title || " else ""}titleEl.textContent).trim() : '',
                        link: linkEl ? linkEl.href : '',
                        cover: coverEl ? coverEl.src : '',
                        category: catEl ? catEl.textContent.trim() : '',
                        date: dateEl ? dateEl.textContent.trim() : ''
                    });
                });
                VideoApp.onResult(JSON.stringify(results));
            } catch(e) {
                VideoApp.onError(e.message);
            }
        })();
        """.trimIndent()
    }

    /**
     * Any malformed JSON gives an empty list. Missing fields become "", so an item without a title
     * or a link is dropped by the filter.
     */
    private fun parseJson(json: String): List<SearchResult> {
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                SearchResult(
                    title = obj.optString("title", ""),
                    coverUrl = obj.optString("cover", ""),
                    detailUrl = obj.optString("link", ""),
                    category = obj.optString("category", ""),
                    date = obj.optString("date", "")
                )
            }.filter { it.title.isNotEmpty() && it.detailUrl.isNotEmpty() }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
