package com.mitavel.vipsexnewmusicplayer.network

import com.mitavel.vipsexnewmusicplayer.SexMyApplication
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The music server's search, lyric and stream key, and the stream and cover addresses. Answers reach the callback
 * on OkHttp's thread.
 */
class QqMusicApi {

    interface ResponseCallback {
        fun onFailure(e: Exception)

        fun onResponse(response: Response)
    }

    companion object {
        /**
         * The server's address, a setting: the system property "qqmusic.server" points it elsewhere. A stream key
         * belongs to the server that issued it, so a new address drops it.
         */
        var server: String = System.getProperty("qqmusic.server") ?: "https://c.y.qq.com"
            set(value) {
                field = value
                vkey = ""
            }

        /**
         * The stream host, a setting: the system property "qqmusic.stream" points it elsewhere.
         */
        var streamServer: String = System.getProperty("qqmusic.stream") ?: "https://dl.stream.qqmusic.qq.com"

        /**
         * The album cover host, a setting: the system property "qqmusic.cover" points it elsewhere.
         */
        var coverServer: String = System.getProperty("qqmusic.cover") ?: "http://y.gtimg.cn"

        /**
         * The stream key that the server issued; empty until requestVkey has got one.
         */
        @Volatile
        var vkey: String = ""
            private set

        /**
         * The song's stream at the quality setting: C100 and C400 quality codes use .m4a; every other code uses .mp3.
         */
        fun streamUrl(songmid: String?): String {
            val quality = SexMyApplication.settings.playQuality
            val fileTail = if (quality == "C100" || quality == "C400") ".m4a" else ".mp3"
            return "$streamServer/$quality$songmid$fileTail?vkey=$vkey&guid=5150825362&fromtag=1"
        }

        fun coverUrl(albummid: String?): String {
            return "$coverServer/music/photo_new/T002R300x300M000$albummid.jpg"
        }

        fun search(keyword: String, page: Int, count: Int, callback: ResponseCallback) {
            val url = HttpUrl.get("$server/soso/fcgi-bin/client_search_cp").newBuilder()
                .addQueryParameter("w", keyword)
                .addQueryParameter("p", page.toString())
                .addQueryParameter("n", count.toString())
                .addQueryParameter("format", "json")
                .build()
            call(url, callback)
        }

        fun requestLyric(songmid: String?, callback: ResponseCallback) {
            val url = HttpUrl.get("$server/lyric/fcgi-bin/fcg_query_lyric_new.fcg").newBuilder()
                .addQueryParameter("songmid", songmid)
                .addQueryParameter("format", "json")
                .build()
            call(url, callback)
        }

        /**
         * Asks the server for a stream key with one of its songs, unless one has come already. It blocks, so the
         * search asks on OkHttp's thread before its songs are shown, and the first song played carries the key.
         */
        fun requestVkey(songmid: String?) {
            if (vkey.isNotEmpty() || songmid == null) return
            val url = HttpUrl.get("$server/base/fcgi-bin/fcg_music_express_mobile3.fcg").newBuilder()
                .addQueryParameter("songmid", songmid)
                .addQueryParameter("format", "json")
                .build()
            try {
                SexMyApplication.okHttpClient.newCall(request(url)).execute().use { response ->
                    val items = JSONObject(response.body()!!.string()).getJSONObject("data").getJSONArray("items")
                    vkey = items.getJSONObject(0).getString("vkey")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun request(url: HttpUrl) = Request.Builder().url(url).header("Referer", "https://y.qq.com/").build()

        private fun call(url: HttpUrl, callback: ResponseCallback) {
            SexMyApplication.okHttpClient.newCall(request(url)).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback.onFailure(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { callback.onResponse(it) }
                }
            })
        }
    }
}
