package com.mitavel.vipsexnewmusicplayer.ddsexsearch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import com.google.gson.reflect.TypeToken
import com.mitavel.vipsexnewmusicplayer.R
import com.mitavel.vipsexnewmusicplayer.SexMyApplication
import com.mitavel.vipsexnewmusicplayer.dvsexdownload.SexDownloadMusicService
import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi
import com.mitavel.vipsexnewmusicplayer.sexui.mediasexplaerui.SexBaseMusicMediaPlayerActivity
import com.mitavel.vipsexnewmusicplayer.util.GsonHelper
import com.mitavel.vipsexnewmusicplayer.util.LogHelper
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils

import okhttp3.Response
import org.json.JSONObject

/**
 * The main screen's first tab: searches the music server by keyword, lists the songs page by page, plays a
 * tapped song online and downloads a song with its cover.
 */
class SexSearchQqVipFragment : Fragment(), SexMyQqVipRecyclerViewAdapter.OnItemClickListener, SubIconClickListener {

    private val logTag = LogHelper.makeLogTag(SexSearchQqVipFragment::class.java)
    private val pageSize = 20

    private var etKeyword: EditText? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Kept across view re-creation; its list is the one the results are read from and played from.
     */
    private val adapter = SexMyQqVipRecyclerViewAdapter(ArrayList())
    private val mainHandler = Handler(Looper.getMainLooper())

    private var keyword = ""
    private var page = 0
    private var loading = false
    private var lastPageFull = false
    /**
     * Each request gets the next number; an answer whose number is no longer the latest belongs to a search
     * that a newer one replaced, and is dropped.
     */
    private var requestId = 0

