/*
 * Checks the search screen through MainActivity: the search box, the result grid, the fallback
 * WebView, both history lists, and SettingsActivity with the config it saves. Rows are seeded
 * straight into Room and the site is StubSite, so every expectation traces back to those rows or
 * to the stub's catalogue. The texts helper reads each child's text, through a lookup function
 * when the child is not itself a TextView.
 */
package com.solletor.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solletor.tv.data.ConfigRepository
import com.solletor.tv.data.PlayHistory
import com.solletor.tv.data.SearchHistory
import com.solletor.tv.data.SiteConfig
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SearchScreenTest : AppTest() {

    private fun texts(list: ViewGroup, child: (View) -> TextView = { it as TextView }) =
        (0 until list.childCount).map { child(list.getChildAt(it)).text.toString() }

    @Test
    fun startShowsSearchScreenWithEmptyPlayHistory() {
        val main = launchMain()
        waitUntil { main.findViewById<View>(R.id.empty_play_history).isShown }
        for (id in listOf(R.id.search_input, R.id.btn_search, R.id.btn_settings)) assertTrue(main.findViewById<View>(id).isShown)
        val fragment = main.supportFragmentManager.fragments.single()
        // The children of the lifecycleScope Job are the running collectors, so a second
        // registration on resume would raise the count above two.
        assertEquals("one collector each for search and play history, however often it resumes", 2,
            fragment.lifecycleScope.coroutineContext[Job]!!.children.count())
    }

    @Test
    fun searchSavesKeywordShowsResultsAndOpensPlayer() {
        val main = launchMain()
        val input = main.findViewById<EditText>(R.id.search_input)
        val grid = main.findViewById<RecyclerView>(R.id.results_grid)
        // The keyword is still empty here, so no request may reach the stub and no spinner may be
        // left showing.
        main.findViewById<View>(R.id.btn_search).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("an empty keyword searches nothing", site.lastSearch)
        assertEquals(View.GONE, main.findViewById<View>(R.id.loading_progress).visibility)

        // The spaces around the keyword are expected to be trimmed, since the history row is then
        // looked up under plain star.
        input.setText(" star ")
        main.findViewById<View>(R.id.btn_search).performClick()
        // Star Voyage and Star Return both contain star when case is ignored; the history row
        // shows that the trimmed keyword was saved.
        waitUntil { grid.childCount == 2 && db { searchHistoryDao().findByKeyword("star") } != null }
        assertEquals(listOf("Star Voyage", "Star Return"), texts(grid) { it.findViewById(R.id.item_title) })
        assertEquals("Sci-Fi", grid.getChildAt(0).findViewById<TextView>(R.id.item_category).text)

        grid.getChildAt(0).performClick()
        // The activity is not started here; only the intent and its extras are checked.
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("${site.url}/detail/1.html", player.getStringExtra("detail_url"))
        assertEquals("Star Voyage", player.getStringExtra("title"))
        assertEquals("Sci-Fi", player.getStringExtra("category"))
        assertEquals("${site.url}/cover/1.jpg", player.getStringExtra("cover_url"))
    }

    @Test
    fun failingSiteOpensSearchPageInFallbackWebView() {
        site.close()   // nothing answers at the configured address now
        val main = launchMain()
        val input = main.findViewById<EditText>(R.id.search_input)
        val fallback = main.findViewById<WebView>(R.id.fallback_webview)
        input.setText("star")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // native search fails at once; the WebView search then times out after 20 s on the main looper's clock
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); fallback.visibility == View.VISIBLE }
        // The fallback must load the search URL with the keyword under keyboard, followed by
        // further query parameters that the test leaves open.
        assertTrue(shadowOf(fallback).lastLoadedUrl.startsWith("${site.url}/search.php?keyboard=star&"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.results_grid).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.loading_progress).visibility)
    }

    @Test
    fun searchHistoryChipsSearchAgainAndClear() {
        // searchTime orders the chips, so star, with the higher time, must come first.
        db { searchHistoryDao().insert(SearchHistory(keyword = "sea", searchTime = 1)) }
        db { searchHistoryDao().insert(SearchHistory(keyword = "star", searchTime = 2)) }
        val main = launchMain()
        val chips = main.findViewById<ViewGroup>(R.id.history_list)
        waitUntil { chips.childCount == 2 }
        assertEquals(listOf("star", "sea"), texts(chips))

        (chips.getChildAt(1) as Button).performClick()
        assertEquals("sea", main.findViewById<EditText>(R.id.search_input).text.toString())
        // the same keyword moves to the front rather than being stored twice
        waitUntil { texts(chips) == listOf("sea", "star") && main.findViewById<RecyclerView>(R.id.results_grid).childCount == 1 }

        main.findViewById<View>(R.id.btn_clear_history).performClick()
        // Clearing removes every row, so the whole history block is expected to be hidden, not
        // just emptied.
        waitUntil { main.findViewById<View>(R.id.history_container).visibility == View.GONE }
        assertNull(db { searchHistoryDao().findByKeyword("sea") })
    }

    @Test
    fun playHistoryCardsOpenPlayerAndClear() {
        // Sea Tale has no episode name and no position, while Star Voyage has both, so the two
        // clicks check the extras with and without resume data.
        db { playHistoryDao().insert(PlayHistory(title = "Sea Tale", detailUrl = "${site.url}/detail/3.html", playTime = 1)) }
        db {
            playHistoryDao().insert(PlayHistory(title = "Star Voyage", episodeName = "EP2", detailUrl = "${site.url}/detail/1.html",
                playTime = 2, playbackPosition = 42_000))
        }
        val main = launchMain()
        val cards = main.findViewById<ViewGroup>(R.id.play_history_list)
        waitUntil { cards.childCount == 2 }
        // Cards are expected newest first, with the title as child 1 and the episode as child 2.
        assertEquals(listOf("Star Voyage", "Sea Tale"), texts(cards) { (it as ViewGroup).getChildAt(1) as TextView })
        assertEquals("EP2", ((cards.getChildAt(0) as ViewGroup).getChildAt(2) as TextView).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty_play_history).visibility)

        cards.getChildAt(0).performClick()
        val player = shadowOf(main).nextStartedActivity
        assertEquals("EP2", player.getStringExtra("history_episode"))
        assertEquals(42_000L, player.getLongExtra("resume_position", 0))
        cards.getChildAt(1).performClick()
        // The check uses hasExtra rather than a zero value, so an unknown position cannot pass as
        // position 0.
        assertTrue("no stored position, no resume", !shadowOf(main).nextStartedActivity.hasExtra("resume_position"))

        main.findViewById<View>(R.id.btn_clear_play_history).performClick()
        waitUntil { main.findViewById<View>(R.id.empty_play_history).isShown }
        assertNull(db { playHistoryDao().findByDetailUrl("${site.url}/detail/1.html") })
    }

    @Test
    fun settingsShowSaveAndRestoreConfig() {
        val main = launchMain()
        main.findViewById<View>(R.id.btn_settings).performClick()
        val settings = follow(main, SettingsActivity::class.java).get()
        val field = { id: Int -> settings.findViewById<EditText>(id) }
        assertEquals(site.url, field(R.id.edit_base_url).text.toString())
        assertEquals("h3", field(R.id.edit_title_selector).text.toString())

        // Padded and odd values check trimming and the parsing of extra params: b=x=y splits at
        // the first = only, and c without = is dropped.
        field(R.id.edit_search_method).setText(" GET ")
        field(R.id.edit_extra_params).setText("a=1&b=x=y&c")
        field(R.id.edit_title_selector).setText("  h3.title ")
        settings.findViewById<View>(R.id.btn_save).performClick()
        val saved = ConfigRepository(app).getConfig()
        assertEquals("GET", saved.searchMethod)
        assertEquals(mapOf("a" to "1", "b" to "x=y"), saved.extraParams)
        assertEquals("h3.title", saved.titleSelector)
        assertEquals(site.url, saved.baseUrl)
        assertEquals("配置已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)

        // A fresh activity reads the saved config back and shows the extra params joined again as
        // a=1&b=x=y.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("a=1&b=x=y", again.findViewById<EditText>(R.id.edit_extra_params).text.toString())
        again.findViewById<View>(R.id.btn_restore).performClick()
        assertEquals(SiteConfig.default(), ConfigRepository(app).getConfig())
        assertEquals("", again.findViewById<EditText>(R.id.edit_base_url).text.toString())
        assertEquals("已恢复默认配置", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsRulesBlankParamsAndBadStoredJson() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Blank text must save as an empty map, not as an entry with an empty key.
        settings.findViewById<EditText>(R.id.edit_extra_params).setText("  ")
        settings.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(emptyMap<String, String>(), ConfigRepository(app).getConfig().extraParams)

        // Writes data that is not JSON under the key the repository reads; getConfig must then
        // fall back to the defaults instead of failing.
        app.getSharedPreferences("site_config", 0).edit().putString("site_config_json", "not json").commit()
        assertEquals(SiteConfig.default(), ConfigRepository(app).getConfig())
    }
}
