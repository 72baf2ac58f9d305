package ru.ralsavik.dns.app.data.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.PUT
import timber.log.Timber

/**
 * Сервис для проверки subscription-статуса через RuStore Billing API
 */
object RustoreSubscriptionService {
    
    /**
     * Retrofit needs a base URL ending in "/". The endpoint paths have no leading slash, so each
     * resolves under "public/": for example "v2/purchase/42" becomes ".../public/v2/purchase/42".
     * A leading slash on a path would drop the "public/" segment.
     */
    private const val BASE_URL = "https://public-api.rustore.ru/public/"
    private const val RUSTORE_APP_ID = "YOUR_RUSTORE_APP_ID"
    
    /**
     * One client is shared by every call in this object. Each phase (connect, read, write) gets 30
     * seconds on its own, so a single slow call can take longer than 30 seconds in total.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
            // Токен аутентификации не должен попадать в лог
            redactHeader("Public-Token")
        })
        .build()

    /**
     * Moshi decodes every response body into the declared return types. A body that does not match
     * them throws, and the catch blocks below turn that into false or null.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .build()

    /**
     * All three APIs share one base URL and one client, and each call sends the token in the
     * Public-Token header. Path values are percent-encoded by default, so a token containing "/"
     * stays a single path segment.
     */
    private val subscriptionApi = retrofit.create(RustoreSubscriptionApi::class.java)
    private val purchaseApi = retrofit.create(RustorePurchaseApi::class.java)
    private val subscriptionV3Api = retrofit.create(RustoreSubscriptionV3Api::class.java)
    
    /**
     * Проверяет статус подписки через RuStore API
     * @param jweToken JWE токен аутентификации RuStore
     * @param subscriptionToken Токен подписки с устройства
     * @return true если подписка активна, false если нет или произошла ошибка
     */
    suspend fun checkSubscriptionStatus(jweToken: String, subscriptionToken: String): Boolean {
        return try {
            val response = subscriptionApi.getSubscriptionStatus(jweToken, subscriptionToken)
            // Both conditions must hold. A missing body, or an isActive that is null, gives false
            // even when the code is "OK".
            val isActive = response.code == "OK" && response.body?.isActive == true
            
            Timber.d("Статус подписки для token=$subscriptionToken: активна=$isActive")
            isActive
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке статуса подписки: ${e.message}")
            false
        }
    }
    
    /**
     * Получает детали платежа по invoiceId
     * @param jweToken JWE токен аутентификации RuStore
     * @param invoiceId ID счета для получения деталей
     * @return PurchaseDetailsResponse с данными о платеже или null при ошибке
     */
    suspend fun getPurchaseDetails(jweToken: String, invoiceId: String): PurchaseDetailsResponse? {
        return try {
            val response = purchaseApi.getPurchaseDetails(jweToken, invoiceId)
            // The response is returned whatever its code, so a non-"OK" response still comes back
            // non-null. Callers must check code themselves; null means only that an exception was
            // thrown.
            if (response.code == "OK") {
                Timber.d("Получены детали платежа для invoiceId=$invoiceId, статус=${response.body?.invoiceStatus}")
            } else {
                Timber.e("Ошибка API при получении деталей платежа для invoiceId=$invoiceId: код=${response.code}, сообщение=${response.message}")
            }
            response
        } catch (e: Exception) {
            Timber.e(e, "Исключение при запросе деталей платежа для invoiceId=$invoiceId: ${e.message}")
            null
        }
    }
    
    /**
     * Ответ API подтверждения покупки (capture)
     */
    data class ConfirmationResponse(
        val code: String,
        val message: String?,
        val timestamp: String?
    )
    
