/*
 * Sends proxy settings through an Intent as a Parcel: writeToParcel writes host, port, PAC text
 * and the flag, and CREATOR reads them back in the same order, which must stay aligned.
 */
package ru.ralsavik.dns.app.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Настройки прокси из PAC-файла запасного сервера. Передаётся в ProxyPacVpnService
 * через Intent, поэтому Parcelable.
 */
data class ProxyConfig(
    val proxyHost: String,
    val proxyPort: Int,
    val pacContent: String,
    val isAvailable: Boolean
) : Parcelable {

    /**
     * Текст PAC-скрипта, из которого ProxyPacVpnService берёт правила доменов.
     */
    val pacScript: String get() = pacContent

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(proxyHost)
        parcel.writeInt(proxyPort)
        parcel.writeString(pacContent)
        // The flag travels as an int, 1 or 0; createFromParcel treats any nonzero value as true.
        parcel.writeInt(if (isAvailable) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProxyConfig> {
        /**
         * A null string read from the parcel becomes empty rather than null.
         */
        override fun createFromParcel(parcel: Parcel): ProxyConfig = ProxyConfig(
            proxyHost = parcel.readString().orEmpty(),
            proxyPort = parcel.readInt(),
            pacContent = parcel.readString().orEmpty(),
            isAvailable = parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<ProxyConfig?> = arrayOfNulls(size)
    }
}