    private var downloadBinder: SexDownloadMusicService.DownloadBinder? = null
    private var boundActivity: FragmentActivity? = null
    private val downloadConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            downloadBinder = service as? SexDownloadMusicService.DownloadBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            downloadBinder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = requireActivity()
        if (host.bindService(Intent(host, SexDownloadMusicService::class.java), downloadConnection, Context.BIND_AUTO_CREATE)) {
            boundActivity = host
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.sex_fragment_search_qq, container, false)
        val keywordView: EditText = view.findViewById(R.id.et_search_keyword)
        keywordView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else {
                false
            }
        }
        view.findViewById<Button>(R.id.btn_search).setOnClickListener { search() }

        val list: RecyclerView = view.findViewById(R.id.rv_search_result)
        list.setHasFixedSize(true)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        adapter.setOnItemClickListener(this)
        adapter.setOnSubIconClickListener(this)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Also called after a layout that changed the visible rows, so a page shorter than the
                // screen leads on to the next one.
                if (adapter.itemCount > 0 && !recyclerView.canScrollVertically(1)) {
                    loadNextPage()
                }
            }
        })
        etKeyword = keywordView
        recyclerView = list
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        etKeyword = null
        recyclerView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        boundActivity?.unbindService(downloadConnection)
        boundActivity = null
        downloadBinder = null
    }

    /**
     * A new search: page 1 of the typed keyword, whose answer replaces the list.
     */
    private fun search() {
        val keywordView = etKeyword ?: return
        val text = keywordView.text.toString().trim()
        if (text.isEmpty()) {
            ToastUtils.show(keywordView.context, "Please enter a song or singer to search")
            return
        }
        val imm = keywordView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(keywordView.windowToken, 0)
        keyword = text
        requestPage(1)
    }

    private fun loadNextPage() {
        if (loading || !lastPageFull || keyword.isEmpty()) {
            return
        }
        requestPage(page + 1)
    }

    private fun requestPage(requestedPage: Int) {
        val id = ++requestId
        loading = true
        QqMusicApi.search(keyword, requestedPage, pageSize, object : QqMusicApi.ResponseCallback {
            override fun onFailure(e: Exception) {
                LogHelper.logError(logTag, "Search failed: " + e.message)
                mainHandler.post { showPage(id, requestedPage, null) }
            }

            override fun onResponse(response: Response) {
                // Read here, on OkHttp's thread: the response is closed once this returns.
                val songs = if (response.isSuccessful) parseSongs(response) else null
                if (songs == null) {
                    LogHelper.logError(logTag, "Search answered " + response.code())
                }
                mainHandler.post { showPage(id, requestedPage, songs) }
            }
        })
    }

    /**
     * data.song.list of the answer, each song marked ONLINE; null when the answer can't be read.
     */
    private fun parseSongs(response: Response): List<SexQq>? {
        return try {
            val body = response.body() ?: return null
            val items = JSONObject(body.string()).getJSONObject("data").getJSONObject("song").getString("list")
            val songs: List<SexQq> = GsonHelper.fromJson(items, object : TypeToken<List<SexQq>>() {}) ?: emptyList()
            for (song in songs) {
                song.type = SexQq.Type.ONLINE
            }
            songs
        } catch (e: Exception) {
            LogHelper.logError(logTag, "Unreadable search answer: " + e.message)
            null
        }
    }

    /**
     * On the main thread. songs null means the request failed.
     */
    private fun showPage(id: Int, requestedPage: Int, songs: List<SexQq>?) {
        if (id != requestId) {
            return
        }
        loading = false
        val ctx = context ?: return
        if (songs == null) {
            ToastUtils.show(ctx, "Search failed, please check the network and try again")
            return
        }
        page = requestedPage
        lastPageFull = songs.size >= pageSize
        if (requestedPage == 1) {
            adapter.replaceItems(songs)
            adapter.notifyDataSetChanged()
            recyclerView?.scrollToPosition(0)
            if (songs.isEmpty()) {
                ToastUtils.show(ctx, "No songs found")
            }
        } else {
            val start = adapter.itemCount
            adapter.appendItems(songs)
            adapter.notifyItemRangeInserted(start, songs.size)
        }
    }

    override fun onItemClick(item: SexQq) {
        play(adapter.mValues.indexOf(item))
    }

    /**
     * The row's audition icon.
     */
    override fun onAlbumClick(view: View, position: Int) {
        play(position)
    }

    /**
     * The row's download icon.
     */
    override fun onAuditionClick(view: View, position: Int) {
        val song = adapter.mValues.getOrNull(position) ?: return
        val host = activity as? AppCompatActivity ?: return
        val binder = downloadBinder
        if (binder == null) {
            ToastUtils.show(host, "The download service is not ready, please try again")
            return
        }
        val quality = SexMyApplication.settings.playQuality
        // As the play service builds the stream URL: C100 and C400 are .m4a, the other qualities .mp3.
        val fileTail = if (quality == "C100" || quality == "C400") ".m4a" else ".mp3"
        val url = "https://dl.stream.qqmusic.qq.com/" + quality + song.songmid + fileTail +
                "?vkey=" + QqMusicApi.vkey + "&guid=5150825362&fromtag=1"
        val albumCoverUrl = "http://y.gtimg.cn/music/photo_new/T002R300x300M000" + song.albummid + ".jpg"
        val singerName = song.singer?.firstOrNull()?.name ?: ""
        binder.startDownload(url, singerName, song.songname ?: "", albumCoverUrl, host, null)
        // downloadCover names the cover after the first singer, so a song without one gets none.
        if (!song.singer.isNullOrEmpty()) {
            binder.downloadCover(song)
        }
    }

    /**
     * Plays the result at index online, the results being the service's playlist.
     */
    private fun play(index: Int) {
        val song = adapter.mValues.getOrNull(index) ?: return
        val host = activity as? SexBaseMusicMediaPlayerActivity ?: return
        val service = host.getPlayBinder()?.service
        if (service == null) {
            ToastUtils.show(host, "The player is not ready, please try again")
            return
        }
        for (result in adapter.mValues) {
            result.type = SexQq.Type.ONLINE
        }
        service.setPlaylist(adapter.mValues)
        host.playSong(song, index)
        ToastUtils.showSongName(host, song.songname)
    }
}
