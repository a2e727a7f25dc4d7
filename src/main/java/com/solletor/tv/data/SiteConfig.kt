/*
 * Describes one site's scraping rules: search request settings (path, HTTP method, keyword
 * parameter name, extra form fields) and the CSS selectors that find results, covers, links,
 * categories, dates, episodes, play sources, iframes and video elements. The SerializedName
 * annotations give the snake_case keys used when Gson reads or writes it. fullSearchUrl strips
 * every trailing slash from baseUrl and every leading slash from searchPath, then joins them with
 * one slash, so "host/" and "/search" give "host/search". If both are empty it yields "/".
 */
package com.solletor.tv.data

import com.google.gson.annotations.SerializedName

/**
 * 单个网站的解析规则配置。
 */
data class SiteConfig(
    // 站点基础信息
    @SerializedName("base_url") val baseUrl: String = "",

    // 搜索接口
    @SerializedName("search_path") val searchPath: String = "",
    @SerializedName("search_method") val searchMethod: String = "POST",   // POST 或 GET
    @SerializedName("keyword_param") val keywordParam: String = "keyboard",
    @SerializedName("extra_params") val extraParams: Map<String, String> = mapOf(
        "show" to "title",
        "tempid" to "1",
        "tbname" to "article",
        "mid" to "1",
        "dopost" to "search"
    ),

    // 搜索结果列表解析（CSS 选择器）
    @SerializedName("result_selector") val resultSelector: String = "li.post",

    // 标题选择器（可选）
    @SerializedName("title_selector") val titleSelector: String = "",

    // 封面图片选择器
    @SerializedName("cover_selector") val coverSelector: String = ".thumbnail img",

    // 详情页链接选择器
    @SerializedName("link_selector") val linkSelector: String = ".thumbnail a",

    // 分类选择器
    @SerializedName("category_selector") val categorySelector: String = ".info_category a",

    // 日期选择器
    @SerializedName("date_selector") val dateSelector: String = ".info_date",

    // 剧集解析（CSS 选择器）
    @SerializedName("episode_selector") val episodeSelector: String = "a.lBtn",

    // 视频播放源选择器
    @SerializedName("source_selector") val sourceSelector: String = ".playfrom a, .play_source a, .source-list a",

    // 视频源分组
    @SerializedName("source_episode_group_selector") val sourceEpisodeGroupSelector: String = ".playlist > ul, .play_list > ul, .episode-list",

    // 视频播放地址在 iframe 中的情况
    @SerializedName("iframe_selector") val iframeSelector: String = ".video iframe",
    // 视频播放地址直接在页面中
    @SerializedName("video_selector") val videoSelector: String = "video source, video[src]"
) {
    // 完整搜索 URL
    val fullSearchUrl: String
        get() = "${baseUrl.trimEnd('/')}/${searchPath.trimStart('/')}"

    // default() calls the constructor with no arguments, so every field keeps its declared default
    // and each call returns a new instance.
    companion object {
        /** 默认配置 */
        fun default() = SiteConfig()
    }
}
