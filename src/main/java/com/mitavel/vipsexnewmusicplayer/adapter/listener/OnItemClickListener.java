package com.mitavel.vipsexnewmusicplayer.adapter.listener;

import com.mitavel.vipsexnewmusicplayer.dvsexdownload.SongActionListener;

/**
 * A list row's tap, handed on as onSongClick.
 */
public interface OnItemClickListener extends SongActionListener {
}
