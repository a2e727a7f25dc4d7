/*
 * Drives PlayerActivity against StubSite and checks what it plays, what it shows and what it
 * stores. Small extension helpers read the Media3 player's current URI, the source and episode
 * button rows, the WebView's last URL and the history row for a detail page. Every check after an
 * asynchronous step goes through waitUntil, because extraction and Room writes finish away from
 * the main looper.
 */
package com.solletor.tv

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.solletor.tv.data.PlayHistory
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerTest : AppTest() {

    private fun detail(id: Int) = "${site.url}/detail/$id.html"

    private fun openPlayer(id: Int, title: String = "Star Voyage") = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra("detail_url", detail(id)).putExtra("title", title)).setup()

    private val PlayerActivity.player: Player get() = findViewById<PlayerView>(R.id.player_view).player!!
    private fun PlayerActivity.playing() = player.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun PlayerActivity.buttons(id: Int) = findViewById<ViewGroup>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) as Button } }
    private fun PlayerActivity.webUrl() = shadowOf(findViewById<WebView>(R.id.player_webview)).lastLoadedUrl
    private fun history(id: Int) = db { playHistoryDao().findByDetailUrl(detail(id)) }

    @Test
    fun playsFirstEpisodeWritesHistoryAndSwitchesSourceAndEpisode() {
        val activity = openPlayer(1).get()
        // Both conditions are awaited, since playback start and the history insert need not finish
        // in the same looper pass.
        waitUntil { activity.playing() != null && history(1) != null }
        assertEquals(listOf("Line A", "Line B"), activity.buttons(R.id.source_list).map { it.text.toString() })
        assertEquals(listOf("EP1", "EP2"), activity.buttons(R.id.episode_list).map { it.text.toString() })
        // Line A is source 0, which the stub serves as a video tag, so the first episode plays as
        // /video/1-1.mp4 in the native player.
        assertEquals("${site.url}/video/1-1.mp4", activity.playing())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.player_view).visibility)
        val row = history(1)!!
        assertEquals("Star Voyage" to "EP1", row.title to row.episodeName)

        // For source 1 the stub serves an iframe page, so the embed URL is expected in the WebView
        // instead of a media item.
        activity.buttons(R.id.source_list)[1].performClick()   // the iframe source
        waitUntil { activity.webUrl() == "${site.url}/embed/1-1.html" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.player_webview).visibility)
        activity.buttons(R.id.episode_list)[1].performClick()
        waitUntil { activity.webUrl() == "${site.url}/embed/1-2.html" && history(1)?.episodeName == "EP2" }
        // Switching episodes must update the existing row, not add one, so its id is unchanged.
        assertEquals("one row per detail page", row.id, history(1)!!.id)
    }

    @Test
    fun detailPageWithoutSourcesPlaysItselfAndFailingPageShowsError() {
        // Detail 3 has no sources and the stub answers with a play page, so the video is expected
        // straight from it, with no controls and the title as episode name.
        val direct = openPlayer(3, "Sea Tale").get()
        waitUntil { direct.playing() != null && history(3) != null }
        assertEquals("${site.url}/video/3-1.mp4", direct.playing())
        assertEquals(View.GONE, direct.findViewById<View>(R.id.control_panel).visibility)
        assertEquals("Sea Tale", history(3)!!.episodeName)

        // The catalogue has no title 9, so the stub answers 404; the error text should appear and
        // the spinner should be gone.
        val missing = openPlayer(9).get()
        val error = missing.findViewById<TextView>(R.id.error_text)
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.startsWith("加载失败"))
        assertEquals(View.GONE, missing.findViewById<View>(R.id.loading_indicator).visibility)
    }

    @Test
    fun resumeFromHistoryCardSeeksAndSavesPosition() {
        // playTime 1 is an old stamp, so playTime > 1 below shows that the activity has rewritten
        // the row.
        db { playHistoryDao().insert(PlayHistory(title = "Star Voyage", episodeName = "EP2", detailUrl = detail(1), playTime = 1, playbackPosition = 42_000)) }
        val main = launchMain()
        val cards = main.findViewById<ViewGroup>(R.id.play_history_list)
        waitUntil { cards.childCount == 1 }
        cards.getChildAt(0).performClick()
        val controller = follow(main, PlayerActivity::class.java)
        val activity = controller.get()
        waitUntil { activity.playing() != null && history(1)!!.playTime > 1 }
        assertEquals("${site.url}/video/1-2.mp4", activity.playing())
        // EP2, taken from history rather than the default EP1, must be the selected episode
        // button.
        assertEquals(listOf(false, true), activity.buttons(R.id.episode_list).map { it.isSelected })
        assertEquals(42_000L, activity.player.currentPosition)

        // While the video plays, the first position is expected to be stored within 5 s of looper
        // time; the second is expected from controller.pause() alone.
        activity.player.seekTo(50_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { history(1)!!.playbackPosition == 50_000L }
        activity.player.seekTo(60_000)
        controller.pause()
        waitUntil { history(1)!!.playbackPosition == 60_000L }
    }

    @Test
    fun swipesSetBrightnessAndVolumeTapTogglesPlayControlsHideAndClose() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java).putExtra("detail_url", detail(1)))
        // The brightness is set before setup, so the activity starts from a known value, which
        // must come back after destroy.
        controller.get().window.attributes.screenBrightness = 0.3f
        val activity = controller.setup().get()
        val panel = activity.findViewById<View>(R.id.control_panel)
        val indicator = activity.findViewById<TextView>(R.id.brightness_volume_indicator)
        waitUntil { activity.playing() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("controls hide 4 s after playback starts", View.GONE, panel.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_close).visibility)

        val w = activity.window.decorView.width.toFloat()
        val h = activity.window.decorView.height.toFloat()
        // Sends the points as one gesture: the first as DOWN, the last as UP, the rest as MOVE.
        fun touch(vararg points: Pair<Float, Float>) = points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        }
        // A DOWN and an UP at one point in the upper middle count as a tap, which toggles play.
        touch(w / 2 to h / 3, w / 2 to h / 3)
        assertFalse(activity.player.playWhenReady)
        assertEquals("pausing shows the controls", View.VISIBLE, panel.visibility)
        touch(w / 2 to h / 3, w / 2 to h / 3)
        assertTrue(activity.player.playWhenReady)

        // A swipe on the left quarter, dragged up a quarter of the height, takes brightness from
        // 0.3 to 0.55, so a full-height swipe is worth a change of 1.0.
        touch(w / 4 to h * 0.75f, w / 4 to h * 0.5f, w / 4 to h * 0.5f)
        assertEquals(0.55f, activity.window.attributes.screenBrightness, 0.01f)
        assertEquals("亮度: 55%", indicator.text.toString())
        assertTrue("a swipe is no tap", activity.player.playWhenReady)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // A swipe on the right side, starting from volume 0 and dragged up half the height, should
        // reach half the maximum volume.
        touch(w * 0.75f to h * 0.75f, w * 0.75f to h * 0.25f, w * 0.75f to h * 0.25f)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(indicator.text.startsWith("音量"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(View.GONE, indicator.visibility)

        activity.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals("brightness restored", 0.3f, activity.window.attributes.screenBrightness, 0f)
    }
}
