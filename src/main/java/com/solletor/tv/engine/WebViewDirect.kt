/*
 * A SearchStrategy that does no searching: it ignores the keyword and config, never calls
 * onResult, and always finishes by calling onError once.
 */
package com.solletor.tv.engine

import android.content.Context
import android.webkit.WebView
import com.solletor.tv.data.SearchResult
import com.solletor.tv.data.SiteConfig

/**
 * WebView 浏览器直开策略
 */
class WebViewDirect(private val context: Context) : SearchStrategy {

    override val name = "WebViewDirect"
    var webView: WebView? = null
        private set

    override suspend fun search(
        keyword: String,
        config: SiteConfig,
        onResult: suspend (List<SearchResult>) -> Unit,
        onError: suspend (String) -> Unit
    ) {
        // 不执行搜索，直接以空消息回调错误
        onError("")
    }
}
