/*
 * Returns the first ten items when the query is empty, else the items whose title or artist
 * contains it, ignoring case.
 */
package com.example.oryx.viewmodel

import com.example.oryx.model.Audio

class HomeAudioList {
    suspend operator fun invoke(list: List<Audio>, query: String): List<Audio> {
        return if (query.isEmpty()) list.take(10) else list.filter { it.title.contains(query, true) || it.artist.contains(query, true) }
    }
}
