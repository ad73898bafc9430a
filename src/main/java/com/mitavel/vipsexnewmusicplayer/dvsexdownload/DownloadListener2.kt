/*
 * Declares the callbacks a download reports progress and outcome through.
 */
package com.mitavel.vipsexnewmusicplayer.dvsexdownload

interface DownloadListener2 {
    fun onProgress(progress: Int)

    fun onDownloadSuccess()

    fun onDownloadFailed()

    fun onPaused()

    fun onCanceled()
}
