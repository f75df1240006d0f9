package com.mellemex.player

import com.mellemex.player.model.FileRef

class FileNameOrder : Comparator<FileRef> {
    override fun compare(a: FileRef, b: FileRef): Int {
        // Lowercasing makes the order case-insensitive; names differing only in case compare
        // equal.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
