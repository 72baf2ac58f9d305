/*
 * Records a read by passing the item's link to the gamification view model's suspending
 * logReading.
 */
package ru.ralsavik.dns.app.ui.screens.news

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel

internal suspend fun logNewsReading(
    gamificationViewModel: GamificationViewModel,
    news: NewsItem,
) {
    gamificationViewModel.logReading(news.link)
}
