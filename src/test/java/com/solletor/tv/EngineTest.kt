/*
 * Calls the site-facing engine classes directly against StubSite, without any activity.
 * NativeSearch is driven through its result and error callbacks, which the search helper collects
 * into a pair. VideoExtractor is asked for the sources of detail pages 2 and 3, and WebViewPlayer
 * and WebViewDirect are checked with a bare FrameLayout and the app context.
 */
package com.solletor.tv

import android.widget.FrameLayout
import com.solletor.tv.data.ConfigRepository
import com.solletor.tv.data.SearchResult
import com.solletor.tv.data.SiteConfig
import com.solletor.tv.engine.NativeSearch
import com.solletor.tv.engine.VideoExtractor
import com.solletor.tv.engine.WebViewDirect
import com.solletor.tv.engine.WebViewPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest : AppTest() {

    private val config get() = ConfigRepository(app).getConfig()   // as AppTest points it at the stub site

    private fun search(keyword: String, config: SiteConfig): Pair<List<SearchResult>?, String?> {
        var results: List<SearchResult>? = null
        var error: String? = null
        // The pair is read only after runBlocking returns, so this helper expects search to call
        // back before it completes.
        runBlocking { NativeSearch().search(keyword, config, { results = it }, { error = it }) }
        return results to error
    }

    @Test
    fun nativeSearchSendsParamsByMethodAndCompletesRelativeLinks() {
        for (method in listOf("GET", "POST")) {
            // Both methods must carry the keyword under the stub's keyboard parameter along with
            // extraParams, and both must yield the titles picked by the h3 selector.
            val (results, _) = search("Star", config.copy(searchMethod = method, extraParams = mapOf("dopost" to "search")))
            assertEquals(method to mapOf("keyboard" to "Star", "dopost" to "search"), site.lastSearch)
            assertEquals(listOf("Star Voyage", "Star Return"), results!!.map { it.title })
        }
        val (untitled, _) = search("Star", config.copy(titleSelector = ""))   // the default: titles come from the links
        assertEquals(listOf("Star Voyage", "Star Return"), untitled!!.map { it.title })
        val (results, _) = search("star", config)
        // Title 1 is served with relative /detail and /cover links, so these full URLs show they
        // were resolved against the site address.
        val relative = results!![0]
        assertEquals("${site.url}/detail/1.html" to "${site.url}/cover/1.jpg", relative.detailUrl to relative.coverUrl)
        assertEquals("Sci-Fi" to "2024-01-02", relative.category to relative.date)
        val absolute = results[1]   // already absolute: kept
        assertEquals("${site.url}/detail/2.html" to "${site.url}/cover/2.jpg", absolute.detailUrl to absolute.coverUrl)

        // moon matches no catalogue title, so the stub returns an empty list; the expected outcome
        // is no results and an empty error string.
        assertEquals("nothing found reports an empty error", null to "", search("moon", config))
    }

    @Test
    fun videoExtractorGroupsEpisodesBySourceOrFindsNone() {
        val sources = runBlocking { VideoExtractor().extractVideos("${site.url}/detail/2.html", config) }
        assertEquals(listOf("Line A", "Line B"), sources.map { it.name })
        assertEquals(listOf("EP1" to "${site.url}/play/2-1-1.html", "EP2" to "${site.url}/play/2-1-2.html"),
            sources[1].episodes.map { it.title to it.playUrl })
        // StubSite serves detail page 3 as a play page with no source tabs, so no groups are
        // expected.
        assertEquals(emptyList<Any>(), runBlocking { VideoExtractor().extractVideos("${site.url}/detail/3.html", config) })
    }

    @Test
    fun webViewPlayerAddsPlayerAndWebViewDirectReportsEmptyError() {
        val container = FrameLayout(app)
        val webView = WebViewPlayer(app).createPlayerWebView(container)
        assertSame(webView, container.getChildAt(0))
        assertTrue(webView.settings.javaScriptEnabled)

        var error: String? = null
        runBlocking { WebViewDirect(app).search("star", config, { }, { error = it }) }
        assertEquals("", error)
    }
}
