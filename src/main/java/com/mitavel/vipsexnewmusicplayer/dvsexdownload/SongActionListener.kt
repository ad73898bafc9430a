package com.mitavel.vipsexnewmusicplayer.dvsexdownload

import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq

interface SongActionListener {
    fun onSongClick(song: SexQq)
}
