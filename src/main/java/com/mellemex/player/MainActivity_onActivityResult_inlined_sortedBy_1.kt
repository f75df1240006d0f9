package com.mellemex.player

import com.mellemex.player.model.FileRef
import java.util.Comparator

class MainActivity_onActivityResult_inlined_sortedBy_1<T> : Any(), Comparator<FileRef> {
    public override fun compare(a: FileRef, b: FileRef): Int {
        val strA = a.name
        val strB = b.name
        // Lowercasing makes the order case-insensitive; names differing only in case compare
        // equal.
        val fa = strA.lowercase()
        val fb = strB.lowercase()
        return compareValues(fa, fb)
    }
}
