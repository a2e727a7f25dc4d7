/*
 * Runs a site search by scraping HTML with Jsoup, driven by the request settings and CSS selectors
 * in SiteConfig. The request and parsing run on the IO dispatcher, and each element matched by the
 * result selector becomes a SearchResult. A non-empty list goes to onResult, while an empty list
 * or a thrown exception goes to onError.
 */
package com.solletor.tv.engine

import com.solletor.tv.data.SearchResult
import com.solletor.tv.data.SiteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Kotlin 原生 Jsoup 爬虫，走站点配置里的 CSS 规则。
 */
class NativeSearch : SearchStrategy {

    override val name = "NativeSearch"

    override suspend fun search(
        keyword: String,
        config: SiteConfig,
        onResult: suspend (List<SearchResult>) -> Unit,
        onError: suspend (String) -> Unit
    ) {
        try {
            // Fetching and parsing both happen inside this block, so only the finished list
            // returns to the caller's dispatcher.
            val results = withContext(Dispatchers.IO) {
                // 构建请求
                val url = config.fullSearchUrl

                val connection = Jsoup.connect(url)
                    .data(config.keywordParam, keyword)
                    .timeout(15000)

                // 附加额外参数
                for ((k, v) in config.extraParams) {
                    // Extra parameters are added after the keyword and are sent with it in the
                    // same request.
                    connection.data(k, v)
                }

                // 根据 Method 选择 Jsoup 具体方法
                val doc = when (config.searchMethod.uppercase()) {
                    "GET"  -> connection.get()
                    else   -> connection.post()
                }

                // Every other selector below is evaluated inside one matched item, not against the
                // whole page.
                val items = doc.select(config.resultSelector)
                // Returning null from this lambda drops the item, and a missing title element does
                // so before any other field is read.
                items.mapNotNull { item ->
                    try {
                        // 标题选择器为空时取链接的 title 属性或文字
                        val title    = (if (config.titleSelector.isEmpty()) item.selectFirst(config.linkSelector)?.let { it.attr("title").ifEmpty { it.text() } }
                            else item.selectFirst(config.titleSelector)?.text())?.trim()
                            ?: return@mapNotNull null
                        // A missing link becomes empty and is rejected by the check below, whereas
                        // cover, category and date may stay empty.
                        val link     = item.selectFirst(config.linkSelector)?.attr("href")?.trim()
                            ?: ""
                        val cover    = item.selectFirst(config.coverSelector)?.attr("src")?.trim()
                            ?: ""
                        val category  = item.selectFirst(config.categorySelector)?.text()?.trim() ?: ""
                        val dateTime = item.selectFirst(config.dateSelector)?.text()?.trim() ?: ""

                        if (title.isEmpty() || link.isEmpty()) return@mapNotNull null

                        // 相对路径补全
                        val fullLink = if (link.startsWith("http")) link
                            else "${config.baseUrl.trimEnd('/')}/${link.trimStart('/')}"
                        // Relative paths are joined to baseUrl with exactly one slash, so base
                        // "site/" and path "/img/1.jpg" give "site/img/1.jpg".
                        val fullCover = if (cover.startsWith("http")) cover
                            else "${config.baseUrl.trimEnd('/')}/${cover.trimStart('/')}"

                        SearchResult(title, fullCover, fullLink, category, dateTime)
                    } catch (e: Exception) {
                        // An invalid item selector throws here for every item, so the search ends
                        // as an empty result rather than as a failure.
                        null   // 单条解析失败就跳过，不影响其他结果
                    }
                }
            }

            if (results.isEmpty()) {
                // Callers tell "nothing found" from a failure by this empty message, because
                // failure messages below carry a NativeSearch prefix.
                onError("")   // 空字符串 = 结果为空
            } else {
                onResult(results)
            }
        } catch (e: Exception) {
            onError("NativeSearch 失败: ${e.message}")
        }
    }
}
