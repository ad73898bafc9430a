package com.mitavel.vipsexnewmusicplayer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mitavel.vipsexnewmusicplayer.util.AppStoreUtils

/**
 * Shows the VIP app (the configured vipID) and opens its page in the app store.
 */
class SexVipAppDownloadActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sex_vip_activity_vip_app)
        val vipID = SexMyApplication.getAppConfig().vipID
        findViewById<TextView>(R.id.tv_vip_app).text = vipID ?: "No VIP app yet"
        findViewById<ImageView>(R.id.iv_lf_icon).setOnClickListener { finish() }
        val downloadButton = findViewById<Button>(R.id.btn_vip_download)
        downloadButton.isEnabled = vipID != null
        downloadButton.setOnClickListener { AppStoreUtils.openAppStore(this, vipID) }
    }
}
