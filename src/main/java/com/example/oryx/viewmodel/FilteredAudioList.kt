package com.example.oryx.viewmodel

import com.example.oryx.model.Audio

/**
 * Clase auxiliar para filtrado inteligente con pesos.
 */
class FilteredAudioList {
    suspend operator fun invoke(list: List<Audio>, query: String): List<Audio> {
        val cleanQuery = query.trim()
        // A blank or whitespace-only query returns the list unchanged and unsorted.
        if (cleanQuery.isEmpty()) return list

        val terms = cleanQuery.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val fullQ = cleanQuery.lowercase()

        return list.map { audio ->
            var score = 0
            val t = audio.title.lowercase()
            val a = audio.artist.lowercase()
            val al = audio.album.lowercase()

            // Exclusive tiers: query "rain" on title "rain" gives 5000, plus 100 for its one term.
            if (t == fullQ) score += 5000
            else if (t.startsWith(fullQ)) score += 2000
            else if (t.contains(fullQ)) score += 1000

            if (a == fullQ) score += 1500
            else if (a.contains(fullQ)) score += 500

            if (al.contains(fullQ)) score += 300

            terms.forEach { term ->
                val tl = term.lowercase()
                if (t.contains(tl)) score += 100
                if (a.contains(tl)) score += 50
                if (al.contains(tl)) score += 20
            }

            // Zero scores are dropped, and the stable sort keeps input order among ties.
            audio to score
        }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }
}
