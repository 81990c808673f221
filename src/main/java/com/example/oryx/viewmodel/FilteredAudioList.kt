/*
 * Ranks audio items against a search query, ignoring case. It adds weighted points for matches of
 * the whole query and of each whitespace-separated term in the title, artist and album. It then
 * drops items scoring zero and sorts the rest highest first, keeping the input order on ties.
 */
package com.example.oryx.viewmodel

import com.example.oryx.model.Audio

/**
 * Clase auxiliar para filtrado inteligente con pesos.
 */
class FilteredAudioList {
    suspend operator fun invoke(list: List<Audio>, query: String): List<Audio> {
        val cleanQuery = query.trim()
        // A blank query returns the list unchanged and unsorted.
        if (cleanQuery.isEmpty()) return list

        val terms = cleanQuery.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val fullQuery = cleanQuery.lowercase()

        return list.map { audio ->
            var score = 0
            val title = audio.title.lowercase()
            val artist = audio.artist.lowercase()
            val album = audio.album.lowercase()

            // Whole-query title matches dominate. For example, the query "rain" on the title
            // "Rain" scores 5000, plus 100 from the term loop, which outranks any artist match.
            if (title == fullQuery) score += 5000
            else if (title.startsWith(fullQuery)) score += 2000
            else if (title.contains(fullQuery)) score += 1000

            if (artist == fullQuery) score += 1500
            else if (artist.contains(fullQuery)) score += 500

            if (album.contains(fullQuery)) score += 300

            terms.forEach { term ->
                val lowerTerm = term.lowercase()
                if (title.contains(lowerTerm)) score += 100
                if (artist.contains(lowerTerm)) score += 50
                if (album.contains(lowerTerm)) score += 20
            }

            audio to score
        }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }
}
