package com.mitavel.vipsexnewmusicplayer.mediasession.playbacklistener;

/**
 * Marks a screen whose lists play the tapped song through the play service.
 */
public interface OnItemClickListener {
}
