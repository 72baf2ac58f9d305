/*
 * Turns PAC script text into host regexes and tests hosts against them. parseDomainsFromPac takes
 * the first var domains = [...]; array, compiles the text between /^ and $/ in each entry, and
 * skips entries that fail to compile. shouldProxy then returns true on the first pattern that
 * matches the whole host. Errors are only logged, so a missing array yields an empty list, which
 * shouldProxy treats as routing everything.
 */
package ru.ralsavik.dns.app.data.network

import timber.log.Timber

object PacParser {
    private const val TAG = "PacParser"

    fun parseDomainsFromPac(pacContent: String): List<Regex> {
        val patterns = mutableListOf<Regex>()
        try {
            // Ищем весь массив var domains = [ ... ];
            val arrayRegex = Regex("var\\s+domains\\s*=\\s*\\[(.*?)\\];", RegexOption.DOT_MATCHES_ALL)
            val arrayMatch = arrayRegex.find(pacContent)
            
            if (arrayMatch != null) {
                val arrayContent = arrayMatch.groupValues[1]
                // Вытаскиваем каждое регулярное выражение в формате /^.*$/
                val itemRegex = Regex("/\\^(.*?)\\$/")
                val items = itemRegex.findAll(arrayContent)
                
                for (item in items) {
                    // For an entry /^a\.example$/ the group is a\.example, and matches() later
                    // requires the whole host to fit it.
                    val pattern = item.groupValues[1]
                    try {
                        patterns.add(Regex(pattern))
                    } catch (e: Exception) {
                        Timber.w(e, "PacParser: Ошибка regex: $pattern")
                    }
                }
                Timber.i("PacParser: Загружено ${patterns.size} правил")
            } else {
                Timber.w("PacParser: Массив domains не найден в PAC")
            }
        } catch (e: Exception) {
            Timber.e(e, "PacParser: Ошибка парсинга PAC")
        }
        return patterns
    }

    // Проверяем, подпадает ли домен под один из шаблонов
    fun shouldProxy(host: String, patterns: List<Regex>): Boolean {
        if (patterns.isEmpty()) return true // если паттернов нет - маршрутизируем всё
        for (p in patterns) {
            try {
                if (p.matches(host)) {
                    return true
                }
            } catch (e: Exception) {}
        }
        return false
    }
}
