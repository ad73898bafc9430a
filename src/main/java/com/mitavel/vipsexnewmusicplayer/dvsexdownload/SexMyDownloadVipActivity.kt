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
import com.mitavel.vipsexnewmusicplayer.util.LogHelper
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils

import java.io.File

/**
 * Lists the songs downloaded from the search (the files directly in the download folder) as local songs and
 * plays them through the background service. Each row offers ringtone and delete actions.
 */
class SexMyDownloadVipActivity : SexBaseMusicMediaPlayerActivity(), SexMyDownloadQqVipRecyclerViewAdapter.OnItemClickListener, OnMoreClickListener {

    private val logTag = LogHelper.makeLogTag(SexMyDownloadVipActivity::class.java)
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SexMyDownloadQqVipRecyclerViewAdapter

    /**
     * Shared with the adapter by reference; scanLocalSongs refills it in place.
     */
    private val songs = ArrayList<SexQq>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sex_vip_activity_my_download)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        findViewById<ImageView>(R.id.iv_lf_icon).setOnClickListener { finish() }

        recyclerView = findViewById(R.id.rv_download)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SexMyDownloadQqVipRecyclerViewAdapter(songs)
        adapter.setOnItemClickListener(this)
        adapter.setOnMoreClickListener(this)
        scanLocalSongs()
        recyclerView.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // The base class stops listening in onStop and only starts when the service connects, so coming back
        // to this screen listens again (removed first so it is never added twice).
        val service = getPlayBinder()?.service
        if (service != null) {
            service.removeListener(this)
            service.addListener(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogHelper.log(logTag, "onDestroy")
    }

    /**
     * Files named "singer-songname.ext" become local songs, newest first: "Artist-Title.mp3" gives singer
     * "Artist" and song "Title"; with "A-B-C.mp3" the song is "B". The cover is the album folder's file named
     * like the song file without its extension, when there is one. Files without a '-' and the part files of
     * running downloads are left out.
     */
    private fun scanLocalSongs() {
        songs.clear()
        val files = File(FileSaver.getDownloadDir()).listFiles()?.filter { file ->
            file.isFile && file.name.contains("-") && !file.name.endsWith(DownloadTask2.PART_SUFFIX)
        }
        if (files != null) {
            for (file in FileSaver.sortFiles(files.toTypedArray())) {
                val song = SexQq()
                val singer = song.Singer()
                val names = file.name.split("-")
                singer.name = names[0]
                song.songname = names[1].split(".")[0]
                song.localPath = file.path
                val nameWithoutSuffix = if (file.name.contains(".")) file.name.substring(0, file.name.lastIndexOf(".")) else file.name
                val albumFile = File(FileSaver.getAlbumDir(), nameWithoutSuffix)
                if (albumFile.exists()) {
                    song.albumLocalPath = albumFile.path
                }
                song.type = SexQq.Type.LOCAL
                song.singer = listOf(singer)
                songs.add(song)
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onItemClick(qqMusic: SexQq) {
        if (qqMusic.localPath == null) {
            ToastUtils.showSongUnavailable(this)
            return
        }
        // The whole list becomes the playlist, so the index here is the service's.
        getPlayBinder()?.service?.setPlaylist(songs)
        playSong(qqMusic, songs.indexOf(qqMusic))
        ToastUtils.showSongName(this, qqMusic.songname)
    }

    override fun onMoreClick(qqMusic: SexQq, position: Int) {
        // Item positions follow R.array.qq_download_more: 0 sets a ringtone, 1 deletes.
        AlertDialog.Builder(this).setItems(R.array.qq_download_more) { _, which ->
            when (which) {
                0 -> setRingtone(qqMusic)
                1 -> showDeleteConfirm(qqMusic)
            }
        }.show()
    }

    /**
     * From API 23 setting the ringtone needs the write-settings permission, asked for on its settings screen.
     */
    private fun setRingtone(song: SexQq) {
        val path = song.localPath ?: return
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(applicationContext)) {
            FileSaver.setRingtone(this, path, song.songname)
            return
        }
        ToastUtils.show(this, "Missing permission, please grant permission and set ringtone again")
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.data = Uri.parse("package:" + applicationContext.packageName)
        startActivityForResult(intent, WRITE_SETTINGS_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings screen's result code says nothing about the grant, so it is checked again.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (Build.VERSION.SDK_INT < 23 || !Settings.System.canWrite(applicationContext)) {
                ToastUtils.show(applicationContext, "No ringtones can be set without permission")
            } else {
                ToastUtils.show(applicationContext, "The permission settings are successful, you can set the ringtone now")
            }
        }
    }

    private fun showDeleteConfirm(song: SexQq) {
        AlertDialog.Builder(this)
            .setMessage("Are you sure to delete this song?")
            .setPositiveButton("Yes") { _, _ -> deleteSong(song) }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * The service's current song is refused; a deleted song also leaves the service's playlist, when it is
     * there.
     */
    private fun deleteSong(song: SexQq) {
        val path = song.localPath ?: return
        val service = getPlayBinder()?.service
        if (service?.currentSong?.localPath == path) {
            ToastUtils.show(this, "This song is playing and cannot be deleted")
            return
        }
        FileSaver.deleteSong(this, path, song.songname)
        if (File(path).exists()) {
            return
        }
        // removeSong reads the current song, so only a service that has played one is asked.
        if (service != null && service.currentSong != null) {
            val playlistIndex = service.playlist.indexOfFirst { it.localPath == path }
            if (playlistIndex >= 0) {
                service.removeSong(playlistIndex)
            }
        }
        val position = songs.indexOf(song)
        if (position >= 0) {
            songs.removeAt(position)
            // The rows' more buttons hold their bind-time positions, so every row is bound again.
            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        private const val WRITE_SETTINGS_REQUEST = 1
    }
}
