/*
 * Declares the Retrofit endpoints, resolved against the base URL in RetrofitConfig. Each is a
 * suspend call whose JSON reply is decoded into the declared response type.
 */
package ru.ralsavik.dns.app.data.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface NewsService {
    
    @GET("news")
    suspend fun getLatestNews(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): NewsResponse
    
    @GET("news/{id}")
    suspend fun getNewsDetail(
        @Path("id") newsId: String
    ): NewsDetailResponse
    
    /**
     * Retrofit URL-encodes the category as a path segment, and paging defaults match
     * getLatestNews.
     */
    @GET("news/category/{category}")
    suspend fun getNewsByCategory(
        @Path("category") category: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): NewsResponse
    
    @GET("search")
    suspend fun searchNews(
        @Query("query") query: String
    ): NewsResponse
}
