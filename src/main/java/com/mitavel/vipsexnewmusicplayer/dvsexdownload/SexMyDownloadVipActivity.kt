package com.mitavel.vipsexnewmusicplayer.dvsexdownload

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.ImageView

import com.mitavel.vipsexnewmusicplayer.R
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq
import com.mitavel.vipsexnewmusicplayer.sexui.mediasexplaerui.SexBaseMusicMediaPlayerActivity
import com.mitavel.vipsexnewmusicplayer.util.FileSaver
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils

import java.io.File

/** The songs in the download folder: a tap plays one, its more button sets a ringtone or deletes it. */
class SexMyDownloadVipActivity : SexBaseMusicMediaPlayerActivity(), SexMyDownloadQqVipRecyclerViewAdapter.OnItemClickListener, OnMoreClickListener {

    private lateinit var adapter: SexMyDownloadQqVipRecyclerViewAdapter

    /** Shared with the adapter by reference. */
    private val songs = ArrayList<SexQq>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sex_vip_activity_my_download)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        findViewById<ImageView>(R.id.iv_lf_icon).setOnClickListener { finish() }

        // Files "singer-song.ext" but part files, newest first ("A-B-C.mp3": singer A, song B); cover from the album dir.
        val files = File(FileSaver.getDownloadDir()).listFiles { f -> f.isFile && f.name.contains("-") && !f.name.endsWith(DownloadTask2.PART_SUFFIX) }
        for (file in FileSaver.sortFiles(files ?: arrayOf())) {
            val song = SexQq()
            val singer = song.Singer()
            val names = file.name.split("-")
            singer.name = names[0]
            song.songname = names[1].split(".")[0]
            song.localPath = file.path
            val albumFile = File(FileSaver.getAlbumDir(), file.name.substringBeforeLast("."))
            if (albumFile.exists()) song.albumLocalPath = albumFile.path
            song.type = SexQq.Type.LOCAL
            song.singer = listOf(singer)
            songs.add(song)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.rv_download)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SexMyDownloadQqVipRecyclerViewAdapter(songs)
        adapter.setOnItemClickListener(this)
        adapter.setOnMoreClickListener(this)
        recyclerView.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // The base class stops listening in onStop.
        getPlayBinder()?.service?.addListener(this)
    }

    override fun onItemClick(qqMusic: SexQq) {
        getPlayBinder()?.service?.setPlaylist(songs)
        playSong(qqMusic, songs.indexOf(qqMusic))
        ToastUtils.showSongName(this, qqMusic.songname)
    }

    override fun onMoreClick(qqMusic: SexQq, position: Int) {
        val path = qqMusic.localPath!!
        // Item positions follow R.array.qq_download_more: 0 sets a ringtone, 1 deletes.
        AlertDialog.Builder(this).setItems(R.array.qq_download_more) { _, which ->
            if (which == 0 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this))) {
                FileSaver.setRingtone(this, path, qqMusic.songname)
            } else if (which == 0) {
                ToastUtils.show(this, "Missing permission, please grant permission and set ringtone again")
                startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
            } else {
                AlertDialog.Builder(this).setMessage("Are you sure to delete this song?")
                    .setPositiveButton("Yes") { _, _ -> deleteSong(qqMusic, path) }.setNegativeButton("No", null).show()
            }
        }.show()
    }

    private fun deleteSong(song: SexQq, path: String) {
        val service = getPlayBinder()?.service
        if (service?.currentSong?.localPath == path) {
            ToastUtils.show(this, "This song is playing and cannot be deleted")
            return
        }
        FileSaver.deleteSong(this, path, song.songname)
        if (File(path).exists()) return
        // removeSong reads the current song.
        val index = service?.playlist?.indexOfFirst { it.localPath == path } ?: -1
        if (index >= 0 && service!!.currentSong != null) service.removeSong(index)
        songs.remove(song)
        adapter.notifyDataSetChanged()
    }
}
