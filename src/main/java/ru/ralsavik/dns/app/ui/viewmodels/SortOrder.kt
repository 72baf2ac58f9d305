package ru.ralsavik.dns.app.ui.viewmodels

/**
 * Порядок сортировки для отображения записей
 */
enum class SortOrder {
    /** Сначала новые */
    NEWEST_FIRST,
    /** Сначала старые */
    OLDEST_FIRST,
    /** По алфавиту */
    ALPHABETICAL,
    /** По категориям */
    CATEGORY
}
