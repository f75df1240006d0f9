package com.mellemex.player.update

import java.io.IOException

/** A user-facing update failure, carried as a string resource id and its argument. */
class UpdateException(val res: Int, val arg: String = "") : IOException(arg)
