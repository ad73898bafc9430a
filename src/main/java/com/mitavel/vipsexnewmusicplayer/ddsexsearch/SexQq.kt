package com.mitavel.vipsexnewmusicplayer.ddsexsearch

/**
 * A song: an online search result (read by Gson) or a local file (type LOCAL, with its path).
 * interval is the length in seconds.
 */
class SexQq {
    var songname: String? = null
    var songmid: String? = null
    var albummid: String? = null
    var interval: Int = 0
    var singer: List<Singer>? = null
    var type: Type? = null
    var localPath: String? = null
    var albumLocalPath: String? = null

    inner class Singer {
        var name: String? = null
    }

    enum class Type {
        LOCAL, ONLINE
    }
}
