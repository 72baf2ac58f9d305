package ru.ralsavik.dns.app.data.api

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Элемент <item> RSS-ленты (Simple XML). Поля без значения в ленте остаются пустыми.
 */
@Root(name = "item", strict = false)
data class RssItem(
    @field:Element(name = "link") var link: String = "",
    @field:Element(name = "title") var title: String = "",
    @field:Element(name = "description", required = false) var description: String = "",
    @field:Element(name = "encoded", required = false) var encodedContent: String? = null,
    @field:Element(name = "enclosure", required = false) var enclosure: Enclosure? = null,
    @field:Element(name = "thumbnail", required = false) var thumbnail: Enclosure? = null,
    @field:Element(name = "pubDate", required = false) var pubDate: String? = null,
    @field:Element(name = "author", required = false) var author: String? = null
)
