package ru.ralsavik.dns.app.data.utils

/**
 * Результат загрузки данных: загрузка, успех или ошибка.
 * [data] может сопровождать любое состояние (например, кэш при ошибке сети).
 */
sealed class Resource<T>(
    val data: T? = null,
    val message: String? = null
) {
    class Loading<T>(data: T? = null) : Resource<T>(data)

    class Success<T>(data: T) : Resource<T>(data)

    class Error<T>(
        message: String,
        data: T? = null,
        val throwable: Throwable? = null
    ) : Resource<T>(data, message)
}
