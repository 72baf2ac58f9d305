package ru.ralsavik.dns.app.ui.viewmodels

/**
 * UI-события
 */
sealed class UIEvent {
    /**
     * Показать Toast сообщение
     */
    data class ShowToast(val message: String) : UIEvent()

    /**
     * Показать Snackbar с действием
     * @param message Текст сообщения
     * @param actionLabel Текст кнопки действия (опционально)
     */
    data class ShowSnackbar(
        val message: String,
        val actionLabel: String? = null
    ) : UIEvent()

    /**
     * Открыть веб-страницу
     * @param url Адрес для открытия
     */
    data class OpenWebPage(val url: String) : UIEvent()

    /**
     * Вернуться на предыдущий экран
     */
    object NavigateBack : UIEvent()

    /**
     * Сообщить, что требуется подписка
     */
    object ShowSubscriptionRequired : UIEvent()

    /**
     * Сообщить об ошибке оформления подписки
     * @param error Причина, по которой покупка не состоялась
     */
    data class ShowSubscriptionError(val error: Exception) : UIEvent()
}
