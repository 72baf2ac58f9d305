package ru.ralsavik.dns.app.data.network

/**
 * Категории новостей сайта: название → адрес RSS-ленты.
 * Порядок записей — порядок категорий в меню.
 */
object RssCategories {
    // JvmField: a getter would clash with getCategoriesMap() on the JVM
    @JvmField
    val categoriesMap: Map<String, String> = linkedMapOf(
        "Microsoft" to "https://www.feedportal.example/feeds/microsoft-app.php",
        "Linux" to "https://www.feedportal.example/feeds/linux-app.php",
        "Бесплатные лицензии" to "https://www.feedportal.example/feeds/club-app.php",
        "Новое на сайте" to "https://www.feedportal.example/feeds/whatsnew-app.php",
        "Главная" to "https://www.feedportal.example/rss.php"
    )

    fun getCategoriesMap(): Map<String, String> = categoriesMap

    /** Адрес ленты по названию категории, null для неизвестной. */
    fun getUrl(name: String): String? = categoriesMap[name]

    /** Название категории по адресу её ленты, null для чужого адреса. */
    fun getCategoryByUrl(url: String): String? =
        categoriesMap.entries.firstOrNull { it.value.equals(url, ignoreCase = true) }?.key
}
