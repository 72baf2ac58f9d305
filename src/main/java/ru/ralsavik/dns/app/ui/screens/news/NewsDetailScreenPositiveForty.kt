package ru.ralsavik.dns.app.ui.screens.news

// Always returns a fixed offset of 40.
internal object NewsDetailScreenPositiveForty : (Int) -> Int? {
    /**
     * The input is ignored, and the result is never null despite Int?.
     */
    override fun invoke(it: Int): Int = 40
}
