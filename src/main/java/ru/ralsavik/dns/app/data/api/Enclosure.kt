/*
 * Maps a feed's enclosure element: the url attribute is required, type is optional, and extra
 * content is ignored.
 */
package ru.ralsavik.dns.app.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "enclosure", strict = false)
data class Enclosure(
    @field:Attribute(name = "url") var url: String = "",
    @field:Attribute(name = "type", required = false) var type: String? = null
)
