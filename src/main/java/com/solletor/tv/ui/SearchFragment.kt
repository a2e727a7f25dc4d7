/*
 * Runs a search screen. The user types a keyword or picks a saved keyword chip, the keyword is
 * saved or its timestamp refreshed in search history, and SearchCoordinator answers with results
 * for a grid, an error, or a switch to a WebView that loads the configured search page. Under the
 * input, two sections are fed by database flows: keyword chips that run the search again, and
 * play-history cards that open PlayerActivity with the last episode and position. onViewCreated
 * binds every lateinit view before any listener or loader runs. The lazy coordinator, DAOs and
 * adapter are first used only after the view exists, so the fragment already has a context.
 */
package com.solletor.tv.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solletor.tv.PlayerActivity
import com.solletor.tv.R
import com.solletor.tv.SettingsActivity
import com.solletor.tv.data.AppDatabase
import com.solletor.tv.data.PlayHistory
import com.solletor.tv.data.SearchHistory
import com.solletor.tv.data.SearchResult
import com.solletor.tv.engine.SearchCoordinator

import java.net.URLEncoder

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchFragment : Fragment() {

    private lateinit var searchInput: EditText
    private lateinit var btnSearch: Button
    private lateinit var btnSettings: Button
    private lateinit var historyContainer: ViewGroup
    private lateinit var historyList: ViewGroup
    private lateinit var btnClearHistory: Button
    private lateinit var playHistoryContainer: ViewGroup
    private lateinit var playHistoryList: ViewGroup
    private lateinit var btnClearPlayHistory: Button
    private lateinit var emptyPlayHistory: TextView
    private lateinit var resultsGrid: RecyclerView
    private lateinit var loadingProgress: View
    private lateinit var statusText: TextView
    private lateinit var fallbackWebView: WebView
    /**
     * Holds the running collection of the play-history flow so loadPlayHistory can cancel it
     * before starting another; without this, each onResume would add one more collector redrawing
     * the same list.
     */
    private var playHistoryJob: Job? = null

    /**
     * Lazy because requireContext throws while the fragment is detached; the coordinator is first
     * built inside a search, after the view exists.
     */
    private val searchCoordinator by lazy { SearchCoordinator(requireContext()) }
    private val historyDao by lazy {
        AppDatabase.getInstance(requireContext()).searchHistoryDao()
    }
    private val playHistoryDao by lazy {
        AppDatabase.getInstance(requireContext()).playHistoryDao()
    }

    /**
     * A click opens the player for that result. Focus only animates the item view up to 1.05 scale
     * over 150 ms.
     */
    private val adapter by lazy {
        SearchResultAdapter(
            onItemClick = { result -> openPlayer(result) },
            onItemFocus = { view -> view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start() }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        searchInput = view.findViewById(R.id.search_input)
        btnSearch = view.findViewById(R.id.btn_search)
        btnSettings = view.findViewById(R.id.btn_settings)
        historyContainer = view.findViewById(R.id.history_container)
        historyList = view.findViewById(R.id.history_list)
        btnClearHistory = view.findViewById(R.id.btn_clear_history)
        playHistoryContainer = view.findViewById(R.id.play_history_container)
        playHistoryList = view.findViewById(R.id.play_history_list)
        btnClearPlayHistory = view.findViewById(R.id.btn_clear_play_history)
        emptyPlayHistory = view.findViewById(R.id.empty_play_history)
        resultsGrid = view.findViewById(R.id.results_grid)
        loadingProgress = view.findViewById(R.id.loading_progress)
        statusText = view.findViewById(R.id.status_text)
        fallbackWebView = view.findViewById(R.id.fallback_webview)

        // The grid and listeners are set up before the loaders, whose coroutines write straight
        // into the history views bound above.
        setupResultsGrid()
        setupListeners()
        loadHistory()
        loadPlayHistory()
    }

    /**
     * On first display, onViewCreated and onResume both call loadPlayHistory; the cancel inside it
     * leaves only one active collector.
     */
    override fun onResume() {
        super.onResume()
        // 每次返回前台时刷新播放历史
        loadPlayHistory()
    }

    private fun setupResultsGrid() {
        val config = resources.configuration
        // For example, a window 960 dp wide gets 5 columns, and one 400 dp wide gets 3.
        val columns = if (config.screenWidthDp >= 600) 5 else 3
        resultsGrid.layoutManager = GridLayoutManager(context, columns)
        resultsGrid.adapter = adapter
    }

    private fun setupListeners() {
        searchInput.setOnEditorActionListener { _, actionId, event ->
            // IME search action, or a hardware Enter key press
            val isEnter = actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                            event.action == KeyEvent.ACTION_DOWN)
            // The event is null for plain IME actions, so the safe call makes the Enter check
            // false there. Requiring ACTION_DOWN keeps the key-up from firing a second search.
            // Returning true consumes the action, and false lets other keys through.
            if (isEnter) {
                // Trimming turns whitespace-only input into an empty string, which performSearch
                // ignores.
                val keyword = searchInput.text.toString().trim()
                performSearch(keyword)
                true
            } else false
        }

        btnSearch.setOnClickListener {
            val keyword = searchInput.text.toString().trim()
            performSearch(keyword)
        }

        btnSettings.setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }

        btnClearHistory.setOnClickListener {
            lifecycleScope.launch {
                // After the table is cleared, an empty list removes every chip and hides the whole
                // history section at once.
                historyDao.clearAll()
                showHistory(emptyList())
            }
        }

        btnClearPlayHistory.setOnClickListener {
            lifecycleScope.launch {
                // An empty list here shows the empty-state text and hides both the card row and
                // this clear button.
                playHistoryDao.clearAll()
                showPlayHistory(emptyList())
            }
        }
    }

    private fun performSearch(keyword: String) {
        // An empty keyword does nothing: no history row is written and the screen is left as it
        // was.
        if (keyword.isEmpty()) return

        hideFallbackWebView()
        showLoading(true)
        statusText.visibility = View.GONE
        // Neither history section is restored by any callback below. historyContainer comes back
        // only when showHistory receives a non-empty list.
        historyContainer.visibility = View.GONE
        playHistoryContainer.visibility = View.GONE

        // 保存搜索历史
        lifecycleScope.launch {
            // Updates or inserts: a repeated keyword only gets a new timestamp, so the same search
            // never adds a second row. This runs in its own coroutine, so saving history and
            // searching do not wait on each other.
            val existing = historyDao.findByKeyword(keyword)
            if (existing != null) {
                historyDao.updateTime(existing.id, System.currentTimeMillis())
            } else {
                historyDao.insert(SearchHistory(keyword = keyword))
            }
        }

        lifecycleScope.launch {
            // onResult fills the grid and shows the status text when nothing came back. onError
            // either falls back to the WebView for one particular error value or shows the status
            // text and a Toast carrying the error. onFallbackToWebView always switches to the
            // WebView.
            searchCoordinator.search(
                keyword = keyword,
                onResult = { results ->
                    showLoading(false)
                    adapter.setItems(results)
                    if (results.isEmpty()) {
                        showStatus("")
                    }
                },
                onError = { error ->
                    showLoading(false)
                    if (error == "") {
                        showFallbackWebView(keyword)
                    } else {
                        showStatus("")
                        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
                    }
                },
                onFallbackToWebView = {
                    showFallbackWebView(keyword)
                }
            )
        }
    }

    /**
     * Builds the search URL from the config. For example, with keywordParam "q", keyword "a b" and
     * extraParams {type="1"}, the URL is fullSearchUrl + "?q=a+b&type=1". The keyword and extra
     * values are URL-encoded, but parameter names are not. With no extra params, only "?q=..." is
     * appended.
     */
    private fun showFallbackWebView(keyword: String) {
        val config = searchCoordinator.getConfig()
        val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
        val paramStr = "${config.keywordParam}=$encodedKeyword"
        val extraStr = config.extraParams.entries.joinToString("") { "&${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val url = "${config.fullSearchUrl}?$paramStr$extraStr"

        fallbackWebView.visibility = View.VISIBLE
        resultsGrid.visibility = View.GONE

        fallbackWebView.settings.javaScriptEnabled = true
        // Setting a WebViewClient keeps page navigation inside this WebView instead of handing
        // links to an outside browser.
        fallbackWebView.webViewClient = WebViewClient()
        fallbackWebView.loadUrl(url)
    }

    private fun hideFallbackWebView() {
        fallbackWebView.visibility = View.GONE
        // Stops a page still loading from an earlier fallback, so it does not keep running behind
        // the visible grid.
        fallbackWebView.stopLoading()
        resultsGrid.visibility = View.VISIBLE
    }

    private fun showLoading(show: Boolean) {
        loadingProgress.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showStatus(msg: String) {
        statusText.text = msg
        statusText.visibility = View.VISIBLE
    }

    private fun openPlayer(result: SearchResult) {
        // openPlayerFromHistory sends the same four extras and adds the episode and resume
        // position.
        val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
            putExtra("detail_url", result.detailUrl)
            putExtra("title", result.title)
            putExtra("category", result.category)
            putExtra("cover_url", result.coverUrl)
        }
        startActivity(intent)
    }

    /** 从播放历史卡片打开播放页，传递上次观看的集和进度 */
    private fun openPlayerFromHistory(playHistory: PlayHistory) {
        val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
            putExtra("detail_url", playHistory.detailUrl)
            putExtra("title", playHistory.title)
            putExtra("category", playHistory.category)
            putExtra("cover_url", playHistory.coverUrl)
            putExtra("history_episode", playHistory.episodeName)
            // resume_position is added only when the position is non-null and above 0, so a zero
            // or missing position sends no such extra. history_episode is always put, even when it
            // is null.
            playHistory.playbackPosition?.let { pos ->
                if (pos > 0) putExtra("resume_position", pos)
            }
        }
        startActivity(intent)
    }

    private fun loadHistory() {
        // The collection lasts as long as lifecycleScope, and each emitted list rebuilds all
        // chips.
        lifecycleScope.launch {
            historyDao.getRecentHistory().collect { history ->
                showHistory(history)
            }
        }
    }

    private fun loadPlayHistory() {
        playHistoryJob?.cancel()
        playHistoryJob = lifecycleScope.launch {
            playHistoryDao.getRecentPlayHistory().collect { list ->
                showPlayHistory(list)
            }
        }
    }

    private fun showHistory(history: List<SearchHistory>) {
        // Each call rebuilds the row from scratch: old chips are removed, then one chip is added
        // per item in list order.
        historyList.removeAllViews()
        if (history.isEmpty()) {
            historyContainer.visibility = View.GONE
            return
        }

        val chipColors = intArrayOf(0xFF1565C0.toInt(), 0xFF2E7D32.toInt(), 0xFF6A1B9A.toInt(), 0xFFC62828.toInt())
        history.forEachIndexed { index, item ->
            val chip = Button(requireContext()).apply {
                text = item.keyword
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    // The four colors cycle by position: for example, index 5 uses 5 % 4 = 1, the
                    // same color as index 1.
                    setColor(chipColors[index % chipColors.size])
                    cornerRadius = 20f
                }
                textSize = 14f
                setPadding(24, 8, 24, 8)
                // Being focusable lets D-pad navigation reach each chip. A click copies the
                // keyword into the input and then searches, so the box shows what was searched.
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener {
                    searchInput.setText(item.keyword)
                    performSearch(item.keyword)
                }
            }
            historyList.addView(chip)
        }
        historyContainer.visibility = View.VISIBLE
    }

    private fun showPlayHistory(list: List<PlayHistory>) {
        // Like showHistory, this rebuilds every card on each emission. An empty list swaps the row
        // for the empty-state text instead of hiding a container.
        playHistoryList.removeAllViews()
        if (list.isEmpty()) {
            emptyPlayHistory.visibility = View.VISIBLE
            btnClearPlayHistory.visibility = View.GONE
            playHistoryList.visibility = View.GONE
            return
        }

        emptyPlayHistory.visibility = View.GONE
        btnClearPlayHistory.visibility = View.VISIBLE
        playHistoryList.visibility = View.VISIBLE

        list.forEach { item ->
            val card = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(12, 12, 12, 12)
                // Plain integers in LayoutParams and setPadding are pixels, so the card is 200 px
                // wide with a 16 px end margin whatever the screen density.
                layoutParams = LinearLayout.LayoutParams(
                    200,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginEnd = 16
                }
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#2A2A2A"))
                    cornerRadius = 12f
                    setStroke(2, Color.parseColor("#444444"))
                }
            }

            // 封面图片
            val cover = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    100
                ).apply { bottomMargin = 8 }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.parseColor("#3A3A3A"))
            }
            // Glide is used only for a non-empty URL. Otherwise the cover keeps its plain
            // background color.
            if (!item.coverUrl.isNullOrEmpty()) {
                Glide.with(cover)
                    .load(item.coverUrl)
                    .placeholder(android.R.color.darker_gray)
                    .error(android.R.color.darker_gray)
                    .into(cover)
            }

            // 片名
            val titleText = TextView(requireContext()).apply {
                text = item.title
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                textSize = 13f
                setPadding(4, 4, 4, 2)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }

            // 集数
            val episodeText = TextView(requireContext()).apply {
                text = item.episodeName ?: ""
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
                textSize = 11f
                setPadding(4, 2, 4, 4)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // The episode line is removed from the layout when the name is null or empty, so
                // the card does not keep a blank row.
                visibility = if (item.episodeName.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            card.addView(cover)
            card.addView(titleText)
            card.addView(episodeText)

            // 点击跳转播放页
            card.setOnClickListener {
                openPlayerFromHistory(item)
            }

            // 焦点动画
            card.isFocusable = true
            card.isFocusableInTouchMode = true
            // Gaining focus swaps in a highlighted background with a thicker stroke and scales the
            // card to 1.05. Losing focus rebuilds the same drawable the card started with and
            // scales back to 1.0. Each focus change creates a new GradientDrawable.
            card.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.background = GradientDrawable().apply {
                        setColor(Color.parseColor("#1E3A5F"))
                        cornerRadius = 12f
                        setStroke(3, Color.parseColor("#FFC107"))
                    }
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    v.background = GradientDrawable().apply {
                        setColor(Color.parseColor("#2A2A2A"))
                        cornerRadius = 12f
                        setStroke(2, Color.parseColor("#444444"))
                    }
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }

            playHistoryList.addView(card)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is destroyed along with its view. The field is reassigned in the next
        // onViewCreated, so the destroyed instance is never used again.
        fallbackWebView.destroy()
    }
}