    /**
     * Подтверждает списание покупки через capture API.
     * @param jweToken JWE токен аутентификации RuStore (Public-Token)
     * @param purchaseId ID покупки для подтверждения
     * @param sandbox true — использовать sandbox API (для тестовых платежей), false — обычный API
     * @return true если подтверждение прошло успешно, false при ошибке
     */
    suspend fun confirmPurchaseCapture(jweToken: String, purchaseId: String, sandbox: Boolean): Boolean {
        return try {
            // The sandbox flag changes only the path prefix. The token, RUSTORE_APP_ID and
            // purchaseId are sent the same way in both modes.
            val response = if (sandbox) {
                purchaseApi.confirmSandboxPurchase(jweToken, RUSTORE_APP_ID, purchaseId)
            } else {
                purchaseApi.confirmPurchase(jweToken, RUSTORE_APP_ID, purchaseId)
            }
            // Only the exact string "OK" counts as success. Any other code, or a null message, is
            // logged and gives false.
            val success = response.code == "OK"
            if (success) {
                Timber.i("Покупка $purchaseId успешно подтверждена (capture), sandbox=$sandbox")
            } else {
                Timber.e("Не удалось подтвердить покупку $purchaseId (capture), sandbox=$sandbox, code=${response.code}, message=${response.message}")
            }
            success
        } catch (e: Exception) {
            Timber.e(e, "Ошибка capture покупки $purchaseId, sandbox=$sandbox: ${e.message}")
            false
        }
    }
    
    /**
     * Данные деталей покупки V3 API с информацией об автопродлении
     */
    data class SubscriptionDetailsV3Response(
        /**
         * Время начала действия подписки (timestamp в миллисекундах)
         */
        val startTimeMillis: String,
        
        /**
         * Время окончания действия подписки (timestamp в миллисекундах)
         */
        val expiryTimeMillis: String,
        
        /**
         * Автоматически ли продлевается подписка. true — включено продление, false — отключено
         */
        val autoRenewing: Boolean,
        
        /**
         * Код валюты цены подписки
         */
        val priceCurrencyCode: String,
        
        /**
         * Цена подписки в микроединицах
         */
        val priceAmountMicros: String,
        
        /**
         * Код страны
         */
        val countryCode: String,
        
        /**
         * Состояние платежа
         */
        val paymentState: Int?,
        
        /**
         * Причина отмены подписки
         */
        val cancelReason: Int?,
        
        val orderId: String,
        
        /**
         * Состояние подтверждения подписки
         */
        val acknowledgementState: Int,
        
        /**
         * Вид покупки
         */
        val kind: String,
        
        /**
         * Тип покупки
         */
        val purchaseType: Int,
        
        /**
         * Информация о промо подписке
         */
        val introductoryPriceInfo: IntroductoryPriceInfo?
    )
    
    /**
     * Информация о промо цене подписки
     */
    data class IntroductoryPriceInfo(
        val introductoryPriceCurrencyCode: String?,
        val introductoryPriceAmountMicros: String?,
        val introductoryPricePeriod: String?,
        val introductoryPriceCycles: String?
    )
    
    /**
     * Получает детали подписки с информацией об автопродлении через V3 API
     * @param jweToken JWE токен аутентификации RuStore
     * @param packageName ID приложения
     * @param subscriptionId ID подписки
     * @param subscriptionToken Токен подписки с устройства
     * @param sandbox true — использовать sandbox API (по умолчанию false)
     * @return SubscriptionDetailsV3Response с данными об автопродлении или null при ошибке
     */
    suspend fun getSubscriptionDetailsV3(
        jweToken: String,
        packageName: String,
        subscriptionId: String,
        subscriptionToken: String,
        sandbox: Boolean = false
    ): SubscriptionDetailsV3Response? {
        /**
         * No status code is checked here, because the V3 response type has no code field. Any 2xx
         * body that decodes is returned as is, and every failure gives null.
         */
        return try {
            // sandbox defaults to false, so callers that omit it query the regular V3 endpoint.
            val response = if (sandbox) {
                subscriptionV3Api.getSubscriptionDetailsV3Sandbox(
                    jweToken,
                    packageName,
                    subscriptionId,
                    subscriptionToken
                )
            } else {
                subscriptionV3Api.getSubscriptionDetailsV3(
                    jweToken,
                    packageName,
                    subscriptionId,
                    subscriptionToken
                )
            }
            
            Timber.d("V3 subscription details: package=$packageName, id=$subscriptionId, token=$subscriptionToken, start=${response.startTimeMillis}, expiry=${response.expiryTimeMillis}")
            response
        } catch (e: Exception) {
            Timber.e(e, "Ошибка получения V3 details для subscriptionToken=$subscriptionToken: ${e.message}")
            null
        }
    }
    
