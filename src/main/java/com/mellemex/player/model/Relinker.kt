package com.mellemex.player.model

/**
 * Re-links FileRefs whose recorded URI went stale by matching on the file *name*.
 * When several indexed files share a name, the candidate whose path shares the
 * longest tail with the recorded path wins. A ref that can't be resolved
 * unambiguously yields null.
 */
class Relinker(entries: List<Triple<String, String, String>>) { // (relPath, uri, name)

    private val byName: HashMap<String, MutableList<Triple<String, String, String>>> = HashMap()

    init {
        for (e in entries) byName.getOrPut(e.third.lowercase()) { ArrayList() }.add(e)
    }

    fun find(ref: FileRef): FileRef? {
        val hits = byName[ref.name.lowercase()] ?: return null

        // A path as segments (store/volume prefix dropped), tail-aligned.
        fun segs(s: String) = s.substringAfter(':').lowercase().split('/').reversed()

        if (hits.size == 1)
            return ref.copy(uri = hits[0].second, relPath = hits[0].first)

        val refSegs = segs(ref.relPath ?: return null)
        // Count matching TAIL segments for each candidate (longest suffix in common).
        val scored = hits.map { h -> h to refSegs.zip(segs(h.first)).takeWhile { (a, b) -> a == b }.size }
        val best = scored.maxOf { it.second }
        val top = scored.filter { it.second == best }
        // Unique best-scoring candidate with a non-trivial match (≥2 segments =
        // filename + at least one folder) → accept; anything else is a tie/ghost.
        return if (top.size == 1 && best >= 2)
            ref.copy(uri = top[0].first.second, relPath = top[0].first.first)
        else null
    }
}
