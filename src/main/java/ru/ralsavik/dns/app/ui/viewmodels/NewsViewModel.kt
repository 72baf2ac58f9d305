/*
 * Holds the state of a news list screen and a single-article screen as StateFlows: a Resource with
 * a list of news items, the selected category, the selected item, the last search query, the
 * refresh and paging flags, and a font scale. The init block picks the mode: without a "link"
 * navigation argument it loads a category feed, and with one it loads only that article. loadNews
 * collects the repository flow into cachedNews, the accumulated list, and publishes copies of it
 * into _newsState. The search, delete, favorite and clear methods edit cachedNews and _newsState
 * together, and each new loadNews cancels the previous collection so only one feed collection runs
 * at a time. loadMoreNews hands the whole view model to LoadMoreNewsBlock, so several fields are
 * internal rather than private.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import ru.ralsavik.dns.app.data.model.AppSettings
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

/**
 * Hilt injects the four dependencies. savedStateHandle supplies the "category" and "link"
 * navigation arguments, and sharedPreferences supplies the recently stored news entry that
 * loadNewsDetails checks first.
 */
@HiltViewModel
class NewsViewModel @Inject constructor(
    internal val newsRepository: NewsRepository,
    private val settingsRepository: SettingsRepository,
    private val savedStateHandle: SavedStateHandle,
    private val sharedPreferences: SharedPreferences
) : ViewModel() {
    /**
     * Starts as Loading, so the screen shows a loading state until the first result arrives. Both
     * modes share this flow: the list screen gets the accumulated list, and the detail screen gets
     * a one-element list.
     */
    internal val _newsState = MutableStateFlow<Resource<List<NewsItem>>>(Resource.Loading())
    val newsState: StateFlow<Resource<List<NewsItem>>> = _newsState.asStateFlow()

    /**
     * The literal default is also what loadNewsFromDb compares against. Callers may store either a
     * display name or a feed URL here, because loadNewsByCategory passes the URL it looks up.
     */
    private val _selectedCategory = MutableStateFlow("Новое на сайте")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    /**
     * Set by selectNews and loadNewsDetails, and reset to null by both clear methods.
     */
    private val _selectedNews = MutableStateFlow<NewsItem?>(null)
    val selectedNews: StateFlow<NewsItem?> = _selectedNews.asStateFlow()

    /**
     * Only records the query. search filters _newsState directly and never reads this value back.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * loadNews sets this true, and it drops back to false after the first emission of any kind, or
     * on a flow error. While it is true, refreshNews returns without doing anything.
     */
    internal val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * This guard makes a second loadMoreNews call return early. loadNews forces it back to false
     * whenever a new load starts.
     */
    internal val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * After a full replacement of the list this becomes true only when the list holds at least 30
     * items. For example, 29 items turn paging off and 30 keep it on.
     */
    internal val _hasMoreNews = MutableStateFlow(true)
    val hasMoreNews: StateFlow<Boolean> = _hasMoreNews.asStateFlow()
    // Флаг первоначальной загрузки - блокирует отображение списка до полной загрузки и парсинга всех новых данных
    internal val _isInitialLoadInProgress = MutableStateFlow(true)
    val isInitialLoadInProgress: StateFlow<Boolean> = _isInitialLoadInProgress.asStateFlow()
    
    // Для хранения накопленных новостей
    internal var cachedNews = mutableListOf<NewsItem>()

    // Сборщик текущей загрузки: новая загрузка отменяет его, чтобы старый поток не перезаписал список
    private var loadNewsJob: Job? = null
    
    /**
     * Stays at 1f until loadAndApplyAppFontScale has read the stored text size.
     */
    private val _appFontScale = MutableStateFlow(1f)
    val appFontScale: StateFlow<Float> = _appFontScale.asStateFlow()

    init {
        // A category passed in navigation arguments takes precedence over the stored default. The
        // default falls back to the Windows entry of RssCategories, and then to the literal
        // category. The route encodes the argument with URLEncoder, so "+" stands for a space. A
        // detail screen (with a link argument) loads only its article.
        val categoryFromArgs = savedStateHandle.get<String>("category")
            ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.toString()) }
        // Exactly one of the two branches runs: the category load starts only when no link
        // argument is present. It runs inside a coroutine because the default category is read
        // from settingsRepository there. For example, a blank stored default falls back to the
        // "Windows" value of RssCategories.
        if (savedStateHandle.get<String>("link") == null) viewModelScope.launch {
            // Используем категорию по умолчанию, если аргументы не пришли
            val defaultCategory = settingsRepository.getDefaultCategory()
                .ifBlank { null } ?: RssCategories.categoriesMap["Windows"] ?: "Новое на сайте"
            // categoryFromArgs is decoded before the launch, so a category from the arguments
            // always wins over the stored default.
            loadNews(categoryFromArgs ?: defaultCategory)
        }
        // In detail mode a link that fails to decode is passed on unchanged, so the article load
        // is still attempted.
        savedStateHandle.get<String>("link")?.let { encodedLink ->
            val decodedLink = try {
                URLDecoder.decode(encodedLink, StandardCharsets.UTF_8.toString())
            } catch (e: Exception) {
                Timber.e(e, "Не удалось декодировать ссылку: $encodedLink")
                encodedLink
            }
            loadNewsDetails(decodedLink)
        }
        // Runs in both modes, so list and detail screens both get the font scale.
        loadAndApplyAppFontScale()
    }

    /**
     * A null categoryUrl reloads the current category. categoryChanged decides between a reset and
     * a merge. For example, if "A" is selected, loadNews("A") keeps cachedNews and merges new
     * items into it, while loadNews("B") clears the list and shows Loading.
     */
    fun loadNews(categoryUrl: String? = null, forceRefresh: Boolean = false) {
        val currentCategory = categoryUrl ?: _selectedCategory.value
        val categoryChanged = _selectedCategory.value != currentCategory
        
        // The new value is stored before the launch, so the next call compares against this
        // category and not the old one.
        _selectedCategory.value = currentCategory
        
        // При смене категории сбрасываем все состояния
        if (categoryChanged) {
            cachedNews.clear()
            _hasMoreNews.value = true
            // Устанавливаем флаг первоначальной загрузки при смене категории
            _isInitialLoadInProgress.value = true
        }
        
        // Если принудительное обновление ИЛИ новая категория - показываем полную загрузку
        if (forceRefresh || categoryChanged) {
            // Without a force or a category change, the current list stays visible while the
            // reload runs.
            _newsState.value = Resource.Loading()
        }
        
        _isRefreshing.value = true
        _isLoadingMore.value = false
        
        Timber.d("Загрузка новостей для: $currentCategory, принудительное обновление: $forceRefresh")
        
        // The old collector is cancelled first, so a slower earlier flow cannot overwrite the list
        // of the new category.
        loadNewsJob?.cancel()
        loadNewsJob = viewModelScope.launch {
            // catch sits upstream of collectLatest, so it handles only exceptions thrown by the
            // repository flow, not exceptions from the collector block below. On such an error an
            // empty cache falls back to the database, and otherwise the accumulated list is
            // republished.
            newsRepository.loadNews(currentCategory, forceRefresh)
                .catch { error ->
                    Timber.e(error, "Критическая ошибка при загрузке новостей: ${error.message}")
                    if (cachedNews.isEmpty()) {
                        loadNewsFromDb(currentCategory)
                    } else {
                        _newsState.value = Resource.Success(cachedNews.toList())
                    }
                    _isRefreshing.value = false
                    _isInitialLoadInProgress.value = false
                }
                .collectLatest { resource ->
                    when (resource) {
                        is Resource.Success -> {
                            val newsItems = resource.data ?: emptyList()
                            Timber.d("Новости успешно загружены: ${newsItems.size} элементов")
                            
                            // Если это первая загрузка или принудительное обновление
                            if (cachedNews.isEmpty() || forceRefresh || categoryChanged) {
                                cachedNews.clear()
                                cachedNews.addAll(newsItems)
                                _newsState.value = Resource.Success(cachedNews.toList())
                                _hasMoreNews.value = cachedNews.size >= 30
                                Timber.d("Новый список новостей: количество = ${cachedNews.size}")
                            } else {
                                // Добавляем новые элементы с проверкой дубликатов только для обычных обновлений
                                val existingLinks = cachedNews.map { it.link }.toSet()
                                val newItems = newsItems.filter { !existingLinks.contains(it.link) }
                                if (newItems.isNotEmpty()) {
                                    cachedNews.addAll(newItems)
                                    // Свежие новости ленты встают наверх: список от новых к старым
                                    cachedNews.sortByDescending { it.pubDate }
                                    _newsState.value = Resource.Success(cachedNews.toList())
                                    Timber.d("Добавлено новых элементов: ${newItems.size}, всего: ${cachedNews.size}")
                                }
                            }
                            
                            // Устанавливаем флаг завершения первоначальной загрузки после успешной загрузки данных
                            _isInitialLoadInProgress.value = false
                            Timber.d("🎉 Завершена первоначальная загрузка новостей (список разблокирован)")
                        }
                        is Resource.Error -> {
                            Timber.e("Ошибка при загрузке новостей: ${resource.message}")
                            // An Error that carries items is handled like Success: the items
                            // replace or merge by the same rules, and they are published as
                            // Success so the screen shows data and not an error.
                            if (resource.data != null && resource.data.isNotEmpty()) {
                                val newsItems = resource.data
                                
                                if (cachedNews.isEmpty() || forceRefresh || categoryChanged) {
                                    cachedNews.clear()
                                    cachedNews.addAll(newsItems)
                                    _newsState.value = Resource.Success(cachedNews.toList())
                                    _hasMoreNews.value = cachedNews.size >= 30
                                } else {
                                    // Добавляем только новые элементы
                                    val existingLinks = cachedNews.map { it.link }.toSet()
                                    val newItems = newsItems.filter { !existingLinks.contains(it.link) }
                                    if (newItems.isNotEmpty()) {
                                        cachedNews.addAll(newItems)
                                        cachedNews.sortByDescending { it.pubDate }
                                        _newsState.value = Resource.Success(cachedNews.toList())
                                    }
                                }
                            } else {
                                // An Error without items never publishes an Error state. It shows
                                // the database copy or the list already held.
                                if (cachedNews.isEmpty()) {
                                    loadNewsFromDb(currentCategory)
                                } else {
                                    _newsState.value = Resource.Success(cachedNews.toList())
                                }
                            }
                            // Завершаем первоначальную загрузку даже при ошибке
                            _isInitialLoadInProgress.value = false
                            Timber.d("Завершена первоначальная загрузка новостей с ошибкой (список разблокирован)")
                        }
                        is Resource.Loading -> {
                            // Проверка на наличие данных
                            val newsItems = resource.data ?: emptyList()
                            
                            // Если есть данные во время загрузки, показываем их и НЕ блокируем первоначальную загрузку
                            if (newsItems.isNotEmpty() && (cachedNews.isEmpty() || forceRefresh || categoryChanged)) {
                                cachedNews.clear()
                                cachedNews.addAll(newsItems)
                                _newsState.value = Resource.Success(cachedNews.toList()) // Устанавливаем как Success, чтобы показать данные пользователю
                                _hasMoreNews.value = cachedNews.size >= 30
                                // НЕ меняем _isInitialLoadInProgress, так как еще не завершена загрузка
                                Timber.d("📱 Показаны промежуточные данные из Loading: ${cachedNews.size} элементов (загрузка продолжается)")
                            } else if (cachedNews.isEmpty()) {
                                // Loading is published only when there is nothing at all to show.
                                _newsState.value = Resource.Loading()
                            } else {
                                // Если есть данные, но это не смена категории и не принудительное обновление, 
                                // показываем их пользователю (это улучшает отзывчивость UI)
                                _newsState.value = Resource.Success(cachedNews.toList())
                                // НЕ меняем _isInitialLoadInProgress, так как еще не завершена загрузка
                                Timber.d("📱 Показаны кэшированные данные во время загрузки: ${cachedNews.size} элементов")
                            }
                        }
                    }
                    // This runs after every emission, including Loading, so the refresh indicator
                    // disappears at the first emission even if more results follow.
                    _isRefreshing.value = false
                }
        }
    }

    fun loadMoreNews() {
        // The guard returns when a page load is already running or paging has been turned off.
        // _isLoadingMore is set before the launch, so a quick second call is blocked too.
        if (_isLoadingMore.value || !_hasMoreNews.value) return
        val currentCategory = _selectedCategory.value
        _isLoadingMore.value = true
        viewModelScope.launch {
            // The repository keeps the page counter of the category (by its feed URL); the block
            // appends the next page without duplicates and turns paging off at the end.
            LoadMoreNewsBlock(currentCategory, this@NewsViewModel).run()
        }
    }

    /**
     * A blank query reloads the current category without a force, so new items are merged back in
     * and the unfiltered list returns. A non-blank query filters whatever _newsState holds at that
     * moment, matching title, description or fullText without regard to case.
     */
    fun search(query: String) {
        _searchQuery.value = query
        if (query.isBlank()) {
            loadNews(_selectedCategory.value)
            return
        }
        viewModelScope.launch {
            val currentResource = _newsState.value
            // When the state is Loading or Error nothing is filtered. The filter works on the
            // displayed list, not on cachedNews, so searching "ab" after "a" narrows the results
            // that "a" already filtered.
            if (currentResource is Resource.Success) {
                val filteredNews = currentResource.data.orEmpty().filter { newsItem ->
                    newsItem.title.contains(query, ignoreCase = true) ||
                            newsItem.description.contains(query, ignoreCase = true) ||
                            newsItem.fullText.contains(query, ignoreCase = true)
                }
                _newsState.value = Resource.Success(filteredNews)
            }
        }
    }

    fun refreshNews() {
        // While a load is still reporting as refreshing, the call is ignored.
        if (_isRefreshing.value) return
        val category = _selectedCategory.value ?: "Новое на сайте"
        // Игнорируем накопленные новости, берем только свежие
        cachedNews.clear()
        _hasMoreNews.value = true
        // Принудительно обновляем
        loadNews(category, true)
    }

    fun selectNews(newsItem: NewsItem) {
        // The selection updates at once, and marking the item as read runs afterwards in its own
        // coroutine.
        _selectedNews.value = newsItem
        viewModelScope.launch {
            newsRepository.markAsRead(newsItem)
        }
    }

    /**
     * Sources are tried in this order: the recent entry in sharedPreferences if it is under five
     * minutes old, then the database, then a network load under the "Главная" category, and last
     * repository.loadNewsDetails for the full text. The screen state moves from Loading to a
     * one-element Success list or to an Error.
     */
    fun loadNewsDetails(link: String) {
        // Отображаем индикатор загрузки
        _newsState.value = Resource.Loading()
        Timber.d("Загрузка деталей новости: $link")

        viewModelScope.launch {
            try {
                val latestNewsLink = sharedPreferences.getString("latest_news_link", null)
                val latestNewsTitle = sharedPreferences.getString("latest_news_title", null)
                val latestNewsDescription = sharedPreferences.getString("latest_news_description", null)
                val latestNewsTimestamp = sharedPreferences.getLong("latest_news_timestamp", 0L)
                // A missing timestamp reads as 0L, which makes the difference huge, so the stored
                // entry never counts as fresh. For example, an entry saved four minutes ago gives
                // 240000 < 300000 and is used.
                val timeDiff = System.currentTimeMillis() - latestNewsTimestamp
                if (link == latestNewsLink && timeDiff < 5 * 60 * 1000L) {
                    Timber.d("Новость найдена во временном хранилище: $latestNewsTitle")
                    // The stored entry has no full text or image, and its pubDate is the time it
                    // was stored. Returning here skips both the database and the network.
                    val item = NewsItem(
                        link = latestNewsLink ?: "",
                        title = latestNewsTitle ?: "",
                        description = latestNewsDescription ?: "",
                        fullText = "",
                        imageUrl = "",
                        pubDate = Date(latestNewsTimestamp)
                    )
                    _selectedNews.value = item
                    // Показываем заголовок и описание, fullText не показываем
                    _newsState.value = Resource.Success(listOf(item))
                    return@launch
                } else if (link == latestNewsLink) {
                    Timber.d("Новость во временном хранилище устарела (прошло $timeDiff мс), загружаем из БД или сети")
                } else {
                    Timber.d("Ссылка на новость не совпадает с временным хранилищем, загружаем из БД или сети")
                }
                
                // Загружаем из БД
                var newsItem = newsRepository.getNewsByLink(link).first()
                
                if (newsItem == null) {
                    Timber.w("Новость по ссылке $link не найдена в БД. Пытаемся загрузить напрямую из сети…")
                    // Пробуем получить из сети, попробуем загрузить из категории Главная
                    try {
                        val networkList = newsRepository.loadNewsByUrl(link, "Главная")
                        // Only an item whose link equals the requested one is accepted. Network
                        // exceptions are swallowed here, so they end in the same "not found" error
                        // below.
                        newsItem = networkList.firstOrNull { it.link == link }
                    } catch (e: Exception) {
                        // Игнорируем, обработаем общую ошибку ниже
                    }
                }
                
                if (newsItem == null) {
                    Timber.e("Не удалось загрузить новость по ссылке $link из сети")
                    _newsState.value = Resource.Error("Не удалось загрузить новость")
                    return@launch
                }
                
                _selectedNews.value = newsItem
                
                // Отображаем индикатор загрузки для полного текста
                _newsState.value = Resource.Loading()
                
                Timber.d("Получена базовая информация о новости: ${newsItem.title}")
                
                // ОБЯЗАТЕЛЬНО загружаем полное содержимое с парсингом
                val fullContentResult = newsRepository.loadNewsDetails(newsItem)
                if (fullContentResult.isSuccess) {
                    val fullContentItem = fullContentResult.getOrNull()
                    if (fullContentItem != null) {
                        _selectedNews.value = fullContentItem
                        _newsState.value = Resource.Success(listOf(fullContentItem))
                        Timber.d("Успешно загружены детали новости: ${fullContentItem.title}, fullText length: ${fullContentItem.fullText.length}")
                        // Сохраняем полный текст в БД
                        viewModelScope.launch(Dispatchers.IO) {
                            try {
                                // Проверяем, что изображение тоже есть
                                val hasImage = fullContentItem.imageUrl.isNotBlank()
                                if (hasImage) {
                                    newsRepository.insertNews(fullContentItem)
                                    Timber.d("Полный текст и изображение новости сохранены в БД")
                                } else {
                                    // Повторно пытаемся получить изображение
                                    val enriched = newsRepository.loadNewsDetails(fullContentItem).getOrNull()
                                    if (enriched != null && enriched.imageUrl.isNotBlank()) {
                                        newsRepository.insertNews(enriched)
                                        Timber.d("Полный текст и изображение новости сохранены в БД (повторно)")
                                    } else {
                                        // Если изображение не удалось получить, все равно сохраняем полный текст
                                        newsRepository.insertNews(fullContentItem)
                                        Timber.d("Полный текст новости сохранен в БД (без изображения)")
                                    }
                                }
                            } catch (e: Exception) {
                                Timber.e(e, "Ошибка сохранения detail-контента в БД: ${e.message}")
                            }
                        }
                    } else {
                        Timber.e("Получен null в результате успешной загрузки деталей")
                        _newsState.value = Resource.Error("Ошибка загрузки деталей")
                    }
                } else {
                    // A failed Result turns into an Error state with the exception message, or
                    // with a fixed text when there is no message.
                    val exception = fullContentResult.exceptionOrNull()
                    Timber.e(exception, "Ошибка загрузки деталей новости")
                    _newsState.value = Resource.Error("Ошибка загрузки: ${exception?.message ?: "Неизвестная ошибка"}")
                }
            } catch (e: Exception) {
                // If an item was already selected before the exception, it stays on screen as
                // Success instead of an error.
                Timber.e(e, "Ошибка при загрузке новости: ${e.message}")
                // Проверяем, есть ли уже выбранная новость
                val currentSelectedNews = _selectedNews.value
                if (currentSelectedNews != null) {
                    _newsState.value = Resource.Success(listOf(currentSelectedNews))
                } else {
                    // Если ничего не нашли, показываем ошибку
                    _newsState.value = Resource.Error("Ошибка загрузки: ${e.message}")
                }
            }
        }
    }

    fun loadNewsByCategory(categoryName: String) {
        Timber.d("Загрузка новостей для категории: $categoryName")
        // An unknown name leaves the list untouched and publishes an Error.
        val url = RssCategories.getUrl(categoryName)
        if (url != null) {
            // Сбрасываем состояние и принудительно обновляем, даже если категория уже выбрана
            _newsState.value = Resource.Loading()
            cachedNews.clear()
            _hasMoreNews.value = true
            // The URL is passed as the category, and forceRefresh makes the reload happen even
            // when this category is already selected.
            loadNews(url, true)
        } else {
            Timber.e("Не удалось найти URL для категории: $categoryName")
            _newsState.value = Resource.Error("Не удалось загрузить новости для категории: $categoryName")
        }
    }

    /**
     * Reads run on the IO dispatcher, and the list is published on Main. cachedNews is checked
     * again on Main because the feed collection may have filled it while the reads were running.
     */
    private fun loadNewsFromDb(category: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Для "Новое на сайте" загружаем все новости из всех категорий
                // Для остальных категорий - только по конкретной категории
                val newsFlow = if (category == "Новое на сайте") {
                    // Загружаем новости из всех категорий - проверяем основные
                    val windowsNews = newsRepository.getNewsByCategory("Windows").first()
                    // For the default category three stored categories are combined. distinctBy
                    // keeps the first occurrence of each link, so Windows wins over Android, and
                    // Android over APKShop.
                    val androidNews = newsRepository.getNewsByCategory("Android").first()
                    val apkShopNews = newsRepository.getNewsByCategory("APKShop").first()
                    
                    (windowsNews + androidNews + apkShopNews).distinctBy { it.link }
                } else {
                    newsRepository.getNewsByCategory(category).first()
                }
                
                withContext(Dispatchers.Main) {
                    if (cachedNews.isEmpty()) {
                        cachedNews.addAll(newsFlow)
                        _newsState.value = Resource.Success(cachedNews.toList())
                        // The same 30-item threshold as loadNews decides whether paging stays on.
                        _hasMoreNews.value = cachedNews.size >= 30 // Поддержка пагинации
                    } else {
                        _newsState.value = Resource.Success(cachedNews.toList())
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при загрузке новостей из БД")
                withContext(Dispatchers.Main) {
                    // If the read fails and nothing is cached, the current state is left as it is.
                    if (cachedNews.isNotEmpty()) {
                        _newsState.value = Resource.Success(cachedNews.toList())
                    }
                }
            }
        }
    }

    fun deleteNewsItem(newsItem: NewsItem) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Удаляем новость из репозитория
                newsRepository.deleteNews(newsItem)
                
                // Обновляем состояние - удаляем новость из списка
                val currentList = (_newsState.value as? Resource.Success)?.data ?: emptyList()
                // The item is removed from the list currently shown, which may be a search result,
                // and from cachedNews by link.
                val updatedList = currentList.filterNot { it.link == newsItem.link }
                withContext(Dispatchers.Main) {
                    // Накопленный список тоже без неё, иначе поиск и догрузка вернут её
                    cachedNews.removeAll { it.link == newsItem.link }
                    _newsState.value = Resource.Success(updatedList)
                    
                    // Если список стал пустым, сбрасываем состояния
                    if (updatedList.isEmpty()) {
                        // An empty list turns paging off, so loadMoreNews will not refill it.
                        _hasMoreNews.value = false
                        // Не устанавливаем Loading здесь — пусть UI покажет пустое состояние
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при удалении новости")
            }
        }
    }

    fun clearNewsByCategory(category: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The count is used only for the log line below.
                val deletedCount = newsRepository.clearNewsByCategory(category)
                
                withContext(Dispatchers.Main) {
                    // Сбрасываем все состояния для пустого состояния
                    cachedNews.clear()
                    // After the delete the screen shows an empty Success, not Loading, and paging
                    // and both progress flags are off.
                    _newsState.value = Resource.Success(emptyList())
                    _hasMoreNews.value = false
                    _isRefreshing.value = false
                    _isLoadingMore.value = false
                    _selectedNews.value = null
                    // Не сбрасываем выбранную категорию
                }
                
                Timber.d("Удалено $deletedCount новостей категории $category")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при очистке категории $category: ${e.message}")
            }
        }
    }

    fun clearAllNews() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // This resets the same state as clearNewsByCategory but deletes every stored item.
                // The selected category is kept here as well.
                newsRepository.clearAllNews()
                
                withContext(Dispatchers.Main) {
                    // Сбрасываем все состояния для пустого состояния
                    cachedNews.clear()
                    _newsState.value = Resource.Success(emptyList())
                    _hasMoreNews.value = false
                    _isRefreshing.value = false
                    _isLoadingMore.value = false
                    _selectedNews.value = null
                    // Не сбрасываем выбранную категорию
                }
                
                Timber.d("Все новости удалены")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при удалении всех новостей: ${e.message}")
            }
        }
    }

    fun localSearchNews(query: String) {
        // Unlike search, this matches only title and description, does not update _searchQuery,
        // and publishes an empty Success list when the state was not Success.
        viewModelScope.launch(Dispatchers.Main) {
            val currentResource = _newsState.value
            val currentList = currentResource.let { (it as? Resource.Success)?.data ?: emptyList() }
            val filteredList = currentList.filter {
                it.title.contains(query, true) || it.description.contains(query, true)
            }
            _newsState.value = Resource.Success(filteredList)
        }
    }

    fun saveNewsForOffline(newsItem: NewsItem) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Используем метод toggleFavorite для сохранения новости
                val result = newsRepository.toggleFavorite(newsItem)
                // Показываем новый флаг в текущем списке и в открытой новости
                result.data?.let { updated ->
                    withContext(Dispatchers.Main) {
                        // cachedNews is reassigned to a new list rather than changed in place.
                        // Each entry whose link matches is replaced in the cache, in the shown
                        // list and in the open article.
                        cachedNews = cachedNews.map { if (it.link == updated.link) updated else it }.toMutableList()
                        (_newsState.value as? Resource.Success)?.data?.let { list ->
                            _newsState.value = Resource.Success(list.map { if (it.link == updated.link) updated else it })
                        }
                        if (_selectedNews.value?.link == updated.link) _selectedNews.value = updated
                    }
                }
                Timber.d("Новость сохранена для офлайн-чтения: ${newsItem.title}")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при сохранении новости для офлайн-чтения")
            }
        }
    }

    private fun loadAndApplyAppFontScale() {
        viewModelScope.launch {
            val textSize = settingsRepository.getTextSize()
            // The stored text size maps to a multiplier. For example, SMALL gives 0.85f, and any
            // unrecognized value gives 1.0f.
            _appFontScale.value = when (textSize) {
                AppSettings.TextSize.SMALL.value -> 0.85f
                AppSettings.TextSize.LARGE.value -> 1.15f
                AppSettings.TextSize.EXTRA_LARGE.value -> 1.3f
                else -> 1.0f
            }
        }
    }

    companion object
}
