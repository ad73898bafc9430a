/*
 * Runs one song download at a time as a bound service, showing its progress in a foreground
 * notification and in a progress dialog over the calling activity. A client binds, gets
 * DownloadBinder from onBind and calls startDownload, which builds a DownloadTask2 and hands it
 * the listener. The listener's callbacks update notification id 1, which is shared with
 * startForeground, dismiss the dialog and reset task and url. Resetting url is what lets the next
 * startDownload through. downloadCover separately fetches an album cover into the album folder on
 * a background AsyncTask.
 */
package com.mitavel.vipsexnewmusicplayer.dvsexdownload

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.mitavel.vipsexnewmusicplayer.R
import com.mitavel.vipsexnewmusicplayer.SexMainActivity
import com.mitavel.vipsexnewmusicplayer.SexMyApplication
import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi
import com.mitavel.vipsexnewmusicplayer.util.FileSaver
import com.mitavel.vipsexnewmusicplayer.util.LogHelper
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq

import java.io.File
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class SexDownloadMusicService : Service() {

    private val logTag = LogHelper.makeLogTag(SexDownloadMusicService::class.java)
    /**
     * Activity passed to the last startDownload call; it is checked with isFinishing before the
     * dialog is dismissed on success or failure.
     */
    private var activity: AppCompatActivity? = null

    private val listener: DownloadListener2
    private val binder: DownloadBinder
    private var task: DownloadTask2? = null
    /**
     * url doubles as the busy flag: startDownload starts a task only while it is null, and success
     * and failure set it back to null.
     */
    private var url: String? = null
    /**
     * Each accepted startDownload creates a new dialog here; it is null before the first one.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Same object as activity; it is the dialog's context and supplies its progress drawable.
     */
    private var context: Context? = null

    private fun obtainNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel(): NotificationChannel {
        // Registers the channel under SexMyApplication.channelId at low importance; registering
        // the same id again updates it rather than adding a second channel.
        val channel = NotificationChannel(SexMyApplication.channelId, "MP3 Download", NotificationManager.IMPORTANCE_LOW)
        channel.description = "MP3 Download"
        obtainNotificationManager().createNotificationChannel(channel)
        return channel
    }

    init {

        // Callbacks for the running task. Each one clears task; they differ in whether they also
        // clear url, leave the foreground state or post a notification.
        listener = object : DownloadListener2 {
            override fun onProgress(progress: Int) {
                // Reuses id 1, the foreground notification id, so the ongoing notification is
                // replaced in place; for example, progress 42 shows "42%" and a bar at 42 of 100.
                obtainNotificationManager().notify(1, buildNotification("Downloading...", progress))
                if (progressDialog != null) {
                    progressDialog?.progress = progress
                }
            }

            override fun onDownloadSuccess() {
                // Clearing both task and url lets the next startDownload begin a new download.
                task = null
                url = null
                // The dialog belongs to the activity, so it is only dismissed while that activity
                // is still alive.
                if (activity != null && !activity!!.isFinishing && progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
                stopForeground(true)
                Toast.makeText(this@SexDownloadMusicService, "Download Success", Toast.LENGTH_SHORT).show()
                obtainNotificationManager().cancel(1)
            }

            override fun onDownloadFailed() {
                url = null
                task = null
                if (activity != null && !activity!!.isFinishing && progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
                // Leaves the foreground state and clears id 1 first, then posts a fresh id 1
                // notification. With progress -1 it carries only the title, and since it is no
                // longer the foreground notification it stays after stopForeground.
                stopForeground(true)
                obtainNotificationManager().cancel(1)
                obtainNotificationManager().notify(1, buildNotification("Download Failed", -1))
                Toast.makeText(this@SexDownloadMusicService, "Download Failed", Toast.LENGTH_SHORT).show()
            }

            override fun onPaused() {
                // Clears only task, leaving url set, and dismisses the dialog whether or not it is
                // showing.
                task = null
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                Toast.makeText(this@SexDownloadMusicService, "Paused", Toast.LENGTH_SHORT).show()
            }

            override fun onCanceled() {
                task = null
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                // Unlike the pause case, this also leaves the foreground state and removes the
                // ongoing notification.
                stopForeground(true)
                Toast.makeText(this@SexDownloadMusicService, "Canceled", Toast.LENGTH_SHORT).show()
            }
        }

        // One binder per service instance, handed to every client by onBind.
        binder = DownloadBinder()
    }

    /**
     * On O and later, each call registers the channel again and clears its sound before the
     * notification is built.
     */
    private fun buildNotification(title: String, progress: Int): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel = createChannel()
            // Configure the notification channel.
            channel.setSound(null, null)
            obtainNotificationManager().createNotificationChannel(channel)
        }
        val intent = Intent(this, SexMainActivity::class.java)
        // Tapping the notification opens SexMainActivity.
        val pi = PendingIntent.getActivity(this, 0, intent, 0)
        // Throws if the application has not set channelId.
        val channelId = SexMyApplication.channelId!!
        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
        builder.setContentIntent(pi)
        builder.setContentTitle(title)
        // Only positive progress adds the percentage text and a determinate bar out of 100; 0
        // (start) and -1 (failure) show the title alone.
        if (progress > 0) {
            builder.setContentText("$progress%")
            builder.setProgress(100, progress, false)
        }
        return builder.build()
    }

    inner class DownloadBinder : Binder() {
        /**
         * context and activity are replaced on every call, even when a download is already running
         * and the call is otherwise ignored. A new download starts only while url is null. The
         * task is executed with the url, the service goes foreground with an empty progress
         * notification on id 1, and the dialog is shown, so activity must be non-null for that
         * last step.
         */
        fun startDownload(url: String, artistName: String, songName: String, iconUrl: String?, activity: AppCompatActivity?, downloadFilter: String?) {
            this@SexDownloadMusicService.context = activity
            this@SexDownloadMusicService.activity = activity
            if (this@SexDownloadMusicService.url == null) {
                this@SexDownloadMusicService.url = url
                task = DownloadTask2(listener, artistName, songName, iconUrl, activity, downloadFilter)
                task!!.execute(this@SexDownloadMusicService.url)
                startForeground(1, buildNotification("Downloading...", 0))
                Toast.makeText(this@SexDownloadMusicService, "Downloading...", Toast.LENGTH_SHORT).show()
                showProgressDialog()
            }
        }

        /**
         * Saves the cover as "<first singer>-<song name>" in DownloadMusic/Album on external
         * storage; for example, singer A and song B give A-B, and with no singer the name starts
         * with "-". The request runs on an AsyncTask, so this call returns at once.
         */
        fun downloadCover(qqMusic: SexQq) {
            val parentPath: String = Environment.getExternalStorageDirectory().toString() + "/DownloadMusic/Album"
            val fileName: String = (qqMusic.singer?.firstOrNull()?.name ?: "") + "-" + qqMusic.songname
            val coverFile = File(parentPath, fileName)
            // Rejects names whose canonical path leaves the album folder, such as one with "../"
            // segments, before any network call.
            if (!isInsideFolder(File(parentPath), coverFile)) {
                LogHelper.logError(logTag, "Cover path outside album folder: $fileName")
                return
            }
            val coverUrl = QqMusicApi.coverUrl(qqMusic.albummid)
            object : AsyncTask<Void, Void, Void?>() {
                override fun doInBackground(vararg params: Void): Void? {
                    // Derived from the shared application client, so it keeps that client's
                    // connection pool and settings.
                    val client: OkHttpClient = SexMyApplication.okHttpClient.newBuilder().build()
                    val request = Request.Builder().url(coverUrl).build()
                    try {
                        val response: Response? = client.newCall(request).execute()
                        if (response != null && response.isSuccessful) {
                            // Skip the download when the cover on disk already has the remote size
                            if (coverFile.exists()) {
                                val length = coverFile.length()
                                val body: ResponseBody? = response.body()
                                // A null body becomes false, which fails the Long check below and
                                // falls through to a fresh save. OkHttp reports -1 for an unknown
                                // length, which never equals a file length, so that case
                                // re-downloads too.
                                val contentLength: Any = body?.contentLength() ?: false
                                // Example: a 52000-byte file on disk and a reported length of
                                // 52000 return early without rewriting.
                                if (contentLength is Long && length == contentLength) {
                                    // Closing the unused response releases its connection on the
                                    // skip path.
                                    response.close()
                                    return null
                                }
                            }
                            // Hands the open response to FileSaver along with the folder and file
                            // name.
                            FileSaver.saveResponse(response, parentPath, fileName, "")
                        } else {
                            // Unsuccessful responses are closed without writing anything.
                            response?.close()
                        }
                    } catch (e: Exception) {
                        // Errors are only logged; the caller gets no result or callback either
                        // way.
                        e.printStackTrace()
                        LogHelper.logError(logTag, e.message)
                    }
                    return null
                }
            }.execute()
        }

        /**
         * Compares canonical paths, so "." and ".." segments and symlinks are resolved first. The
         * trailing separator keeps a sibling such as Album2 from matching Album, and an
         * IOException while resolving counts as outside.
         */
        private fun isInsideFolder(base: File, file: File): Boolean {
            return try {
                file.canonicalPath.startsWith(base.canonicalPath + File.separator)
            } catch (e: IOException) {
                false
            }
        }

        /**
         * Lets a bound client reach the service itself, for example to call isDialogShowing or
         * dismissDialog.
         */
        val service: SexDownloadMusicService
            get() = this@SexDownloadMusicService

    }

    /**
     * Replaces progressDialog with a new horizontal dialog running from 0 to 100 on context. The
     * user cannot dismiss it, so it closes only through the listener, onDestroy or dismissDialog.
     * context must already be set, which startDownload does before calling this.
     */
    fun showProgressDialog() {
        progressDialog = ProgressDialog(context)
        //设置弹窗标题
        progressDialog!!.setTitle("downloading")
        progressDialog!!.progress = 0
        //设置弹窗进度条最大值
        progressDialog!!.max = 100
        //设置点击外部区域是否可以取消弹窗
        progressDialog!!.setCanceledOnTouchOutside(false)
        //设置按返回键是否可以取消弹窗
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL)
        //设置弹窗进度条图片
        progressDialog!!.setProgressDrawable(context!!.resources.getDrawable(R.drawable.sex_custom_progress_bar))
        progressDialog!!.show()
    }

    override fun onDestroy() {
        // Closes a still-visible dialog so it does not outlive the service.
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
        stopSelf()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    fun isDialogShowing(): Boolean {
        return if (progressDialog != null) {
            progressDialog!!.isShowing
        } else {
            false
        }
    }

    /**
     * Dismisses without checking isShowing; it does nothing while no dialog has been created.
     */
    fun dismissDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }
}
