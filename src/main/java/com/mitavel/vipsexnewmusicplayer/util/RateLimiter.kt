package com.mitavel.vipsexnewmusicplayer.util

/**
 * 用于限制特定操作每秒触发次数
 *
 *
 */

object RateLimiter {

    /**
     * Time of the last call that was allowed through. Starting at 0 lets the first call pass.
     */
    private var lastCallTime: Long = 0
    private var intervalMs: Int = 1000  //interval in millisecond

    /**
     * Returns whether the caller is calling it too frequent.
     * Now only 1 API call allowed for each [intervalMs]
     *
     * @return `true` if the API call is restricted; `false` otherwise
     */

    val isTooSoon: Boolean
        get() {
            val now = System.currentTimeMillis()
            val timePassed = now - lastCallTime

            // Elapsed 0 (same millisecond) is too soon. A negative one (clock set back) is not in
            // the range, so such a call passes and resets the window. Example: last call at 5000,
            // now 5400 gives 400, so it is too soon.
            if (timePassed in 0..(intervalMs - 1)) {
                return true
            }
            // Only allowed calls move the window, so refused calls do not push the next allowed
            // time back.
            lastCallTime = now

            return false
        }
}
