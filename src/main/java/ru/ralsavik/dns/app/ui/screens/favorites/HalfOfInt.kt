/*
 * Halves an Int with integer division, which truncates toward zero: 7 gives 3, and -7 gives -3.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

internal object HalfOfInt : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value / 2
    }
}
