package ru.ralsavik.dns.app.ui.screens.news

// Returns the given value unchanged.
internal object NewsDetailScreenIdentity2 : (Int) -> Int? {
    /**
     * Declared return is non-null Int, narrowing the Int? of the function type.
     */
    override fun invoke(it: Int): Int = it
}
