package ru.ralsavik.dns.app.domain.usecase

import javax.inject.Inject

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.domain.repository.NewsRepository

import timber.log.Timber

/**
 * Use Case для работы с избранными новостями
 */
class ToggleFavoriteUseCase @Inject constructor(
    private val newsRepository: NewsRepository
) {
    
    /**
     * Переключает статус избранного для новости
     * @param newsItem Новость для изменения
     */
    suspend fun invoke(newsItem: NewsItem) {
        // Проверяем, что у новости корректный ID
        if (newsItem.id != 0L) {
            // invoke has no operator modifier, so it must be called as invoke(item), not as
            // useCase(item). The returned Resource is dropped here.
            newsRepository.toggleFavorite(newsItem)
        } else {
            // Выводим ошибку, если пытаемся изменить статус новости с ID=0
            Timber.e("ToggleFavoriteUseCase: Попытка изменить статус для новости с ID=0: ${newsItem.title}")
        }
    }
}
