/*
 * Lets the user view and edit the stored SiteConfig that drives searching and page parsing, read
 * and written through ConfigRepository. onCreate binds every input, fills the inputs from the
 * stored config, then wires the two buttons. Save builds a new SiteConfig from the trimmed field
 * texts, stores it and closes the screen. Restore resets storage and refills the fields from it.
 * Extra parameters appear as one "key=value&key=value" string on screen and as a map in the
 * config; loadConfig and parseExtraParams convert between the two.
 */
package com.solletor.tv

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solletor.tv.data.ConfigRepository
import com.solletor.tv.data.SiteConfig

class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate before loadConfig runs; every read and write of the config goes through
     * it.
     */
    private lateinit var configRepo: ConfigRepository

    // 全局配置
    private lateinit var editBaseUrl: EditText
    private lateinit var editSearchPath: EditText
    private lateinit var editSearchMethod: EditText
    private lateinit var editKeywordParam: EditText
    /**
     * Holds all extra parameters as a single ampersand-joined string, not one field per entry.
     */
    private lateinit var editExtraParams: EditText
    
    // 搜索结果选择器
    private lateinit var editResultSelector: EditText
    private lateinit var editTitleSelector: EditText
    private lateinit var editCoverSelector: EditText
    private lateinit var editLinkSelector: EditText
    
    // 详情页选择器
    private lateinit var editSourceSelector: EditText
    private lateinit var editSourceEpisodeGroupSelector: EditText

    // 按钮
    private lateinit var btnSave: Button
    private lateinit var btnRestore: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        configRepo = ConfigRepository(this)

        // 绑定视图
        editBaseUrl = findViewById(R.id.edit_base_url)
        editSearchPath = findViewById(R.id.edit_search_path)
        editSearchMethod = findViewById(R.id.edit_search_method)
        editKeywordParam = findViewById(R.id.edit_keyword_param)
        editExtraParams = findViewById(R.id.edit_extra_params)
        
        editResultSelector = findViewById(R.id.edit_result_selector)
        editTitleSelector = findViewById(R.id.edit_title_selector)
        editCoverSelector = findViewById(R.id.edit_cover_selector)
        editLinkSelector = findViewById(R.id.edit_link_selector)
        
        editSourceSelector = findViewById(R.id.edit_source_selector)
        editSourceEpisodeGroupSelector = findViewById(R.id.edit_source_episode_group_selector)

        btnSave = findViewById(R.id.btn_save)
        btnRestore = findViewById(R.id.btn_restore)

        // 加载当前配置
        loadConfig()

        // 保存按钮
        btnSave.setOnClickListener {
            saveConfig()
        }

        // 恢复默认按钮
        btnRestore.setOnClickListener {
            // Storage is reset first so that loadConfig reads the restored values back; any
            // unsaved edits in the fields are overwritten.
            configRepo.restoreDefault()
            loadConfig()
            Toast.makeText(this, R.string.config_restored, Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadConfig() {
        val config = configRepo.getConfig()
        
        editBaseUrl.setText(config.baseUrl)
        editSearchPath.setText(config.searchPath)
        editSearchMethod.setText(config.searchMethod)
        editKeywordParam.setText(config.keywordParam)
        // An empty map gives an empty string, which parseExtraParams turns back into an empty map
        // on save.
        editExtraParams.setText(config.extraParams.entries.joinToString("&") { "${it.key}=${it.value}" })
        
        editResultSelector.setText(config.resultSelector)
        editTitleSelector.setText(config.titleSelector)
        editCoverSelector.setText(config.coverSelector)
        editLinkSelector.setText(config.linkSelector)
        
        editSourceSelector.setText(config.sourceSelector)
        editSourceEpisodeGroupSelector.setText(config.sourceEpisodeGroupSelector)
    }

    private fun saveConfig() {
        // 解析额外参数
        val extraParams = parseExtraParams(editExtraParams.text.toString())
        
        // Each text field is trimmed and saved as typed, so an emptied field is stored empty
        // rather than falling back to a default.
        val config = SiteConfig(
            baseUrl = editBaseUrl.text.toString().trim(),
            searchPath = editSearchPath.text.toString().trim(),
            searchMethod = editSearchMethod.text.toString().trim(),
            keywordParam = editKeywordParam.text.toString().trim(),
            extraParams = extraParams,
            
            resultSelector = editResultSelector.text.toString().trim(),
            titleSelector = editTitleSelector.text.toString().trim(),
            coverSelector = editCoverSelector.text.toString().trim(),
            linkSelector = editLinkSelector.text.toString().trim(),
            
            sourceSelector = editSourceSelector.text.toString().trim(),
            sourceEpisodeGroupSelector = editSourceEpisodeGroupSelector.text.toString().trim()
        )
        
        configRepo.saveConfig(config)
        Toast.makeText(this, R.string.config_saved, Toast.LENGTH_SHORT).show()
        // The screen closes only after the save call and the toast.
        finish()
    }

    /**
     * Splits on "&", then on the first "=" only, so "q=a=b" gives key "q" with value "a=b". Pieces
     * with no "=" are dropped, and a repeated key keeps its last value. For example, "page=1& sort
     * = new&flag" gives {page=1, sort=new}. Blank input returns an empty map early.
     */
    private fun parseExtraParams(paramStr: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        if (paramStr.isBlank()) return result
        
        paramStr.split("&").forEach { pair ->
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2) {
                result[parts[0].trim()] = parts[1].trim()
            }
        }
        return result
    }
}
