package ru.ralsavik.dns.app.data.utils

import java.nio.charset.Charset

import timber.log.Timber

/**
 * Утилита для обработки текстовых данных, включая восстановление кодировки
 */
object TextUtils {
    
    /**
     * Восстанавливает корректную кириллическую кодировку
     * @param text строка с возможными проблемами кодировки (символы ?)
     * @return восстановленная строка с корректной кириллицей
     */
    fun cleanText(text: String?): String {
        // Null and empty input both return "", so callers never receive null.
        if (text.isNullOrEmpty()) return ""
        
        // Проверяем, есть ли символы вопроса, указывающие на проблемы кодировки
        if (text.contains("?") && !containsCyrillic(text)) {
            // Пробуем восстановить исходную кодировку по очереди с проверками
            try {
                // Основная попытка - ISO-8859-1 -> windows-1251
                val bytes = text.toByteArray(Charset.forName("ISO-8859-1"))
                // ISO-8859-1 turns each char from 0 to 255 into one byte and writes '?' for
                // anything higher, so the low bytes of mis-decoded text are recovered for
                // re-decoding.
                val windowsText = String(bytes, Charset.forName("windows-1251"))
                // A decoding counts only if it yields Cyrillic letters, otherwise the next charset
                // is tried. windows-1251 is tried before KOI8-R, so bytes valid in both are read
                // as windows-1251.
                if (containsCyrillic(windowsText)) {
                    Timber.d("Успешно восстановлен текст из windows-1251: $windowsText")
                    return windowsText
                }
                
                // Попытка с ISO-8859-1 -> KOI8-R, если первая не дала результата
                val koi8Text = String(bytes, Charset.forName("KOI8-R"))
                if (containsCyrillic(koi8Text)) {
                    Timber.d("Успешно восстановлен текст из KOI8-R: $koi8Text")
                    return koi8Text
                }
                
                // Последняя попытка - с кодировкой CP1251
                val cp1251Text = String(bytes, Charset.forName("CP1251"))
                if (containsCyrillic(cp1251Text)) {
                    Timber.d("Успешно восстановлен текст из CP1251: $cp1251Text")
                    return cp1251Text
                }
            } catch (e: Exception) {
                // Charset.forName throws for an unsupported charset; the error is logged and the
                // original text is returned.
                Timber.e(e, "Ошибка при восстановлении кодировки текста")
            }
        }
        
        // Если не удалось восстановить или нет необходимости, возвращаем исходный текст
        return text
    }
    
    /**
     * Проверяет, содержит ли строка кириллические символы
     */
    fun containsCyrillic(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false
        for (char in text) {
            // 'а'..'я' spans U+0430–U+044F and 'А'..'Я' spans U+0410–U+042F; ё (U+0451) and Ё
            // (U+0401) fall outside, hence the separate checks. Other Cyrillic letters do not
            // count.
            if (char in 'а'..'я' || char in 'А'..'Я' || char == 'ё' || char == 'Ё') {
                return true
            }
        }
        return false
    }
    
    /**
     * Очищает название статьи от метаданных, префиксов и суффиксов
     */
    fun cleanTitle(title: String?): String {
        // The encoding is restored first, so the Cyrillic prefix patterns below can match
        // recovered text.
        if (title.isNullOrEmpty()) return ""
        
        // Сначала восстанавливаем кодировку
        var cleanedTitle = cleanText(title)
        
        // Удаляем префиксы [News], [Новость] и Обновлено:
        cleanedTitle = cleanedTitle.replace(Regex("^\\s*\\[\\s*News\\s*\\]\\s*", RegexOption.IGNORE_CASE), "")
        // Each prefix is removed at most once, in this order. "[News] Обновлено: X" becomes "X",
        // but "Обновлено: [News] X" becomes "[News] X".
        cleanedTitle = cleanedTitle.replace(Regex("^\\s*\\[\\s*Новость\\s*\\]\\s*", RegexOption.IGNORE_CASE), "")
        cleanedTitle = cleanedTitle.replace(Regex("^\\s*Обновлено:\\s*", RegexOption.IGNORE_CASE), "")
        
        // Удаляем суффиксы типа " - Ralsavik.ru"
        cleanedTitle = cleanedTitle.replace(Regex("\\s+-\\s+Comss\\.ru\\s*$"), "")
        
        // Удаляем лишние пробелы по краям
        return cleanedTitle.trim()
    }
}
