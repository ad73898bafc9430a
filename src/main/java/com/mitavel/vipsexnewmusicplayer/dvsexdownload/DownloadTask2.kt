package com.mitavel.vipsexnewmusicplayer.dvsexdownload

import android.os.AsyncTask
import android.support.v7.app.AppCompatActivity

import com.mitavel.vipsexnewmusicplayer.SexMyApplication
import com.mitavel.vipsexnewmusicplayer.util.FileSaver
import com.mitavel.vipsexnewmusicplayer.util.LogHelper

import java.io.File
import java.io.FileOutputStream

import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads the url it is executed with into the download folder as "artistName-songName.ext", the extension
 * being downloadFilter when given, else the URL path's, else .mp3. The bytes go to a ".part" file beside it,
 * renamed once complete. iconUrl and activity are not used: the cover is fetched by
 * SexDownloadMusicService.DownloadBinder.downloadCover.
 */
class DownloadTask2(
    private val listener: DownloadListener2,
    private val artistName: String,
    private val songName: String,
    iconUrl: String?,
    activity: AppCompatActivity?,
    private val downloadFilter: String?
) : AsyncTask<String, Int, Int>() {

    private val logTag = LogHelper.makeLogTag(DownloadTask2::class.java)

    override fun doInBackground(vararg params: String): Int {
        val url = params[0]
        val dir = File(FileSaver.getDownloadDir())
        if (!dir.isDirectory && !dir.mkdirs()) {
            LogHelper.logError(logTag, "Can't create " + dir.path)
            return TYPE_FAILED
        }
        val target = File(dir, artistName + "-" + songName + extensionOf(url))
        val partFile = File(dir, target.name + PART_SUFFIX)
        var succeeded = false
        var partCreated = false
        var response: Response? = null
        try {
            // Names holding a path separator would land outside the download folder.
            if (target.parentFile.canonicalPath != dir.canonicalPath) {
                LogHelper.logError(logTag, "File name outside the download folder: " + target.name)
                return TYPE_FAILED
            }
            response = SexMyApplication.okHttpClient.newCall(Request.Builder().url(url).build()).execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                LogHelper.logError(logTag, "Download answered " + response.code())
                return TYPE_FAILED
            }
            val total = body.contentLength()
            partCreated = true
            body.byteStream().use { input ->
                FileOutputStream(partFile).use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    var lastProgress = -1
                    while (true) {
                        if (isCancelled) {
                            return TYPE_CANCELED
                        }
                        val read = input.read(buffer)
                        if (read == -1) {
                            break
                        }
                        output.write(buffer, 0, read)
                        downloaded += read
                        // An unknown length (-1) gives no progress.
                        if (total > 0) {
                            val percent = (downloaded * 100 / total).toInt()
                            if (percent != lastProgress) {
                                lastProgress = percent
                                publishProgress(percent)
                            }
                        }
                    }
                }
            }
            if (isCancelled) {
                return TYPE_CANCELED
            }
            if (target.exists()) {
                target.delete()
            }
            if (!partFile.renameTo(target)) {
                LogHelper.logError(logTag, "Can't rename " + partFile.path)
                return TYPE_FAILED
            }
            succeeded = true
            return TYPE_SUCCESS
        } catch (e: Exception) {
            LogHelper.logError(logTag, "Download failed: " + e)
            return TYPE_FAILED
        } finally {
            response?.close()
            if (!succeeded && partCreated) {
                partFile.delete()
            }
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        val progress = values[0] ?: return
        listener.onProgress(progress)
    }

    override fun onPostExecute(result: Int?) {
        when (result) {
            TYPE_SUCCESS -> listener.onDownloadSuccess()
            TYPE_CANCELED -> listener.onCanceled()
            else -> listener.onDownloadFailed()
        }
    }

    /**
     * A cancelled task gets this instead of onPostExecute.
     */
    override fun onCancelled(result: Int?) {
        listener.onCanceled()
    }

    /**
     * downloadFilter when given ("mp3" or ".mp3"), else the extension of the URL path's last segment, else .mp3.
     */
    private fun extensionOf(url: String): String {
        if (!downloadFilter.isNullOrEmpty()) {
            return if (downloadFilter.startsWith(".")) downloadFilter else ".$downloadFilter"
        }
        val segments = HttpUrl.parse(url)?.pathSegments() ?: return DEFAULT_EXTENSION
        val last = segments.lastOrNull() ?: return DEFAULT_EXTENSION
        val dot = last.lastIndexOf('.')
        return if (dot >= 0 && dot < last.length - 1) last.substring(dot) else DEFAULT_EXTENSION
    }

    companion object {
        const val TYPE_SUCCESS = 0
        const val TYPE_FAILED = 1
        const val TYPE_CANCELED = 2

        /**
         * Suffix of the file being written; the download list leaves such files out.
         */
        const val PART_SUFFIX = ".part"
        private const val DEFAULT_EXTENSION = ".mp3"
    }
}
