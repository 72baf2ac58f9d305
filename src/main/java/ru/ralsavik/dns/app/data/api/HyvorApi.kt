/*
 * Retrofit service for the Hyvor comments endpoint; every query parameter has a default, so
 * latestComments() alone requests 30 comments, newest first.
 */
package ru.ralsavik.dns.app.data.api

import retrofit2.http.GET
import retrofit2.http.Query
import ru.ralsavik.dns.app.data.model.CommentDto

interface HyvorApi {
    /**
     * Latest comments across the site
     */
    @GET("comments")
    suspend fun latestComments(
        @Query("website_id") websiteId: Int = 9662,
        @Query("limit") limit: Int = 30,
        @Query("sort") sort: String = "created_at DESC",
        @Query("api_key") apiKey: String = "YOUR_HYVOR_API_KEY"
    ): List<CommentDto>
}
