package com.mellemex.player.model

/** Whole-output repeat behaviour; per-slot looping lives in SlotConfig.loop. */
enum class Repeat { OFF, ALL, ONE }
