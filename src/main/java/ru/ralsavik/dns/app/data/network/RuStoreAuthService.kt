package ru.ralsavik.dns.app.data.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.ralsavik.dns.app.BuildConfig
import ru.ralsavik.dns.app.di.ApiModule
import timber.log.Timber

/**
 * Авторизация в RuStore API: обменивает подписанный ключом из консоли RuStore запрос на
 * JWE-токен (Public-Token).
 */
object RuStoreAuthService {

    /**
     * AuthApi posts to "auth", so the base URL is RUSTORE_AUTH_URL without its last segment.
     */
    private val authApi: AuthApi by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.RUSTORE_AUTH_URL.substringBeforeLast("auth"))
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(AuthApi::class.java)
    }

    /**
     * Получает JWE-токен RuStore
     * @return токен или null, если ключ не подходит, сервер отказал или недоступен
     */
    suspend fun getJweToken(): String? {
        return try {
            val timestamp = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            val request = AuthRequest(
                keyId = ApiModule.RUSTORE_API_KEY_ID,
                timestamp = timestamp,
                signature = sign(ApiModule.RUSTORE_API_KEY_ID + timestamp)
            )
            val response = authApi.authenticate(request)
            if (response.code == "OK") {
                response.body.jwe
            } else {
                Timber.e("RuStore auth отклонена: код=${response.code}, сообщение=${response.message}")
                null
            }
        } catch (e: Exception) {
            Timber.e(e, "Не удалось получить JWE-токен RuStore: ${e.message}")
            null
        }
    }

    /**
     * Подпись SHA512withRSA закрытым ключом из консоли RuStore (PKCS#8 в Base64).
     * A key that is not valid Base64 PKCS#8 throws here, before any request is sent.
     */
    private fun sign(data: String): String {
        val keySpec = PKCS8EncodedKeySpec(Base64.getDecoder().decode(ApiModule.RUSTORE_PRIVATE_KEY))
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec)
        val signature = Signature.getInstance("SHA512withRSA")
        signature.initSign(privateKey)
        signature.update(data.toByteArray())
        return Base64.getEncoder().encodeToString(signature.sign())
    }
}
