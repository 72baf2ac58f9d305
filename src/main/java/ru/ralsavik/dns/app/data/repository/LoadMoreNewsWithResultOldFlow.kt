/*
 * Filter predicate that drops in-progress Resource.Loading values and passes all other states.
 */
package ru.ralsavik.dns.app.data.repository

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource

fun loadMoreNewsWithResultOldFlowNotLoading(it: Resource<List<NewsItem>>): Boolean {
            return it !is Resource.Loading
        }
