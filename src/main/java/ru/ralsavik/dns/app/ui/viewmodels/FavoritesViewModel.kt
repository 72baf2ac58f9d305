package ru.ralsavik.dns.app.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

/**
 * ViewModel для экрана избранных новостей
 */
@HiltViewModel
class FavoritesViewModel @Inject constructor(
    private val newsRepository: NewsRepository
) : ViewModel() {
    
    companion object {
        private const val TAG = "FavoritesViewModel"
    }

    // Состояние UI представлено как один StateFlow объект
    private val _uiState = MutableStateFlow(FavoritesUiState())
    val uiState: StateFlow<FavoritesUiState> = _uiState.asStateFlow()

    // Кэш оригинального списка избранных для фильтрации без повторных запросов к БД
    private var originalFavorites: List<NewsItem> = emptyList()

    // Текущий сборщик Flow избранного: повторная загрузка заменяет его, а не добавляет ещё один
    private var loadJob: Job? = null

    init {
        // Автоматически загружаем избранные новости при создании ViewModel
        loadFavorites()
    }

    /**
     * Загружает избранные новости из репозитория с использованием Flow
     * Автоматически обновляет UI при изменении данных в БД
     */
    fun loadFavorites() {
        // Collecting the repository flow suspends this coroutine until that flow completes, so
        // the previous call's collector is cancelled before a new one starts.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A stale error is cleared before each load so it does not stay on screen with the new
            // data.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                // Удаляем дубликаты прямо перед загрузкой
                val deletedCount = newsRepository.cleanFavorites()
                if (deletedCount > 0) {
                    Timber.d("Удалено $deletedCount дубликатов из избранного")
                }

                // Собираем Flow из репозитория
                newsRepository.getFavoriteNews().collect { favorites ->
                    // Сохраняем оригинальный список для последующей фильтрации
                    originalFavorites = favorites
                    
                    // Применяем текущие фильтры и сортировку
                    val filteredFavorites = processFavorites(
                        favorites,
                        _uiState.value.sortOrder,
                        _uiState.value.filterCategory,
                        _uiState.value.searchQuery
                    )
                    
                    // Обновляем состояние с расчетом статистики
                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            favorites = filteredFavorites,
                            favoriteCount = favorites.size,
                            categories = extractCategories(favorites)
                        )
                    }
                    
                    // The count logged here and stored in favoriteCount is the full favorites list, not
                    // the filtered one.
                    Timber.d("Загружено ${favorites.size} избранных новостей")
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при загрузке избранных новостей")
                // localizedMessage may be null, leaving errorMessage null.
                _uiState.update { it.copy(
                    isLoading = false,
                    errorMessage = e.localizedMessage
                )}
            }
        }
    }
    
    /**
     * Удаляет новость из избранных
     */
    fun removeFromFavorites(newsItem: NewsItem) {
        Timber.d("Запрос на удаление из избранного для '${newsItem.title}' (link=${newsItem.link})")

        viewModelScope.launch {
            try {
                // Only the flag changes; the favorites list is refreshed by the collector in
                // loadFavorites, not here.
                val updatedItem = newsItem.copy(isFavorite = false)
                // UI будет автоматически обновлен через Flow из БД
                val updatedCount = newsRepository.updateNews(updatedItem)

                // Zero updated rows means no stored record matched this item, which is reported as
                // an error.
                if (updatedCount > 0) {
                    Timber.d("Новость '${newsItem.title}' успешно удалена из избранного")
                    // Clears an error left by an earlier failed action.
                    _uiState.update { it.copy(errorMessage = null) } // Сбрасываем возможную старую ошибку
                } else {
                    Timber.e("Не удалось обновить новость при удалении из избранного: updatedCount=$updatedCount")
                    _uiState.update { it.copy(errorMessage = "Не удалось удалить новость из избранного: запись не найдена в базе.") }
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при удалении из избранного '${newsItem.title}'")
                _uiState.update { it.copy(errorMessage = "Ошибка удаления: ${e.localizedMessage}") }
            }
        }
    }
    
    /**
     * Очищает все избранные новости
     */
    fun clearAllFavorites() {
        viewModelScope.launch {
            try {
                // Находим все избранные новости
                val favoriteItems = newsRepository.getFavoriteNews().first()
                
                Timber.d("Найдено ${favoriteItems.size} избранных новостей для очистки")

                // Для каждой снимаем отметку избранного
                favoriteItems.forEach { item ->
                    val updatedItem = item.copy(isFavorite = false)
                    // The returned update count is not checked here, unlike in
                    // removeFromFavorites.
                    newsRepository.updateNews(updatedItem)
                    Timber.d("Удалено из избранного: ${item.title}")
                }
                
                Log.d(TAG, "Все избранные новости успешно удалены")
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка при удалении всех избранных новостей", e)
                // isLoading is reset in case a load had set it.
                _uiState.update { it.copy(
                    isLoading = false,
                    errorMessage = "Ошибка при очистке избранного: ${e.message}"
                )}
            }
        }
    }
    
    /**
     * Устанавливает порядок сортировки
     */
    fun setSortOrder(sortOrder: SortOrder) {
        viewModelScope.launch {
            // The new order is stored first, then the list is rebuilt from the cached
            // originalFavorites; before the first emission that cache is empty, so the result is
            // empty.
            _uiState.update { it.copy(sortOrder = sortOrder) }
            val processed = processFavorites(
                originalFavorites,
                sortOrder,
                _uiState.value.filterCategory,
                _uiState.value.searchQuery
            )
            // Only the visible list changes; favoriteCount and categories stay based on the full list.
            _uiState.update { it.copy(favorites = processed) }
        }
    }
    
    /**
     * Устанавливает фильтр по категории
     */
    fun setFilterCategory(category: String?) {
        viewModelScope.launch {
            _uiState.update { it.copy(filterCategory = category) }
            val processed = processFavorites(
                originalFavorites,
                _uiState.value.sortOrder,
                category,
                _uiState.value.searchQuery
            )
            _uiState.update { it.copy(favorites = processed) }
        }
    }
    
    /**
     * Устанавливает поисковый запрос
     */
    fun setSearchQuery(query: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(searchQuery = query) }
            val processed = processFavorites(
                originalFavorites,
                _uiState.value.sortOrder,
                _uiState.value.filterCategory,
                query
            )
            _uiState.update { it.copy(favorites = processed) }
        }
    }
    
    /**
     * Обрабатывает избранные новости в соответствии с текущими фильтрами
     */
    private fun processFavorites(
        favorites: List<NewsItem>,
        sortOrder: SortOrder,
        filterCategory: String?,
        searchQuery: String
    ): List<NewsItem> {
        // Применяем фильтры
        var result = favorites
        
        // Фильтр по категории
        if (!filterCategory.isNullOrEmpty()) {
            // A null or empty category means no filter; when filtering, items with a null category
            // are dropped.
            result = result.filter { it.category == filterCategory }
        }
        
        // Поиск по тексту
        if (searchQuery.isNotEmpty()) {
            // Both the query and the fields are lowercased, so "DNS" matches "dns"; Kotlin
            // lowercase() uses the invariant locale.
            val query = searchQuery.lowercase()
            result = result.filter {
                it.title.lowercase().contains(query) ||
                it.description.lowercase().contains(query) ||
                it.fullText.lowercase().contains(query)
            }
        }
        
        // Применяем сортировку
        result = when (sortOrder) {
            SortOrder.NEWEST_FIRST -> result.sortedByDescending { it.pubDate }
            SortOrder.OLDEST_FIRST -> result.sortedBy { it.pubDate }
            // String order is case-sensitive, so every title starting with an uppercase Latin
            // letter sorts before any starting with a lowercase one.
            SortOrder.ALPHABETICAL -> result.sortedBy { it.title }
            // Sorting is stable, so items with the same category keep their previous relative
            // order; a null category sorts before any non-null one.
            SortOrder.CATEGORY -> result.sortedBy { it.category }
        }
        
        return result
    }
    
    /**
     * Извлекает уникальные категории из списка избранных новостей
     */
    private fun extractCategories(favorites: List<NewsItem>): Set<String> {
        // Nulls are removed and duplicates collapse, for example ["a", null, "b", "a"] gives {"a",
        // "b"} in first-seen order.
        return favorites.mapNotNull { it.category }.toSet()
    }
    
    /**
     * Переключает статус избранного для указанной новости
     */
    fun toggleFavorite(newsItem: NewsItem) {
        // The logged status is the expected new value, computed before the repository call.
        Timber.d("FavoritesViewModel: Вызов toggleFavorite для '${newsItem.title}' (link=${newsItem.link}), новый статус: ${!newsItem.isFavorite}")
        
        viewModelScope.launch {
            // Only Success and Error are handled; any other Resource result is ignored.
            try {
                // Используем метод репозитория для переключения статуса избранного
                when (val result = newsRepository.toggleFavorite(newsItem)) {
                    is Resource.Success -> {
                        Timber.d("FavoritesViewModel: Статус избранного для ID ${newsItem.id} успешно изменен")
                        // Обновление UI произойдет автоматически через Flow из БД
                    }
                    is Resource.Error -> {
                        Timber.e("FavoritesViewModel: Не удалось обновить статус избранного для ID ${newsItem.id}: ${result.message}")
                        _uiState.update { it.copy(errorMessage = "Не удалось сохранить статус избранного: ${result.message}") }
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                Timber.e(e, "FavoritesViewModel: Ошибка при изменении избранного ID ${newsItem.id}")
                _uiState.update { it.copy(errorMessage = "Ошибка изменения статуса: ${e.localizedMessage}") }
            }
        }
    }
}
