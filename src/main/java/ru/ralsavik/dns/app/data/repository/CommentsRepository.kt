/*
 * Fetches the latest comments through the HyvorApi instance taken from RetrofitClient.
 */
package ru.ralsavik.dns.app.data.repository

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.ralsavik.dns.app.data.api.HyvorApi
import ru.ralsavik.dns.app.data.model.CommentDto
import ru.ralsavik.dns.app.data.network.RetrofitClient

class CommentsRepository @Inject constructor() {

    private val api: HyvorApi = RetrofitClient.hyvorApi

    /**
     * Runs the request on the IO dispatcher, so callers on the main thread are not blocked.
     */
    suspend fun getLatestComments(): List<CommentDto> = withContext(Dispatchers.IO) {
        api.latestComments()
    }
}
