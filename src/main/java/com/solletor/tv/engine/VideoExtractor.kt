/*
 * Fetches a detail page with Jsoup on the IO dispatcher and turns its source tabs and episode
 * links, chosen by the SiteConfig selectors, into play sources. A second method reads a play page
 * for a video src and an iframe src. Both take selectors from the passed config and keep no state
 * between calls.
 */
package com.solletor.tv.engine

import com.solletor.tv.data.SiteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * 视频信息提取器：从影视详情页提取播放线路和剧集列表
 */
class VideoExtractor {

    suspend fun extractVideos(detailUrl: String, config: SiteConfig): List<PlaySource> =
        withContext(Dispatchers.IO) {
            val doc: Document = Jsoup.connect(detailUrl)
                .timeout(15000)
                .get()

            // 线路名称
            val sourceTabs = doc.select(config.sourceSelector)
            val sourceNames = sourceTabs.map { it.text().trim() }

            // 每条线路对应的剧集分组
            val episodeGroups = doc.select(config.sourceEpisodeGroupSelector)

            val sources = mutableListOf<PlaySource>()

            // Tabs are paired with groups by index, so there must be at least as many groups as
            // tabs. Extra groups are ignored, and with fewer groups no pairing happens.
            if (sourceNames.isNotEmpty() && episodeGroups.size >= sourceNames.size) {
                sourceNames.forEachIndexed { i, name ->
                    val group = episodeGroups[i]
                    val episodes = extractEpisodesFromGroup(group, config)
                    if (name.isNotEmpty() && episodes.isNotEmpty()) {
                        sources.add(PlaySource(name, episodes))
                    }
                }
            }

            // 如果没有线路切换，统一提取
            if (sources.isEmpty()) {
                // When pairing yields nothing, including when every pair had an empty name or no
                // episodes, the whole document is scanned as one unnamed source.
                val episodes = extractEpisodesFromGroup(doc, config)
                if (episodes.isNotEmpty()) {
                    sources.add(PlaySource("", episodes))
                }
            }

            sources
        }

    private fun extractEpisodesFromGroup(
        container: org.jsoup.nodes.Element,
        config: SiteConfig
    ): List<Episode> {
        val episodes = mutableListOf<Episode>()
        val eps = container.select(config.episodeSelector)
        for (ep in eps) {
            val title = ep.text().trim()
            val href = ep.attr("href").trim()
            if (title.isNotEmpty() && href.isNotEmpty()) {
                // Relative links are joined to baseUrl with exactly one slash, so base "x/" and
                // href "/p/1" give "x/p/1". Anything starting with "http" is kept as is.
                val fullUrl = if (href.startsWith("http")) href
                else "${config.baseUrl.trimEnd('/')}/${href.trimStart('/')}"
                episodes.add(Episode(title, fullUrl))
            }
        }
        return episodes
    }

    /**
     * 从播放页面提取直接播放 URL 和 iframe 播放器 URL
     */
    suspend fun extractFromPlayPage(playUrl: String, config: SiteConfig): Pair<String?, String?> =
        withContext(Dispatchers.IO) {
            try {
                val doc: Document = Jsoup.connect(playUrl)
                    .timeout(15000)
                    .get()

                // 搜索 iframe 中的播放器 URL
                val iframeEl = doc.selectFirst(config.iframeSelector)
                var iframeUrl = iframeEl?.attr("src")
                // A protocol-relative src such as "//host/p" gets an https scheme. Other relative
                // src values are returned unchanged.
                if (iframeUrl != null && iframeUrl.startsWith("//")) {
                    iframeUrl = "https:$iframeUrl"
                }

                // 搜索 video 标签
                val videoSrc = doc.selectFirst(config.videoSelector)
                val directUrl = videoSrc?.attr("src")

                Pair(directUrl, iframeUrl)
            } catch (e: Exception) {
                // Any fetch or parse failure yields a pair of nulls, whereas extractVideos lets
                // such exceptions reach its caller.
                Pair(null, null)
            }
        }
}
