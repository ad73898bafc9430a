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
 * The music server's search, lyric and stream key. Answers reach the callback on OkHttp's thread.
 */
class QqMusicApi {

    interface ResponseCallback {
        fun onFailure(e: Exception)

        fun onResponse(response: Response)
    }

    companion object {
        /**
         * The server's address, a setting: the system property "qqmusic.server" points it elsewhere.
         */
        var server: String = System.getProperty("qqmusic.server") ?: "https://c.y.qq.com"

        private var cachedVkey: String? = null

        /**
         * The stream key; empty until the first key has arrived, which the first read asks for.
         */
        val vkey: String
            get() {
                if (cachedVkey == null) {
                    requestVkey()
                }
                return cachedVkey ?: ""
            }

        /**
         * The song's stream at the quality setting: C100 and C400 quality codes use .m4a; every other code uses .mp3.
         */
        fun streamUrl(songmid: String?): String {
            val quality = SexMyApplication.settings.playQuality
            val fileTail = if (quality == "C100" || quality == "C400") ".m4a" else ".mp3"
            return "https://dl.stream.qqmusic.qq.com/$quality$songmid$fileTail?vkey=$vkey&guid=5150825362&fromtag=1"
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

        private fun requestVkey() {
            val url = HttpUrl.get("$server/base/fcgi-bin/fcg_music_express_mobile3.fcg").newBuilder()
                .addQueryParameter("format", "json")
                .build()
            call(url, object : ResponseCallback {
                override fun onFailure(e: Exception) {
                    e.printStackTrace()
                }

                override fun onResponse(response: Response) {
                    try {
                        val items = JSONObject(response.body()!!.string()).getJSONObject("data").getJSONArray("items")
                        cachedVkey = items.getJSONObject(0).getString("vkey")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }

        private fun call(url: HttpUrl, callback: ResponseCallback) {
            val request = Request.Builder().url(url).header("Referer", "https://y.qq.com/").build()
            SexMyApplication.okHttpClient.newCall(request).enqueue(object : Callback {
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
