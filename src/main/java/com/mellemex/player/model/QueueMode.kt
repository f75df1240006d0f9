package com.mellemex.player.model

/** Which queue, if any, is active. */
enum class QueueMode { NONE, BOOKMARKS, FILES }
