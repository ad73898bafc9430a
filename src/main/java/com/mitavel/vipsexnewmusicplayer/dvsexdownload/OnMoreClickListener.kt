/*
 * Declares the callback for a song row's "more" button.
 */
package com.mitavel.vipsexnewmusicplayer.dvsexdownload

import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq

interface OnMoreClickListener {
    fun onMoreClick(qqMusic: SexQq, position: Int)
}
