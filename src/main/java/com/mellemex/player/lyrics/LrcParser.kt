package com.mellemex.player.lyrics

/**
 * Parses LRC text. Lines with timestamps become timed lines; an [offset:..]
 * tag shifts them. No timestamps at all → plain, untimed lines.
 */
object LrcParser {

    private val TIME = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    private val TAG = Regex("""\[([A-Za-z]+):(.*)]""")
    private val WORD_TIME = Regex("""<\d{1,3}:\d{1,2}(?:[.:]\d{1,3})?>""")

    fun parse(text: String, source: String): Lyrics? {
        val plain = ArrayList<String>()
        val byTime = LinkedHashMap<Long, MutableList<String>>()   // time → text lines

        var off = 0L
        for (raw in text.replace("\r\n", "\n").split('\n', '\r')) {
            val line = raw.trimEnd('\r', '\n')
            if (line.isBlank()) continue

            // Collect leading TIME matches (a line may carry several).
            var rest = line.trimStart()
            val times = ArrayList<Long>()
            while (true) {
                val m = TIME.find(rest) ?: break
                if (m.range.first != 0) break
                val mm = m.groupValues[1].toLong()
                val ss = m.groupValues[2].toLong()
                val frac = m.groupValues[3]
                val ms = when (frac.length) {
                    0 -> 0L
                    1 -> frac.toLong() * 100
                    2 -> frac.toLong() * 10
                    else -> frac.take(3).toLong()
                }
                times.add(mm * 60_000 + ss * 1000 + ms)
                rest = rest.substring(m.range.last + 1)
            }

            if (times.isEmpty()) {
                // Header / offset tags, or a plain line in a no-timestamp file.
                val tag = TAG.matchEntire(line.trim())
                if (tag != null) {
                    if (tag.groupValues[1].equals("offset", true)) {
                        off = tag.groupValues[2].trim().toLongOrNull() ?: 0L
                    }
                    continue
                }
                plain.add(line.trim())
                continue
            }

            val body = rest.replace(WORD_TIME, "").trim()
            for (t in times) {
                // An empty body is kept only as the first entry for its time.
                byTime.getOrPut(t) { ArrayList() }.apply {
                    if (body.isNotEmpty() || isEmpty()) add(body)
                }
            }
        }

        if (byTime.isNotEmpty()) {
            val timed = byTime.map { (ms, lines) ->
                LyricLine((ms - off).coerceAtLeast(0), splitInline(lines.filter { it.isNotEmpty() }))
            }.sortedBy { it.timeMs }
            return Lyrics(timed, true, source)
        }
        if (plain.isNotEmpty()) {
            // No timestamps: every line is plain text.
            return Lyrics(plain.map { LyricLine(-1, splitInline(listOf(it))) }, false, source)
        }
        return null
    }

    /**
     * A bilingual line may hold both languages on one line. Split it into
     * two texts at a separator when exactly one half contains Han characters.
     */
    private fun splitInline(texts: List<String>): List<String> {
        if (texts.size != 1) return texts
        val raw = texts[0]
        for (sep in listOf(" / ", " | ", "｜", " // ")) {
            val i = raw.indexOf(sep); if (i <= 0) continue
            val zh = raw.substring(0, i).trim()
            val en = raw.substring(i + sep.length).trim()
            if (zh.isNotEmpty() && en.isNotEmpty() &&
                LyricText.hasHan(zh) != LyricText.hasHan(en)) return listOf(zh, en)
        }
        return texts
    }
}
