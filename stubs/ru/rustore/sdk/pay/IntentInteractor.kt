// Stand-in for the RuStore Pay SDK intent interactor (not served here).
package ru.rustore.sdk.pay

import android.content.Intent

/**
 * Разбирает интенты, которыми платёжная форма возвращается в приложение.
 */
class IntentInteractor internal constructor() {

    /**
     * Заглушка не открывает платёжную форму, поэтому ни один интент не несёт результата оплаты
     * и обрабатывать нечего.
     */
    fun proceedIntent(intent: Intent?) {
    }
}
