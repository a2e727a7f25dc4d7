/*
 * Defines a named search method that reports results or an error message through suspend
 * callbacks.
 */
package com.solletor.tv.engine

import com.solletor.tv.data.SearchResult
import com.solletor.tv.data.SiteConfig

/**
 * 搜索方法接口
 */
interface SearchStrategy {
    val name: String

    suspend fun search(
        keyword: String,
        config: SiteConfig,
        onResult: suspend (List<SearchResult>) -> Unit,
        onError: suspend (String) -> Unit
    )
}
