/*
 * Wraps the RuStore payments client to decide whether the user has premium access, and publishes
 * the results through read-only StateFlows. Construction first restores the cached subscription
 * and compensation dates from SharedPreferences, then asks the client whether payments are
 * available. If they are, it loads products and purchases. The purchase results either persist the
 * subscription token and expiry or clear them, and they may grant a one-time 30-day compensation
 * premium. _isPremiumActive is written from many of these asynchronous callbacks, so its latest
 * value belongs to whichever callback ran last. hasPremiumSubscription also counts
 * compensationExpiry, which that flow does not always reflect.
 */
package ru.ralsavik.dns.app.data.billing

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.network.RuStoreAuthService
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import timber.log.Timber

@Singleton
class RuStoreBillingManager @Inject constructor(
    private val context: Context
) {
    private val payClient: RuStorePayClient = RuStorePayClient.instance

    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products

    private val _purchases = MutableStateFlow<List<Purchase>>(emptyList())
    val purchases: StateFlow<List<Purchase>> = _purchases

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized

    private val _billingAvailable = MutableStateFlow(false)
    val billingAvailable: StateFlow<Boolean> = _billingAvailable

    private val _jweToken = MutableStateFlow<String?>(null)
    val jweToken: StateFlow<String?> = _jweToken

    private val _isPremiumActive = MutableStateFlow(false)
    /**
     * Set by the prefs restore, purchase loading, purchaseProduct, save and clear, and the first
     * compensation grant. Once compensation has already been granted, loadPurchases leaves this
     * false while hasPremiumSubscription can still return true.
     */
    val isPremiumActive: StateFlow<Boolean> = _isPremiumActive.asStateFlow()

    /**
     * Holds the keys subscription_token, subscription_expiry and compensation_premium_until, which
     * are read back in loadSubscriptionFromPrefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE)

    private var lastPurchaseToken: String? = null
    /**
     * Zero means no known expiry and is treated as unlimited. A successful purchase stores 0 until
     * loadPurchases replaces it with the real expiration date.
     */
    private var lastPurchaseExpiry: Long = 0L

    /**
     * 5 × 60 × 1000 = 300000 ms, the minimum gap between purchase reloads in refreshPremiumStatus.
     */
    private val subscriptionCacheTTL = 5 * 60 * 1000L // 5 минут
    /**
     * Starting at 0 means the first refreshPremiumStatus call always passes the TTL check, since
     * the current time minus 0 is far above 300000.
     */
    private var lastApiCheckTime = 0L

    companion object {
        private const val TAG = "RuStoreBillingManager"
        const val PREMIUM_PRODUCT_ID = "monthly-dns-20-25"

        private val PRODUCT_IDS = listOf(
            PREMIUM_PRODUCT_ID
        )
    }

    private fun isInstalledFromRuStore(): Boolean = try {
        // Only an installer package exactly equal to "ru.vk.store" counts; a null installer or any
        // exception yields false.
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        installer == "ru.vk.store"
    } catch (e: Exception) { false }

    fun isRuStoreInstalled(): Boolean = try {
        // getPackageInfo throws when the package is absent, so reaching true means the package is
        // installed.
        context.packageManager.getPackageInfo("ru.vk.store", 0); true
    } catch (e: Exception) { false }

    /**
     * Zero means compensation was never granted; a positive value is an epoch-millisecond
     * deadline.
     */
    private var compensationExpiry: Long = 0L         // “premium until” из prefs

    // Флаги для защиты от множественных запусков (thread-safety)
    private val isAuthenticating = AtomicBoolean(false)
    /**
     * getAndSet(true) returns the previous value, so only the caller that flips false to true
     * proceeds; the others take the early-return path.
     */
    private val isRefreshingPremium = AtomicBoolean(false)


    init {
        // The cached status is restored first, so isPremiumActive has a value before the
        // asynchronous availability check and purchase load overwrite it.
        loadSubscriptionFromPrefs()
        initialize()
    }

    fun initialize() {
        if (_isInitialized.value) return
        // The flag is set before the availability result arrives, so a second call returns
        // immediately whatever that result turns out to be.
        _isInitialized.value = true
        Timber.d("$TAG: initialize() – RuStorePayClient.instance получен")
        payClient.purchaseInteractor.purchaseAvailability
            .addOnSuccessListener { result ->
                when (result) {
                    is PurchaseAvailabilityResult.Available -> {
                        _billingAvailable.value = true
                        Timber.d("$TAG: Платежи доступны")
                        // loadProducts runs after _billingAvailable is set to true, so its guard
                        // passes. Both calls only register SDK listeners, so the coroutine
                        // finishes without waiting for their results.
                        CoroutineScope(Dispatchers.IO).launch {
                            loadProducts()
                            loadPurchases()
                        }
                    }
                    is PurchaseAvailabilityResult.Unavailable -> {
                        _billingAvailable.value = false
                        Timber.w("$TAG: Платежи недоступны: ${result.cause.message}")
                    }
                }
            }
            .addOnFailureListener { e ->
                _billingAvailable.value = false
                Timber.e(e, "$TAG: Ошибка проверки доступности платежей: ${e.message}")
            }
    }

    fun loadProducts() {
        // Returns silently, leaving products empty, until availability has been confirmed.
        if (!_billingAvailable.value) return
        val productIds = PRODUCT_IDS.map { ProductId(it) }
        payClient.productInteractor.getProducts(productIds = productIds)
            .addOnSuccessListener { result ->
                _products.value = result
                Timber.d("$TAG: Загружено продуктов: ${result.size}")
            }
            .addOnFailureListener { exception ->
                _error.value = exception.message
                Timber.e(exception, "$TAG: Ошибка загрузки продуктов: ${exception.message}")
            }
    }

    fun loadPurchases() {
        // Unlike loadProducts, this does not check _billingAvailable. A failure leaves the
        // purchases list and premium status unchanged.
        payClient.purchaseInteractor.getPurchases()
            .addOnSuccessListener { purchaseList ->
                _purchases.value = purchaseList

                // Отбираем активную или приостановленную подписку
                val activeSubscription = purchaseList
                    .filterIsInstance<SubscriptionPurchase>()
                    .firstOrNull {
                        // A paused subscription is treated the same as an active one for granting
                        // premium.
                        it.status == SubscriptionPurchaseStatus.ACTIVE ||
                                it.status == SubscriptionPurchaseStatus.PAUSED
                    }

                val isActive = activeSubscription != null
                _isPremiumActive.value = isActive

                if (isActive) {
                    // isActive guarantees that activeSubscription is non-null here. The expiration
                    // Date is stored as epoch milliseconds.
                    lastPurchaseToken = activeSubscription!!.purchaseId.value
                    val expiryMillis = activeSubscription.expirationDate.time
                    saveSubscriptionToPrefs(lastPurchaseToken!!, expiryMillis)
                    Timber.i(
                        "$TAG: обнаружена активная подписка productId=${activeSubscription.productId.value}, status=${activeSubscription.status}"
                    )
                } else {
                    // Clearing sets isPremiumActive to false before the grant runs, so a
                    // first-time compensation grant can turn it back to true within the same
                    // callback.
                    clearSubscriptionPrefs()
                    Timber.i("$TAG: активных подписок не найдено")
                    // ▼ если установлено из RuStore → выдаём компенс-премиум
                    grantCompensationIfNeeded()
                }
            }
            .addOnFailureListener { exception ->
                Timber.e(exception, "$TAG: Ошибка загрузки покупок: ${exception.message}")
            }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Checks only that the active network advertises internet capability, not that it has been
        // validated.
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun purchaseProduct(
        productId: String,
        orderId: String? = null,
        developerPayload: String? = null,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        // Fails before any SDK call, so no purchase or purchase reload happens while offline.
        if (!isNetworkAvailable()) {
            onFailure(Exception("Нет подключения к Интернету"))
            return
        }

        // Перед каждой покупкой — свежая загрузка покупок!
        payClient.purchaseInteractor.getPurchases()
            .addOnSuccessListener { purchaseList ->
                _purchases.value = purchaseList

                // Ищем активную или приостановленную подписку
                val activeSubscription = purchaseList
                    .filterIsInstance<SubscriptionPurchase>()
                    .firstOrNull {
                        it.status == SubscriptionPurchaseStatus.ACTIVE ||
                                it.status == SubscriptionPurchaseStatus.PAUSED
                    }

                // Only the premium product ID short-circuits; any other product ID always proceeds
                // to payment, even with an active subscription.
                if (productId == PREMIUM_PRODUCT_ID && activeSubscription != null) {
                    // Активная подписка! Покупку не запускаем.
                    lastPurchaseToken = activeSubscription.purchaseId.value
                    val expiryMillis = activeSubscription.expirationDate.time
                    saveSubscriptionToPrefs(lastPurchaseToken!!, expiryMillis)
                    Timber.i("$TAG: обнаружена активная подписка в RuStore, повторная покупка не требуется")
                    _isPremiumActive.value = true
                    onSuccess()
                    return@addOnSuccessListener
                }

                // Нет активных подписок — запускаем процедуру покупки
                val productIdObj = ProductId(productId)
                // Always one unit. Null orderId and developerPayload stay null rather than being
                // wrapped.
                val quantityObj = Quantity(1)
                val orderIdObj = orderId?.let { OrderId(it) }
                val developerPayloadObj = developerPayload?.let { DeveloperPayload(it) }

                val params = ProductPurchaseParams(
                    productId = productIdObj,
                    quantity = quantityObj,
                    orderId = orderIdObj,
                    developerPayload = developerPayloadObj
                )

                payClient.purchaseInteractor.purchase(params, PreferredPurchaseType.ONE_STEP)
                    .addOnSuccessListener { paymentResult ->
                        lastPurchaseToken = paymentResult.purchaseId.value
                        // saveSubscriptionToPrefs marks premium active for any purchased product,
                        // with expiry 0 meaning unlimited. The reload that follows then overwrites
                        // or clears this according to the subscriptions it actually finds.
                        saveSubscriptionToPrefs(lastPurchaseToken!!, 0L)
                        // Автоматически обновим покупки после успешной покупки
                        CoroutineScope(Dispatchers.IO).launch {
                            loadPurchases() // Обновляем список покупок
                        }
                        // onSuccess runs without waiting for the launched reload, so
                        // isPremiumActive may still change afterwards.
                        onSuccess()
                    }
                    .addOnFailureListener { exception ->
                        Timber.e(exception, "$TAG: Ошибка оплаты: ${exception.message}")
                        onFailure(Exception(exception.message ?: "Ошибка оплаты"))
                    }
            }
            .addOnFailureListener { cause ->
                Timber.e(cause, "$TAG: Не удалось получить список покупок перед оплатой: ${cause.message}")
                // Если productId — подписка и по локальному кэшу подписка активна,
                // считаем покупку успешной.
                if (productId == PREMIUM_PRODUCT_ID && hasPremiumSubscription()) {
                    Timber.i("$TAG: подписка считается активной по локальному кэшу, оплату не запускаем")
                    onSuccess()
                } else {
                    onFailure(Exception(cause.message ?: "Ошибка проверки подписки перед оплатой"))
                }
            }
    }

    /**
     * For example, with isPremiumActive true and lastPurchaseExpiry 0, paidActive is true. With
     * compensationExpiry one hour ahead, compensationActive is true even if isPremiumActive is
     * false.
     */
    fun hasPremiumSubscription(): Boolean {
        val now = System.currentTimeMillis()

        // Активная платная подписка RuStore
        val paidActive =
            _isPremiumActive.value &&
                    (lastPurchaseExpiry == 0L || now < lastPurchaseExpiry)

        // Активный компенсационный премиум
        val compensationActive =
            compensationExpiry > 0L && now < compensationExpiry

        return paidActive || compensationActive
    }

    /**
     * Despite being suspend, this never waits for the reload. It returns the status as it stands
     * when called, and concurrent callers get that same cached value.
     */
    suspend fun refreshPremiumStatus(forceApiCheck: Boolean = false): Boolean {
        // Защита от множественных одновременных проверок
        if (isRefreshingPremium.getAndSet(true)) {
            // Проверка уже выполняется, возвращаем последний известный статус
            return _isPremiumActive.value
        }

        try {
            val currentTime = System.currentTimeMillis()

            // Если принудительная проверка или кэш устарел — обновляем покупки
            if (forceApiCheck || currentTime - lastApiCheckTime >= subscriptionCacheTTL) {
                // Launched without being awaited, so lastApiCheckTime advances even if the reload
                // later fails. The next reload therefore waits another 300000 ms unless
                // forceApiCheck is passed.
                CoroutineScope(Dispatchers.IO).launch {
                    loadPurchases() // Обновляем список покупок
                }
                lastApiCheckTime = currentTime
            }

            // Возвращаем текущий статус (loadPurchases обновит его асинхронно)
            return _isPremiumActive.value
        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка проверки подписки через API: ${e.message}")
            return _isPremiumActive.value
        } finally {
            isRefreshingPremium.set(false)
        }
    }

    fun checkSubscriptionOnStartup() {
        // Uses the default forceApiCheck of false, but on the first call lastApiCheckTime is 0, so
        // a reload still starts.
        CoroutineScope(Dispatchers.IO).launch {
            refreshPremiumStatus()
        }
    }

    fun onNewIntent(intent: Intent) {
    }

    private fun loadSubscriptionFromPrefs() {
        lastPurchaseToken = prefs.getString("subscription_token", null)
        lastPurchaseExpiry = prefs.getLong("subscription_expiry", 0L)
        compensationExpiry = prefs.getLong("compensation_premium_until", 0L)

        // Only the paid subscription is considered here. A stored token with expiry 0 counts as
        // active, while compensationExpiry is loaded but not reflected in the flow.
        _isPremiumActive.value =
            lastPurchaseToken != null &&
                    (lastPurchaseExpiry == 0L || System.currentTimeMillis() < lastPurchaseExpiry)
    }

    private fun saveSubscriptionToPrefs(token: String, expiry: Long) {
        lastPurchaseToken = token
        lastPurchaseExpiry = expiry
        prefs.edit()
            .putString("subscription_token", token)
            .putLong("subscription_expiry", expiry)
            .apply()
        // Always sets premium to true, whatever expiry is passed, including 0 after a fresh
        // purchase.
        _isPremiumActive.value = true
    }

    private fun clearSubscriptionPrefs() {
        lastPurchaseToken = null
        lastPurchaseExpiry = 0L
        prefs.edit()
            .remove("subscription_token")
            .remove("subscription_expiry")
            .apply()
        // Only the paid subscription keys are removed; compensation_premium_until is kept, so the
        // grant check below still sees a previous grant.
        _isPremiumActive.value = false
    }

    /**
     * Если приложение установлено из RuStore и активной «платной» подписки нет —
     * однократно выдаём компенсационный премиум на 30 дней.
     */
    private fun grantCompensationIfNeeded() {
        // не из RuStore – выходим
        if (!isInstalledFromRuStore()) return

        // если уже выдавали – просто читаем и выходим
        val now = System.currentTimeMillis()
        // Any positive stored value means a grant already happened, so the grant is made at most
        // once for as long as the prefs survive. This path never changes isPremiumActive.
        val savedExpiry = prefs.getLong("compensation_premium_until", 0L)
        if (savedExpiry > 0) {
            compensationExpiry = savedExpiry
            if (now < savedExpiry) {
                Timber.i("$TAG: компенсационный премиум уже активен до $savedExpiry")
            } else {
                Timber.i("$TAG: компенсационный премиум ранее выдавался, но уже истёк")
            }
            return
        }

        // первый раз видим установку из RuStore → выдаём
        val expiry = now + 30L * 24 * 60 * 60 * 1000  // 30 дней
        compensationExpiry = expiry
        prefs.edit().putLong("compensation_premium_until", expiry).apply()

        _isPremiumActive.value = true
        Timber.i("$TAG: выдан компенсационный премиум до $expiry для установки из RuStore")
    }

    fun checkUserAuthorization(
        onAuthorized: () -> Unit,
        onNotAuthorized: () -> Unit
    ) {
        // Предотвращаем множественные одновременные запросы авторизации
        if (isAuthenticating.getAndSet(true)) return

        // Выносим запрос авторизации в фоновый поток
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jweToken = RuStoreAuthService.getJweToken()
                // Both null and empty tokens are treated as not authorized; the jweToken flow is
                // updated only with non-empty values.
                if (!jweToken.isNullOrEmpty()) {
                    _jweToken.value = jweToken
                    // Переключаемся на главный поток для UI
                    withContext(Dispatchers.Main) {
                        onAuthorized()
                    }
                } else {
                    // Переключаемся на главный поток для UI
                    withContext(Dispatchers.Main) {
                        onNotAuthorized()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "$TAG: Ошибка авторизации RuStore: ${e.message}")
                // Переключаемся на главный поток для UI
                withContext(Dispatchers.Main) {
                    onNotAuthorized()
                }
            } finally {
                // The flag resets only after the chosen callback has returned, so a callback that
                // starts a new check is itself ignored.
                isAuthenticating.set(false)
            }
        }
    }

}
