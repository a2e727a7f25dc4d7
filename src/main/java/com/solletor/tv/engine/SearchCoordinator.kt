/*
 * Runs a keyword search through the native searcher first and, only when that reports an error,
 * through the WebView searcher with the same keyword and config. A local completed flag lets at
 * most one outcome reach the caller.
 */
package com.solletor.tv.engine

import android.content.Context
import com.solletor.tv.data.ConfigRepository
import com.solletor.tv.data.SearchResult
import com.solletor.tv.data.SiteConfig

/**
 * 搜索方法协调器：优先原生解析，降级到 WebView
 */
class SearchCoordinator(private val context: Context) {

    private val configRepo = ConfigRepository(context)
    private val nativeSearch = NativeSearch()
    internal val webViewSearch = WebViewSearch(context)

    suspend fun search(
        keyword: String,
        onResult: (List<SearchResult>) -> Unit,
        onError: (String) -> Unit,
        onFallbackToWebView: (() -> Unit)? = null
    ) {
        val config = configRepo.getConfig()

        // Guards every callback below, so a late or repeated result or error after the first
        // outcome is dropped.
        var completed = false
        // 1. 先尝试原生解析
        nativeSearch.search(keyword, config, { result ->
            if (!completed) {
                completed = true
                onResult(result)
            }
        }, { nativeError ->
            if (completed) return@search
            // 2. 原生失败，降级到 WebView
            webViewSearch.search(keyword, config, { result ->
                if (!completed) {
                    completed = true
                    onResult(result)
                }
            }, { webViewError ->
                if (!completed) {
                    completed = true
                    // Both searchers have failed at this point, so the optional fallback callback
                    // runs just before onError.
                    onFallbackToWebView?.invoke()
                    // Both messages are joined, e.g. "timeout" and "no match" arrive as "timeout /
                    // no match".
                    onError("$nativeError / $webViewError")
                }
            })
        })
    }

    fun getConfig(): SiteConfig = configRepo.getConfig()
}
