package ru.ralsavik.dns.app.data.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.ralsavik.dns.app.data.api.HyvorApi

object RetrofitClient {
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val client = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()

    /**
     * Адрес API комментариев. Запуски и тесты направляют его на свой сервер; новое значение
     * действует для клиентов, созданных после изменения (CommentsRepository берёт hyvorApi при создании).
     */
    @Volatile
    var baseUrl: String = "https://talk.hyvor.com/api/data/v1/"

    private val retrofit get() = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .client(client)
        .build()

    val hyvorApi: HyvorApi get() = retrofit.create(HyvorApi::class.java)
}
