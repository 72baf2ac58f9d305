package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.NewsItem

/**
 * Favorites UI state
 */
data class FavoritesUiState(
    val isLoading: Boolean = false,
    val favorites: List<NewsItem> = emptyList(),
    val favoriteCount: Int = 0,
    val categories: Set<String> = emptySet(),
    val sortOrder: SortOrder = SortOrder.NEWEST_FIRST,
    val filterCategory: String? = null,
    val searchQuery: String = "",
    val errorMessage: String? = null
)
