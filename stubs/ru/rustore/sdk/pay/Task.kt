// Stand-in for the RuStore Pay SDK task type (not served here).
package ru.rustore.sdk.pay

/**
 * Результат запроса к платёжному сервису. Запрос выполняется сразу при создании задачи,
 * поэтому слушатель, добавленный позже, получает уже готовый результат.
 */
class Task<T> internal constructor(request: () -> T) {

    private val result: Result<T> = runCatching(request)

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        result.onSuccess(listener)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        result.onFailure(listener)
        return this
    }
}
