/*
 * Loads and shows an image through Coil with disk, memory and network caching on, swapping in
 * caller-supplied composables while a load is pending or after it fails. EnhancedAsyncImage turns
 * empty models into null, takes the caller's ImageLoader or builds one with getTrustedImageLoader,
 * remembers an ImageRequest with logging listeners, and passes it to SubcomposeAsyncImage, whose
 * content slot chooses what to draw from the painter state. CachedAsyncImage forwards to it, using
 * one fallback for both the loading and the error slot and defaulting to Fit instead of Crop.
 */
package ru.ralsavik.dns.app.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.decode.DataSource
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 * Улучшенный компонент для загрузки изображений с поддержкой:
 * 1. Кэширования на диск и в памяти
 * 2. Наглядного отображения состояния загрузки
 */
@Composable
fun EnhancedAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    imageLoader: ImageLoader? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Crop,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    placeholder: (@Composable () -> Unit)? = {},
    error: (@Composable () -> Unit)? = {}
) {
    // The context is read here because the request builder and the loader factory both need it,
    // and LocalContext can only be read during composition.
    val context = LocalContext.current
    
    // Пустая модель заменяется на null, чтобы показать заполнитель
    val finalModel = remember(model) {
        // Null and blank strings both become null, so a model of "  " sends no data to Coil; any
        // other model, including non-string ones, passes through unchanged.
        when {
            model == null -> {
                Timber.d("🖼️ Пустой URL изображения, показываем заполнитель")
                null
            }
            model is String && model.isBlank() -> {
                Timber.d("🖼️ Пустой URL изображения, показываем заполнитель")
                null
            }
            else -> {
                // take(100) caps the logged text so a long URL or data URI does not flood the log.
                Timber.d("🖼️ Загрузка изображения: ${model.toString().take(100)}")
                model
            }
        }
    }
    
    // Создаем кастомный ImageLoader, если он не предоставлен
    val finalImageLoader = imageLoader ?: getTrustedImageLoader(context)
    
    // Запоминаем ImageRequest для текущей модели
    val imageRequest = remember(finalModel) {
        // The request is keyed only on finalModel, so a new model rebuilds it. Because the memory
        // cache key is the model's toString, two different models with equal string forms share
        // one memory cache entry.
        ImageRequest.Builder(context)
            .data(finalModel)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .allowHardware(true)  
            .memoryCacheKey(finalModel?.toString())
            .listener(
                onStart = { _ ->
                    // Начало загрузки
                },
                onSuccess = { request, result ->
                    val imageType = when (result.dataSource) {
                        // Any other source, such as DataSource.MEMORY, falls to the else branch
                        // and is logged under its raw enum name.
                        DataSource.MEMORY_CACHE -> "из памяти"
                        DataSource.DISK -> "из дискового кэша"
                        DataSource.NETWORK -> "из сети"
                        else -> "из ${result.dataSource}"
                    }

                    val url = request.data.toString().take(50)
                    val dataSource = result.dataSource.toString()
                    Timber.i("🖼️ Изображение успешно загружено: $url..., размер: $dataSource..., источник: $imageType")
                },
                onCancel = { _ ->
                    // Отмена загрузки
                },
                onError = { request, result ->
                    val url = request.data.toString().take(50)
                    val errorMessage = result.throwable.message

                    Timber.e(result.throwable, "🔴 Ошибка загрузки изображения: $url..., ошибка: $errorMessage")
                }
            )
            .build()
    }
    
    // The subcompose variant is what lets the content lambda read painter.state and pick a
    // composable for each state.
    SubcomposeAsyncImage(
        model = imageRequest,
        contentDescription = contentDescription,
        imageLoader = finalImageLoader,
        modifier = modifier,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter
    ) {
        val state = painter.state
        
        // Loading shows the placeholder and Error shows the error slot. Success and any other
        // state, such as Empty before the request starts, draw the image itself. A null
        // placeholder or error lambda leaves that slot blank.
        when (state) {
            is AsyncImagePainter.State.Loading -> {
                Timber.d("🖼️ Состояние загрузки: Загрузка...")
                placeholder?.invoke()
            }
            
            is AsyncImagePainter.State.Error -> {
                // A failure is logged here on each composition of the error state, and also once
                // by the request's onError listener.
                Timber.e(state.result.throwable, "🔴 Ошибка отображения изображения: ${state.result.throwable.message}")
                error?.invoke()
            }
            
            is AsyncImagePainter.State.Success -> {
                Timber.d("🖼️ Состояние загрузки: Успешно")
                SubcomposeAsyncImageContent()
            }
            
            else -> SubcomposeAsyncImageContent()
        }
    }
}

/**
 * Создает ImageLoader с собственным OkHttpClient
 * и кэшированием изображений
 */
private fun getTrustedImageLoader(
    context: Context
): ImageLoader {
    // If any step of the setup throws, the catch below returns ImageLoader(context), which uses
    // Coil's default configuration instead of this client.
    return try {
        // Системный менеджер доверия, проверяющий цепочку сертификатов
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trust store.
        trustManagerFactory.init(null as KeyStore?)
        // first throws NoSuchElementException if no X509TrustManager is returned, and the catch
        // turns that into the fallback loader.
        val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager

        // Создаем SSL-контекст, который использует этот менеджер
        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is offered during the handshake.
            init(null, arrayOf(trustManager), SecureRandom())
        }

        // Создаем OkHttpClient с нашим настроенным SSL
        val okHttpClient = OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .build()

        // Создаем ImageLoader с нашим клиентом
        ImageLoader.Builder(context)
            .okHttpClient(okHttpClient)
            .crossfade(true)
            .build()
    } catch (e: Exception) {
        Timber.e(e, "🔴 Ошибка при настройке доверенного SSL-контекста")
        // Если не удалось, используем стандартный загрузчик
        ImageLoader(context)
    }
}

/**
 * Обёртка над EnhancedAsyncImage с общим содержимым для загрузки и ошибки
 */
@Composable
fun CachedAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    imageLoader: ImageLoader? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    fallbackContent: (@Composable () -> Unit)? = {}
) {
    // fallbackContent fills both the placeholder and the error slot, so the same UI shows while
    // loading and after a failure, and passing null leaves both blank.
    EnhancedAsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        imageLoader = imageLoader,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
        placeholder = fallbackContent,
        error = fallbackContent
    )
}
