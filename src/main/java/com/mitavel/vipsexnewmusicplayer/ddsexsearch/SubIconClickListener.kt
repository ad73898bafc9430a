/*
 * Callbacks for a row's audition and download icons, given the tapped view and the row's position.
 */
package com.mitavel.vipsexnewmusicplayer.ddsexsearch

import android.view.View

interface SubIconClickListener {
    fun onAuditionClick(view: View, position: Int)

    fun onDownloadClick(view: View, position: Int)
}
