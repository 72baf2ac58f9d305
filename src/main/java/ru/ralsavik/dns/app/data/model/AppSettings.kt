/*
 * Holds user preferences with defaults. Theme, text size and font are kept as the enums' string
 * value, so reading them back means matching an enum entry by value rather than by constant name.
 */
package ru.ralsavik.dns.app.data.model

data class AppSettings(
    val theme: String = Theme.SYSTEM.value,
    val textSize: String = TextSize.NORMAL.value,
    val fontType: String = FontType.DEFAULT.value,
    val notificationsEnabled: Boolean = true,
    val dnsOverVpnEnabled: Boolean = false,
    val dnsServer: String = DEFAULT_DNS_SERVER
) {
    companion object {
        const val DEFAULT_DNS_SERVER = "203.0.113.16"
    }
    enum class Theme(val value: String) {
        LIGHT("light"),
        DARK("dark"),
        SYSTEM("system")
    }
    
    enum class TextSize(val value: String, val scale: Float) {
        SMALL("small", 0.8f),
        NORMAL("normal", 1.0f),
        LARGE("large", 1.2f),
        EXTRA_LARGE("extra_large", 1.5f)
    }
    
    /**
     * fontFamily gives the platform family name, which differs from value for CONDENSED and THIN.
     */
    enum class FontType(val value: String, val fontFamily: String) {
        DEFAULT("default", "sans-serif"),
        SERIF("serif", "serif"),
        MONOSPACE("monospace", "monospace"),
        CONDENSED("condensed", "sans-serif-condensed"),
        THIN("thin", "sans-serif-thin")
    }
}