    /**
     * Retrofit интерфейс для RuStore Subscription API v3
     */
    interface RustoreSubscriptionV3Api {
        /**
         * Получить детали подписки через V3 API с информацией об автопродлении
         * @param jweToken JWE токен аутентификации
         * @param packageName ID приложения
         * @param subscriptionId ID подписки
         * @param subscriptionToken Токен подписки
         */
        @GET("v3/subscription/{packageName}/{subscriptionId}/{subscriptionToken}")
        suspend fun getSubscriptionDetailsV3(
            @retrofit2.http.Header("Public-Token") jweToken: String,
            @retrofit2.http.Path("packageName") packageName: String,
            @retrofit2.http.Path("subscriptionId") subscriptionId: String,
            @retrofit2.http.Path("subscriptionToken") subscriptionToken: String
        ): SubscriptionDetailsV3Response
        
        /**
         * Получить детали подписки через V3 API sandbox
         * @param jweToken JWE токен аутентификации
         * @param packageName ID приложения
         * @param subscriptionId ID подписки
         * @param subscriptionToken Токен подписки
         */
        @GET("sandbox/v3/subscription/{packageName}/{subscriptionId}/{subscriptionToken}")
        suspend fun getSubscriptionDetailsV3Sandbox(
            @retrofit2.http.Header("Public-Token") jweToken: String,
            @retrofit2.http.Path("packageName") packageName: String,
            @retrofit2.http.Path("subscriptionId") subscriptionId: String,
            @retrofit2.http.Path("subscriptionToken") subscriptionToken: String
        ): SubscriptionDetailsV3Response
    }
    
    /**
     * Retrofit интерфейс для RuStore Purchase API
     */
    interface RustorePurchaseApi {
        /**
         * Получить данные о платеже по invoiceId
         * @param jweToken JWE токен аутентификации
         * @param invoiceId ID счета для получения данных
         */
        @GET("v2/purchase/{invoiceId}")
        suspend fun getPurchaseDetails(
            @retrofit2.http.Header("Public-Token") jweToken: String,
            @retrofit2.http.Path("invoiceId") invoiceId: String
        ): PurchaseDetailsResponse
        
        /**
         * Подтвердить списание покупки
         * @param jweToken JWE токен аутентификации
         * @param appId ID приложения
         * @param purchaseId ID покупки для подтверждения
         */
        @PUT("applications/{appId}/purchases/{purchaseId}:confirm")
        suspend fun confirmPurchase(
            @retrofit2.http.Header("Public-Token") jweToken: String,
            @retrofit2.http.Path("appId") appId: String,
            @retrofit2.http.Path("purchaseId") purchaseId: String
        ): ConfirmationResponse
        
        /**
         * Подтвердить тестовую (sandbox) покупку
         * @param jweToken JWE токен аутентификации
         * @param appId ID приложения
         * @param purchaseId ID покупки для подтверждения
         */
        @PUT("sandbox/applications/{appId}/purchases/{purchaseId}:confirm")
        suspend fun confirmSandboxPurchase(
            @retrofit2.http.Header("Public-Token") jweToken: String,
            @retrofit2.http.Path("appId") appId: String,
            @retrofit2.http.Path("purchaseId") purchaseId: String
        ): ConfirmationResponse
    }
}
