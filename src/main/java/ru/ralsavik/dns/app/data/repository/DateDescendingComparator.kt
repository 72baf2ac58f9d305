package ru.ralsavik.dns.app.data.repository

import ru.ralsavik.dns.app.data.model.NewsItem

// Компаратор для сортировки новостей по дате (новые сверху)
class DateDescendingComparator<T> : Comparator<NewsItem> {
    override fun compare(a: NewsItem, b: NewsItem): Int {
        // Arguments are swapped so newer dates come first; null pubDate sorts last.
        return compareValues(b.pubDate, a.pubDate)
    }
}
