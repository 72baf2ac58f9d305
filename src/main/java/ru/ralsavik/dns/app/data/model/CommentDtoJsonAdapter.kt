/*
 * Converts CommentDto to and from JSON by streaming over a Moshi JsonReader or JsonWriter, handing
 * each field to a per-type adapter taken from the Moshi instance at construction. Reading collects
 * fields into nullable locals in whatever order the keys arrive, then builds the object only after
 * the JSON object closes. Writing emits the five fields in a fixed order.
 */
package ru.ralsavik.dns.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CommentDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CommentDto>() {
    /**
     * The order here must match the when branches in fromJson: selectName returns 0 for id through
     * 4 for user, and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "created_at",
            "body_html", "page", "user")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "body_html")

    private val pageDtoAdapter: JsonAdapter<PageDto> = moshi.adapter(PageDto::class.java,
            emptySet(), "page")

    private val userDtoAdapter: JsonAdapter<UserDto> = moshi.adapter(UserDto::class.java,
            emptySet(), "user")

    override fun toString(): String = buildString(32) {
            append("GeneratedJsonAdapter(").append("CommentDto").append(')') }

    override fun fromJson(reader: JsonReader): CommentDto {
        var id: Long? = null
        var created_at: Long? = null
        var body_html: String? = null
        var page: PageDto? = null
        var user: UserDto? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws right here, while an absent key is caught only
                // after the whole object has been read.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)

                1 -> created_at = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "created_at", "created_at", reader)

                2 -> body_html = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "body_html", "body_html", reader)

                3 -> page = pageDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("page",
                        "page", reader)

                4 -> user = userDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user",
                        "user", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared throws missingProperty. A repeated key keeps the last value
        // read, because each branch simply overwrites its local.
        return CommentDto(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            created_at = created_at ?: throw Util.missingProperty("created_at", "created_at",
                    reader),
            body_html = body_html ?: throw Util.missingProperty("body_html", "body_html", reader),
            page = page ?: throw Util.missingProperty("page", "page", reader),
            user = user ?: throw Util.missingProperty("user", "user", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: CommentDto?) {
        // This adapter cannot write null itself, so callers who need a JSON null must wrap it with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names are written in the same order as the options list, each followed by its value from
        // the matching adapter.
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("created_at")
        longAdapter.toJson(writer, value.created_at)
        writer.name("body_html")
        stringAdapter.toJson(writer, value.body_html)
        writer.name("page")
        pageDtoAdapter.toJson(writer, value.page)
        writer.name("user")
        userDtoAdapter.toJson(writer, value.user)
        writer.endObject()
    }
}
