/*
 * Maps a NewsItem to its link string, and one shared object instance serves every call.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import ru.ralsavik.dns.app.data.model.NewsItem

internal object NewsLinkSelector : (NewsItem) -> String {
    override fun invoke(it: NewsItem): String {
        return it.link
    }
}
