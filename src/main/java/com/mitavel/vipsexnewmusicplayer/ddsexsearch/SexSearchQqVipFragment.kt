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
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.gson.reflect.TypeToken
import com.mitavel.vipsexnewmusicplayer.R
import com.mitavel.vipsexnewmusicplayer.dvsexdownload.SexDownloadMusicService
import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi
import com.mitavel.vipsexnewmusicplayer.sexui.mediasexplaerui.SexBaseMusicMediaPlayerActivity
import com.mitavel.vipsexnewmusicplayer.util.GsonHelper
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils
import okhttp3.Response
import org.json.JSONObject

/**
 * The main screen's first tab: searches the music server, lists the songs page by page, plays a tapped song
 * online and downloads a song with its cover.
 */
class SexSearchQqVipFragment : Fragment(), SexMyQqVipRecyclerViewAdapter.OnItemClickListener, SubIconClickListener {

    private val pageSize = 20
    private val adapter = SexMyQqVipRecyclerViewAdapter(ArrayList())
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var etKeyword: EditText
    private var keyword = ""
    private var page = 0
    private var loading = false
    private var lastPageFull = false
    private var downloadBinder: SexDownloadMusicService.DownloadBinder? = null

    private val downloadConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            downloadBinder = service as SexDownloadMusicService.DownloadBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            downloadBinder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().bindService(Intent(activity, SexDownloadMusicService::class.java), downloadConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireActivity().unbindService(downloadConnection)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.sex_fragment_search_qq, container, false)
        etKeyword = view.findViewById(R.id.et_search_keyword)
        etKeyword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        view.findViewById<View>(R.id.btn_search).setOnClickListener { search() }
        val list: RecyclerView = view.findViewById(R.id.rv_search_result)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        adapter.setOnItemClickListener(this)
        adapter.setOnSubIconClickListener(this)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The end of the list asks for the next page, while the last one came back full.
                if (adapter.itemCount > 0 && !recyclerView.canScrollVertically(1) && !loading && lastPageFull) {
                    requestPage(page + 1)
                }
            }
        })
        return view
    }

    private fun search() {
        keyword = etKeyword.text.toString().trim()
        if (keyword.isEmpty()) {
            ToastUtils.show(context, "Please enter a song or singer to search")
        } else {
            requestPage(1)
        }
    }

    private fun requestPage(requestedPage: Int) {
        loading = true
        QqMusicApi.search(keyword, requestedPage, pageSize, object : QqMusicApi.ResponseCallback {
            override fun onFailure(e: Exception) {
                mainHandler.post { showPage(requestedPage, null) }
            }

            override fun onResponse(response: Response) {
                val songs = try {
                    val items = JSONObject(response.body()!!.string()).getJSONObject("data").getJSONObject("song").getString("list")
                    GsonHelper.fromJson(items, object : TypeToken<List<SexQq>>() {})
                } catch (e: Exception) {
                    null
                }
                QqMusicApi.requestVkey(songs?.firstOrNull()?.songmid)
                mainHandler.post { showPage(requestedPage, songs) }
            }
        })
    }

    /**
     * Page 1 replaces the list, later pages are appended; null songs mean the search failed.
     */
    private fun showPage(requestedPage: Int, songs: List<SexQq>?) {
        loading = false
        if (songs == null) {
            ToastUtils.show(context, "Search failed, please check the network and try again")
            return
        }
        page = requestedPage
        lastPageFull = songs.size >= pageSize
        if (requestedPage == 1) {
            adapter.replaceItems(songs)
        } else {
            adapter.appendItems(songs)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onItemClick(item: SexQq) {
        play(adapter.mValues.indexOf(item))
    }

    /**
     * The row's audition icon.
     */
    override fun onAuditionClick(view: View, position: Int) {
        play(position)
    }

    /**
     * The row's download icon: the song, as the play service streams it, and its cover.
     */
    override fun onDownloadClick(view: View, position: Int) {
        val song = adapter.mValues[position]
        downloadBinder?.startDownload(QqMusicApi.streamUrl(song.songmid), song.singer?.firstOrNull()?.name ?: "", song.songname!!, null, activity as AppCompatActivity, null)
        downloadBinder?.downloadCover(song)
    }

    /**
     * Plays the result at index online, the results being the service's playlist.
     */
    private fun play(index: Int) {
        val host = activity as SexBaseMusicMediaPlayerActivity
        val service = host.getPlayBinder()?.service ?: return
        for (result in adapter.mValues) {
            result.type = SexQq.Type.ONLINE
        }
        service.setPlaylist(adapter.mValues)
        host.playSong(adapter.mValues[index], index)
        ToastUtils.showSongName(host, adapter.mValues[index].songname)
    }
}
