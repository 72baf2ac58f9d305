/*
 * Keeps a signed-in user's favorite news items in Firestore under users/{uid}/favorites, one
 * document per item. The add, remove and check methods all derive the document ID from the news
 * link the same way, so they address the same document for a given link. Each method first reads
 * the current user and returns a failure result when nobody is signed in. Firestore errors are
 * logged and returned as Result failures instead of being thrown.
 */
package ru.ralsavik.dns.app.firebase

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import ru.ralsavik.dns.app.data.model.NewsItem
import timber.log.Timber
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Репозиторий для работы с данными в Firebase Firestore.
 * Используется для хранения данных пользователя (избранные новости) в облаке.
 */
@Singleton
class FirebaseDataRepository @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth
) {

    /**
     * Возвращает ID текущего пользователя или null, если он не авторизован
     */
    private fun getCurrentUserId(): String? {
        // Null when no user is signed in; every public method turns that null into a failure
        // result before any Firestore call.
        return auth.currentUser?.uid
    }

    /**
     * Добавляет новость в избранное пользователя
     *
     * @param newsItem Новость для добавления в избранное
     * @return Результат операции (успех или ошибка)
     */
    suspend fun addToFavorites(newsItem: NewsItem): Result<Unit> {
        val userId = getCurrentUserId() ?: return Result.failure(Exception("Пользователь не авторизован"))

        return try {
            // ID документа — хэш ссылки на новость
            val newsDoc = newsItem.link.hashCode().toString()

            // pubDate is stored as epoch milliseconds (or null) so getFavorites can rebuild it
            // with getLong; the timestamp is the save time, and adding the item again overwrites
            // it, moving the item to the top of getFavorites' newest-first order.
            val data = hashMapOf(
                "link" to newsItem.link,
                "title" to newsItem.title,
                "description" to newsItem.description,
                "pubDate" to newsItem.pubDate?.time,
                "imageUrl" to newsItem.imageUrl,
                "author" to newsItem.author,
                "category" to newsItem.category,
                "source" to newsItem.source,
                FIELD_TIMESTAMP to System.currentTimeMillis()
            )

            // With merge, fields already on an existing document that are absent from data are
            // kept rather than removed.
            firestore.collection(COLLECTION_USERS)
                .document(userId)
                .collection(COLLECTION_FAVORITES)
                .document(newsDoc)
                .set(data, SetOptions.merge())
                .await()

            Result.success(Unit)
        } catch (e: Exception) {
            // await rethrows a failed Firestore task as an exception, which ends up here.
            Timber.e(e, "Ошибка при добавлении новости в избранное")
            Result.failure(e)
        }
    }

    /**
     * Удаляет новость из избранного пользователя
     *
     * @param link Ссылка на новость
     * @return Результат операции (успех или ошибка)
     */
    suspend fun removeFromFavorites(link: String): Result<Unit> {
        val userId = getCurrentUserId() ?: return Result.failure(Exception("Пользователь не авторизован"))

        return try {
            // Must hash exactly as addToFavorites does, otherwise the delete targets a different
            // document than the one that was written.
            val newsDoc = link.hashCode().toString()

            firestore.collection(COLLECTION_USERS)
                .document(userId)
                .collection(COLLECTION_FAVORITES)
                .document(newsDoc)
                .delete()
                .await()

            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при удалении новости из избранного")
            Result.failure(e)
        }
    }

    /**
     * Получает избранные новости пользователя
     *
     * @return [Flow] с результатом, содержащим список избранных новостей
     */
    fun getFavorites(): Flow<Result<List<NewsItem>>> = flow {
        // The flow is cold, so the user is looked up when the flow is collected, not when
        // getFavorites is called.
        val userId = getCurrentUserId()

        if (userId == null) {
            emit(Result.failure(Exception("Пользователь не авторизован")))
            // Every path emits exactly one value, after which the flow completes.
            return@flow
        }

        try {
            // A one-time read rather than a listener, so later changes are seen only by collecting
            // a new flow; documents without a timestamp field are left out by the orderBy.
            val querySnapshot = firestore.collection(COLLECTION_USERS)
                .document(userId)
                .collection(COLLECTION_FAVORITES)
                .orderBy(FIELD_TIMESTAMP, Query.Direction.DESCENDING)
                .get()
                .await()

            // Each document is converted inside its own try, so a bad document is logged and
            // dropped instead of failing the whole list; missing string fields become empty
            // strings.
            val favorites = querySnapshot.documents.mapNotNull { document ->
                try {
                    NewsItem(
                        link = document.getString("link") ?: "",
                        title = document.getString("title") ?: "",
                        description = document.getString("description") ?: "",
                        pubDate = document.getLong("pubDate")?.let { Date(it) },
                        imageUrl = document.getString("imageUrl") ?: "",
                        author = document.getString("author") ?: "",
                        category = document.getString("category") ?: "",
                        source = document.getString("source") ?: "",
                        isFavorite = true
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при преобразовании документа Firebase в новость: ${document.id}")
                    null
                }
            }

            emit(Result.success(favorites))
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при получении списка избранных новостей")
            // Covers failures of the query itself, as opposed to the per-document conversion
            // errors handled above.
            emit(Result.failure(e))
        }
    }

    /**
     * Проверяет, находится ли новость в избранном пользователя
     *
     * @param link Ссылка на новость
     * @return Результат операции (true - если в избранном, false - если нет)
     */
    suspend fun isFavorite(link: String): Result<Boolean> {
        val userId = getCurrentUserId() ?: return Result.failure(Exception("Пользователь не авторизован"))

        return try {
            val newsDoc = link.hashCode().toString()

            val documentSnapshot = firestore.collection(COLLECTION_USERS)
                .document(userId)
                .collection(COLLECTION_FAVORITES)
                .document(newsDoc)
                .get()
                .await()

            // Only the document's existence is checked; its fields are not read.
            Result.success(documentSnapshot.exists())
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке наличия новости в избранном")
            Result.failure(e)
        }
    }

    /**
     * Collection and field names shared by all methods, so the path and the sort field stay
     * consistent between writes and reads.
     */
    companion object {
        private const val COLLECTION_USERS = "users"
        private const val COLLECTION_FAVORITES = "favorites"
        private const val FIELD_TIMESTAMP = "timestamp"
    }
}
