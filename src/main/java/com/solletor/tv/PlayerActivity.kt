/*
 * Plays a video whose detail-page URL, title and optional history episode and resume position
 * arrive as intent extras. On create it builds one ExoPlayer, asks VideoExtractor for play
 * sources, renders source and episode buttons, and plays an episode. Playback uses ExoPlayer when
 * the play page yields a direct stream URL and an embedded WebView otherwise. Each episode start
 * writes or updates a history row keyed by the detail URL, and while ExoPlayer is visible a
 * 5-second handler loop stores its position in that row. Touch dispatch is intercepted so vertical
 * drags adjust brightness or music volume and small taps toggle play/pause, while the control
 * panel auto-hides four seconds after playback starts or resetAutoHide runs.
 */
package com.solletor.tv

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.solletor.tv.data.AppDatabase
import com.solletor.tv.data.ConfigRepository
import com.solletor.tv.data.PlayHistory
import com.solletor.tv.data.PlayHistoryDao
import com.solletor.tv.data.SiteConfig
import com.solletor.tv.engine.Episode
import com.solletor.tv.engine.PlaySource
import com.solletor.tv.engine.VideoExtractor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var playerWebView: WebView
    private lateinit var controlPanel: View
    private lateinit var sourceList: LinearLayout
    private lateinit var episodeList: LinearLayout
    private lateinit var episodeScroll: HorizontalScrollView
    private lateinit var loadingIndicator: View
    private lateinit var errorText: TextView
    private lateinit var btnClose: ImageButton
    private lateinit var brightnessVolumeIndicator: TextView

    /**
     * Created in initExoPlayer and released and nulled in onDestroy; saveCurrentPosition and the
     * tap toggle do nothing while it is null.
     */
    private var exoPlayer: ExoPlayer? = null
    private val videoExtractor = VideoExtractor()
    private val configRepo by lazy { ConfigRepository(this) }
    private val playHistoryDao: PlayHistoryDao by lazy { AppDatabase.getInstance(this).playHistoryDao() }
    private var sources: List<PlaySource> = emptyList()
    private var currentEpisode: Episode? = null
    /**
     * Only the newest episode's extraction job is kept; playEpisode cancels the previous one
     * before launching another.
     */
    private var playJob: Job? = null
    /**
     * Main-thread handler for hideRunnable; resetAutoHide and the player listener post it with a
     * 4000 ms delay, and pausing removes it.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hideControls() }
    private var controlsVisible = true
    /**
     * Row id for this detailUrl, set asynchronously by savePlayHistory; until it is set,
     * saveCurrentPosition writes nothing.
     */
    private var currentPlayHistoryId: Long? = null
    /**
     * Episode title passed when the screen is opened from history; selectSource matches it against
     * Episode.title by exact equality, and it is never cleared, so every later source switch
     * applies it again.
     */
    private var historyEpisode: String? = null
    private var resumePosition: Long? = null  // 续播位置（毫秒）
    private val positionSaveHandler = Handler(Looper.getMainLooper())
    /**
     * After each save the runnable re-posts itself 5000 ms later, so the loop runs until
     * stopPositionSaving removes it.
     */
    private val positionSaveRunnable = object : Runnable {
        override fun run() {
            saveCurrentPosition()
            positionSaveHandler.postDelayed(this, 5000)
        }
    }

    // 传入数据
    private var detailUrl = ""
    private var videoTitle = ""
    private var videoCategory: String? = null
    private var coverUrl: String? = null

    // 亮度调节
    private var savedBrightness = 0f
    /**
     * Chosen on ACTION_DOWN by which half of the decor view the touch starts in.
     */
    private var isBrightnessMode = false
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * The start values are snapshots taken at ACTION_DOWN; each move computes the new level from
     * the snapshot plus the total drag, not incrementally.
     */
    private var startBrightness = 0f
    private var startVolume = 0
    private val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private var maxVolume = 0
    /**
     * Becomes true once vertical travel passes 20 px and stays true until the next ACTION_DOWN,
     * which also rules out the tap toggle on release.
     */
    private var isAdjusting = false
    private val indicatorHideHandler = Handler(Looper.getMainLooper())

    /**
     * Hides the loading indicator when a page finishes, although playWithWebView has already
     * hidden it before loading.
     */
    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            showLoading(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.player_view)
        playerWebView = findViewById(R.id.player_webview)
        controlPanel = findViewById(R.id.control_panel)
        sourceList = findViewById(R.id.source_list)
        episodeList = findViewById(R.id.episode_list)
        episodeScroll = findViewById(R.id.episode_scroll)
        loadingIndicator = findViewById(R.id.loading_indicator)
        errorText = findViewById(R.id.error_text)
        btnClose = findViewById(R.id.btn_close)
        brightnessVolumeIndicator = findViewById(R.id.brightness_volume_indicator)

        // Missing string extras become an empty string or null; resumePosition stays null when its
        // extra is absent, which keeps it distinct from an explicit 0.
        detailUrl = intent.getStringExtra("detail_url") ?: ""
        videoTitle = intent.getStringExtra("title") ?: ""
        videoCategory = intent.getStringExtra("category")
        coverUrl = intent.getStringExtra("cover_url")
        historyEpisode = intent.getStringExtra("history_episode")
        resumePosition = if (intent.hasExtra("resume_position")) {
            intent.getLongExtra("resume_position", 0)
        } else null

        // 初始化音量管理
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // 保存原始亮度
        savedBrightness = window.attributes.screenBrightness
        // Any negative value, meaning the window has no brightness override, is normalized to -1
        // so the >= 0 check in onDestroy skips restoring it.
        if (savedBrightness < 0) savedBrightness = -1f

        btnClose.setOnClickListener { finish() }

        // 初始化 ExoPlayer
        initExoPlayer()

        // 加载播放源
        loadSources(detailUrl)
    }

    /**
     * Builds the single player reused for every episode. setControllerHideOnTouch(false) stops
     * touches from hiding the built-in controller; the listener instead ties it and the custom
     * panel to playWhenReady, so starting playback schedules hiding in 4 s and hides the
     * controller, while pausing cancels that and shows both.
     */
    private fun initExoPlayer() {
        val player = ExoPlayer.Builder(this).build()
        playerView.player = player
        playerView.setControllerHideOnTouch(false)

        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (playWhenReady) {
                    hideHandler.postDelayed(hideRunnable, 4000)
                    playerView.hideController()
                } else {
                    hideHandler.removeCallbacks(hideRunnable)
                    showControls()
                    playerView.showController()
                }
            }
        })

        exoPlayer = player
    }

    /**
     * The config is read on the main thread before launching. A non-empty source list builds the
     * source buttons, selects index 0 (which may start playback) and starts the auto-hide timer.
     * An empty list falls back to treating the detail page as a play page. Any exception in this
     * block is shown in errorText.
     */
    private fun loadSources(detailUrl: String) {
        showLoading(true)
        val config = configRepo.getConfig()
        lifecycleScope.launch {
            try {
                sources = videoExtractor.extractVideos(detailUrl, config)
                if (sources.isNotEmpty()) {
                    buildSourceUI()
                    selectSource(0)
                    resetAutoHide()
                } else {
                    tryPlayDirectly(detailUrl, config)
                }
            } catch (e: Exception) {
                showError("加载失败: ${e.message}")
                showLoading(false)
            }
        }
    }

    /**
     * One button per source; each click handler captures its list index, and padding values are
     * raw pixels.
     */
    private fun buildSourceUI() {
        sourceList.removeAllViews()
        sources.forEachIndexed { index, source ->
            val btn = Button(this).apply {
                text = source.name
                setBackgroundResource(R.drawable.episode_selector)
                setTextColor(ContextCompat.getColor(this@PlayerActivity, R.color.text_primary))
                textSize = 13f
                minWidth = 0
                setPadding(16, 8, 16, 8)
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener { selectSource(index); resetAutoHide() }
            }
            sourceList.addView(btn)
        }
    }

    /**
     * An out-of-range index is ignored. For example, with historyEpisode "EP3" and resumePosition
     * 120000, EP3 is scrolled to, highlighted and played; with historyEpisode but no positive
     * resume position, it is only highlighted and nothing plays; without historyEpisode, the first
     * episode plays.
     */
    private fun selectSource(index: Int) {
        if (index < 0 || index >= sources.size) return
        currentSourceIndex = index
        for (i in 0 until sourceList.childCount) {
            sourceList.getChildAt(i).isSelected = (i == index)
        }
        val source = sources[index]
        buildEpisodeUI(source.episodes)

        if (historyEpisode != null) {
            // 从历史记录进入 → 滚到该集并高亮
            scrollToEpisode(historyEpisode!!)
            // 如果需要续播，自动播放
            if (resumePosition != null && resumePosition!! > 0) {
                // If this source has no episode with exactly that title, nothing plays.
                val target = source.episodes.find { it.title == historyEpisode }
                if (target != null) playEpisode(target)
            }
        } else if (source.episodes.isNotEmpty()) {
            // 其他情况 → 默认从第 1 集开始
            playEpisode(source.episodes.first())
        }
    }

    private var currentSourceIndex = 0

    /**
     * Rebuilds the episode row from scratch. A click highlights only that button and clears
     * resumePosition, so a manual choice starts from the beginning.
     */
    private fun buildEpisodeUI(eps: List<Episode>) {
        episodeList.removeAllViews()
        eps.forEach { ep ->
            val btn = Button(this).apply {
                text = ep.title
                setBackgroundResource(R.drawable.episode_selector)
                setTextColor(ContextCompat.getColor(this@PlayerActivity, R.color.text_primary))
                textSize = 12f
                minWidth = 0
                setPadding(14, 6, 14, 6)
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener { highlightEpisode(it); resumePosition = null; playEpisode(ep); resetAutoHide() }
            }
            episodeList.addView(btn)
        }
    }

    /**
     * Posted so the lookup runs after the freshly added buttons are laid out and their left
     * positions are known; it stops at the first button whose text equals the title.
     */
    private fun scrollToEpisode(episodeTitle: String) {
        // 找到对应的 Button 并自动高亮 + 滚到可见区域
        episodeScroll.post {
            for (i in 0 until episodeList.childCount) {
                val child = episodeList.getChildAt(i) as? Button ?: continue
                if (child.text == episodeTitle) {
                    // 计算滚动位置：滚到该集的左侧
                    val scrollX = child.left - episodeList.paddingStart
                    episodeScroll.smoothScrollTo(scrollX, 0)
                    child.isSelected = true  // 高亮
                    break
                }
            }
        }
    }

    /**
     * Records history before extraction. The fallback order is a direct URL in ExoPlayer, then an
     * iframe URL in the WebView, then the play page itself in the WebView.
     */
    private fun playEpisode(ep: Episode) {
        currentEpisode = ep
        showLoading(true)
        val config = configRepo.getConfig()

        // 记录播放历史
        savePlayHistory(ep.title)

        // 只保留最后所选一集的提取
        playJob?.cancel()
        playJob = lifecycleScope.launch {
            val (directUrl, iframeUrl) = videoExtractor.extractFromPlayPage(ep.playUrl, config)
            if (directUrl != null) {
                playWithExoPlayer(directUrl)
            } else if (iframeUrl != null) {
                playWithWebView(iframeUrl)
            } else {
                playWithWebView(ep.playUrl)
            }
        }
    }

    /**
     * Keeps one row per detailUrl: an existing row gets a new play time and episode name,
     * otherwise a row is inserted. The id is kept for position saves, and failures are only
     * printed.
     */
    private fun savePlayHistory(episodeName: String) {
        lifecycleScope.launch {
            try {
                // 检查是否已有记录（同一个视频不重复记录）
                val existing = playHistoryDao.findByDetailUrl(detailUrl)
                if (existing != null) {
                    playHistoryDao.updatePlayTime(existing.id, System.currentTimeMillis(), episodeName)
                    currentPlayHistoryId = existing.id
                } else {
                    val history = PlayHistory(
                        title = videoTitle,
                        episodeName = episodeName,
                        detailUrl = detailUrl,
                        coverUrl = coverUrl,
                        category = videoCategory,
                        playTime = System.currentTimeMillis()
                    )
                    currentPlayHistoryId = playHistoryDao.insert(history)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns early without a player, without a history id, or when the WebView is the active
     * surface; a zero position is never written.
     */
    private fun saveCurrentPosition() {
        val player = exoPlayer ?: return
        val historyId = currentPlayHistoryId ?: return
        if (playerView.visibility != View.VISIBLE) return // 只保存 ExoPlayer 播放的位置
        val pos = player.currentPosition
        if (pos > 0) {
            lifecycleScope.launch {
                try {
                    playHistoryDao.updatePosition(historyId, pos)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Removing before posting means repeated starts restart the single loop instead of running two
     * in parallel.
     */
    private fun startPositionSaving() {
        positionSaveHandler.removeCallbacks(positionSaveRunnable)
        positionSaveHandler.postDelayed(positionSaveRunnable, 5000)
    }

    private fun stopPositionSaving() {
        positionSaveHandler.removeCallbacks(positionSaveRunnable)
    }

    /**
     * Used when no sources were found; the video title is recorded as the episode name. The
     * control panel is hidden in every branch, since there is nothing to choose.
     */
    private fun tryPlayDirectly(detailUrl: String, config: SiteConfig) {
        // 保存播放历史
        savePlayHistory(videoTitle)
        lifecycleScope.launch {
            val (directUrl, iframeUrl) = videoExtractor.extractFromPlayPage(detailUrl, config)
            if (directUrl != null) {
                controlPanel.visibility = View.GONE
                playWithExoPlayer(directUrl)
            } else if (iframeUrl != null) {
                controlPanel.visibility = View.GONE
                playWithWebView(iframeUrl)
            } else {
                controlPanel.visibility = View.GONE
                playWithWebView(detailUrl)
            }
        }
    }

    /**
     * Hides and pauses the WebView before showing the player view. A pending resume position is
     * applied once and then cleared, so later episodes start at 0; the position-save loop starts
     * afterwards.
     */
    private fun playWithExoPlayer(url: String) {
        playerWebView.visibility = View.GONE
        playerWebView.onPause()
        playerView.visibility = View.VISIBLE
        showLoading(false)

        val mediaItem = MediaItem.fromUri(url)
        exoPlayer?.apply {
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
            // 续播：跳转到上次位置
            resumePosition?.let { pos ->
                if (pos > 0) {
                    seekTo(pos)
                    resumePosition = null  // 只跳一次
                }
            }
        }
        startPositionSaving()
    }

    /**
     * Stops position saving because only ExoPlayer positions are stored. It then enables
     * JavaScript, DOM storage and playback without a user gesture before loading.
     */
    private fun playWithWebView(url: String) {
        stopPositionSaving()
        playerView.visibility = View.GONE
        playerWebView.visibility = View.VISIBLE
        playerWebView.onResume()
        showLoading(false)

        playerWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        playerWebView.webViewClient = webViewClient
        playerWebView.loadUrl(url)
    }

    private fun highlightEpisode(view: View) {
        for (i in 0 until episodeList.childCount) {
            episodeList.getChildAt(i).isSelected = (episodeList.getChildAt(i) == view)
        }
    }

    private fun showLoading(show: Boolean) {
        loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Also hides the loading indicator so it does not overlap the message.
     */
    private fun showError(msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
        showLoading(false)
    }

    // ===== 亮度/音量调节（截获触摸事件）=====

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Sees every touch before child views. For brightness, a 480 px upward drag on a 1920 px
        // tall view adds 0.25, so 0.5 becomes 0.75, clamped to 0.01..1. For volume with maxVolume
        // 15, a 640 px drag adds 5 steps.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = ev.x
                touchStartY = ev.y
                isAdjusting = false
                // 判断触摸区域：左 50% 调亮度，右 50% 调音量
                val screenWidth = window.decorView.width
                isBrightnessMode = touchStartX < screenWidth / 2
                startBrightness = window.attributes.screenBrightness
                // Without a window override the starting brightness is taken as 0.5.
                if (startBrightness < 0f) startBrightness = 0.5f
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = touchStartY - ev.y  // 向上滑为正
                if (abs(ev.y - touchStartY) > 20) {
                    isAdjusting = true
                }
                if (isAdjusting) {
                    if (isBrightnessMode) {
                        // 调节亮度
                        val screenHeight = window.decorView.height.toFloat()
                        val delta = dy / screenHeight
                        val newBrightness = (startBrightness + delta).coerceIn(0.01f, 1.0f)
                        window.attributes = window.attributes.apply {
                            screenBrightness = newBrightness
                        }
                        showIndicator("亮度", (newBrightness * 100).toInt())
                    } else {
                        // 调节音量
                        val screenHeight = window.decorView.height.toFloat()
                        val delta = dy / screenHeight * maxVolume
                        // toInt truncates, so a start of 5 plus 2.7 gives 7, clamped to
                        // 0..maxVolume.
                        val newVolume = (startVolume + delta).toInt().coerceIn(0, maxVolume)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                        val percent = newVolume * 100 / maxVolume
                        showIndicator("音量", percent)
                    }
                    // While adjusting, MOVE events stop here and never reach the player views, but
                    // DOWN and UP still go through super.
                    return true  // 拦截事件，不传给子视图
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 如果没有触发调节，且位移很小 → 视为单击
                if (!isAdjusting && abs(ev.x - touchStartX) <= 30 && abs(ev.y - touchStartY) <= 30) {
                    // 检查是否点击了控制栏区域
                    val panelTop = controlPanel.top
                    // A small tap at or below the top of a visible control panel is left to the
                    // buttons and does not toggle playback.
                    if (controlPanel.visibility == View.VISIBLE && ev.y >= panelTop) {
                        // 点击在控制栏上，不处理暂停
                    } else {
                        // Flipping playWhenReady fires the player listener, which shows the
                        // controls or schedules hiding them.
                        exoPlayer?.apply { playWhenReady = !playWhenReady }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Clearing the handler first keeps the indicator visible while dragging; it disappears 1.5 s
     * after the last update.
     */
    private fun showIndicator(label: String, percent: Int) {
        brightnessVolumeIndicator.text = "$label: $percent%"
        brightnessVolumeIndicator.visibility = View.VISIBLE
        indicatorHideHandler.removeCallbacksAndMessages(null)
        indicatorHideHandler.postDelayed({
            brightnessVolumeIndicator.visibility = View.GONE
        }, 1500)
    }

    // ===== 控制栏 =====

    private fun toggleControls() {
        if (controlsVisible) hideControls() else { showControls(); resetAutoHide() }
    }

    /**
     * showControls and hideControls keep controlsVisible in step with the close button and panel
     * visibility.
     */
    private fun showControls() { controlsVisible = true; btnClose.visibility = View.VISIBLE; controlPanel.visibility = View.VISIBLE }
    private fun hideControls() { controlsVisible = false; btnClose.visibility = View.GONE; controlPanel.visibility = View.GONE }
    /**
     * Shows the controls if they are hidden and restarts the single 4-second hide timer.
     */
    private fun resetAutoHide() { hideHandler.removeCallbacks(hideRunnable); if (!controlsVisible) showControls(); hideHandler.postDelayed(hideRunnable, 4000) }

    /**
     * Saves the position once, stops the loop and pauses both surfaces; setting playWhenReady to
     * false also makes the listener show the controls.
     */
    override fun onPause() { super.onPause(); saveCurrentPosition(); stopPositionSaving(); playerWebView.onPause(); exoPlayer?.playWhenReady = false }
    /**
     * Resumes only the active surface; ExoPlayer is not restarted automatically, and only its
     * position-save loop resumes.
     */
    override fun onResume() { super.onResume(); if (playerWebView.visibility == View.VISIBLE) playerWebView.onResume() else if (playerView.visibility == View.VISIBLE) startPositionSaving() }
    /**
     * Makes a final position save, cancels all pending handler callbacks, then releases the player
     * and destroys the WebView.
     */
    override fun onDestroy() { super.onDestroy(); saveCurrentPosition(); stopPositionSaving(); hideHandler.removeCallbacks(hideRunnable); indicatorHideHandler.removeCallbacksAndMessages(null)
        // 恢复原始亮度
        if (savedBrightness >= 0) window.attributes.screenBrightness = savedBrightness
        exoPlayer?.release(); exoPlayer = null; playerWebView.stopLoading(); playerWebView.destroy() }
}
