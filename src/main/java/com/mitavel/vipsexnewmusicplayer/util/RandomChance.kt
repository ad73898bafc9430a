package com.mitavel.vipsexnewmusicplayer.util

import java.util.Random

object RandomChance {

    /**
     * Get the result of whether certain chance hit
     *
     * @return hit or not
     */

    fun isRandomHit(bound: Int): Boolean {
        // nextInt throws IllegalArgumentException unless bound > 0. A bound of 4 hits with a
        // chance of 1 in 4, and a bound of 1 always hits.
        return Random().nextInt(bound) == 0
    }
}
