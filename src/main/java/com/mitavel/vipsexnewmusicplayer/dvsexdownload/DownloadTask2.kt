package com.mitavel.vipsexnewmusicplayer.dvsexdownload

import android.os.AsyncTask
import android.support.v7.app.AppCompatActivity

import com.mitavel.vipsexnewmusicplayer.SexMyApplication
import com.mitavel.vipsexnewmusicplayer.util.FileSaver
import com.mitavel.vipsexnewmusicplayer.util.LogHelper

import java.io.File

import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Downloads the url into the download folder as "artistName-songName.ext" (ext: downloadFilter, else the URL
 * path's, else mp3) via a ".part" file. iconUrl, activity: unused (DownloadBinder.downloadCover gets covers).
 */
class DownloadTask2(
    private val listener: DownloadListener2,
    private val artistName: String,
    private val songName: String,
    iconUrl: String?,
    activity: AppCompatActivity?,
    private val downloadFilter: String?
) : AsyncTask<String, Int, Int>() {

    override fun doInBackground(vararg params: String): Int {
        val dir = File(FileSaver.getDownloadDir())
        val ext = downloadFilter?.takeIf { it.isNotEmpty() }?.removePrefix(".")
            ?: HttpUrl.parse(params[0])?.pathSegments()?.last()?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() } ?: "mp3"
        val target = File(dir, "$artistName-$songName.$ext")
        val part = File(dir, target.name + PART_SUFFIX)
        try {
            dir.mkdirs()
            // A name holding a '/' would land outside the folder.
            if (target.parentFile.canonicalPath != dir.canonicalPath) return TYPE_FAILED
            SexMyApplication.okHttpClient.newCall(Request.Builder().url(params[0]).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) return TYPE_FAILED
                val total = body.contentLength()
                val input = body.byteStream()
                val buffer = ByteArray(8192)
                var done = 0L
                var progress = -1
                part.outputStream().use { output ->
                    while (!isCancelled) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0 && done * 100 / total > progress) {
                            progress = (done * 100 / total).toInt()
                            publishProgress(progress)
                        }
                    }
                }
            }
            if (isCancelled) return TYPE_CANCELED
            target.delete()
            return if (part.renameTo(target)) TYPE_SUCCESS else TYPE_FAILED
        } catch (e: Exception) {
            LogHelper.logError(LogHelper.makeLogTag(DownloadTask2::class.java), "Download failed: $e")
            return TYPE_FAILED
        } finally {
            part.delete()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        listener.onProgress(values[0]!!)
    }

    override fun onPostExecute(result: Int?) {
        if (result == TYPE_SUCCESS) listener.onDownloadSuccess() else listener.onDownloadFailed()
    }

    override fun onCancelled(result: Int?) {
        listener.onCanceled()
    }

    companion object {
        const val TYPE_SUCCESS = 0
        const val TYPE_FAILED = 1
        const val TYPE_CANCELED = 2

        /** Suffix of the file being written; the download list skips it. */
        const val PART_SUFFIX = ".part"
    }
}
