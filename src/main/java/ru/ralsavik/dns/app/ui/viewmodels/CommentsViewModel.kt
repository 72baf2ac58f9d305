/*
 * Fetches the latest comments from the repository into LiveData on creation and on each later
 * call, setting a loading flag around the request.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.data.model.CommentDto
import ru.ralsavik.dns.app.data.repository.CommentsRepository

@HiltViewModel
class CommentsViewModel @Inject constructor(
    private val repository: CommentsRepository
) : ViewModel() {

    /**
     * Holds no value until the first successful fetch.
     */
    private val _comments = MutableLiveData<List<CommentDto>>()
    val comments: LiveData<List<CommentDto>> = _comments

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    init {
        // Starts the first fetch when the ViewModel is built.
        loadComments()
    }

    fun loadComments() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _comments.value = repository.getLatestComments()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are ignored; the previous comments stay visible
            } finally {
                // Runs after success, failure or cancellation, so the flag is cleared each time.
                _isLoading.value = false
            }
        }
    }
}
