/*
 * Screen for sending free-text feedback, saved to Bmob as a FeedbackInfo together with the package
 * name, device product, Android release and a fixed version string. The submit button refuses
 * empty text and otherwise builds and saves the record. The save reports back asynchronously
 * through FeedbackSaveListener. On success it shows a toast and leaves the screen. On failure it
 * shows an error and keeps the screen open. The back icon goes through onBackPressed.
 */
package com.mitavel.vipsexnewmusicplayer.dsexfeedback

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener
import com.mitavel.vipsexnewmusicplayer.R
import com.mitavel.vipsexnewmusicplayer.model.FeedbackInfo
import com.mitavel.vipsexnewmusicplayer.util.LogHelper
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils

/**
 * 该类用于用户的反馈，BUG报告收集
 *
 */

class SexFeedbackVipActivity : AppCompatActivity() {
    private val tag = LogHelper.makeLogTag(SexFeedbackVipActivity::class.java)
    private lateinit var etFeedbackText: EditText
    private lateinit var ivBack: ImageView
    private lateinit var submitButton: Button
    private lateinit var tvMaJiaBao: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.sex_vip_activity_feeback)
        etFeedbackText = findViewById(R.id.et_feedback)

        ivBack = findViewById(R.id.iv_lf_icon)
        ivBack.setOnClickListener { onBackPressed() }

        // Must come after setContentView, because it looks up a view in that layout.
        hidePlaceholder()

        submitButton = findViewById(R.id.btn_submit)
        submitButton.setOnClickListener(
                View.OnClickListener {
                    val feedbackText: String = etFeedbackText.text.toString()
                    // Only an exactly empty string is refused, so text made only of spaces is
                    // still sent.
                    if (feedbackText == null || feedbackText == "") {
                        ToastUtils.show(this@SexFeedbackVipActivity, "Please fill in your specific feedback and we will process it as soon as possible.")
                    } else {
                        // save() runs asynchronously. Its result closes the screen on success and
                        // keeps the text for another try on failure.
                        submitFeedback(feedbackText)
                    }
                })

    }

    private fun hidePlaceholder(){
        tvMaJiaBao = findViewById(R.id.tv_sex_vip_majia_placeholder)
        tvMaJiaBao.visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun submitFeedback(feedbackText: String) {
        val feedbackInfo = FeedbackInfo()
        feedbackInfo.applicationId = applicationContext.packageName
        feedbackInfo.deviceType = android.os.Build.PRODUCT	//获取手机的型号 设备名
        feedbackInfo.feedbackText = feedbackText
        feedbackInfo.systemVersion = android.os.Build.VERSION.RELEASE //获取手机的版本 4.4.2 或
        // The version is a fixed literal, not read from the installed package.
        feedbackInfo.versionNme = "1.0.2"
        feedbackInfo.save(FeedbackSaveListener())
    }


    /**
     * Result callback for the Bmob save. objectId is the new object id when e is null.
     */
    private inner class FeedbackSaveListener :  SaveListener<String>() {
        /**
         * Bmob calls this when the save ends. A null e means success, and objectId then holds the
         * new record's id.
         */
        override fun done(objectId : String?, e : BmobException?) {
            logResult(objectId, e)
        }

        fun logResult(objectId: String?, e: BmobException?) {
            if (e == null) {
                LogHelper.d("bmob", "发送反馈数据成功")
                ToastUtils.show(this@SexFeedbackVipActivity, "Feedback sent successfully")
                // onBackPressed only calls super, so after a successful send it closes the screen
                // like the back key.
                onBackPressed()
            } else {
                // Logs the error message and code. The activity stays open, so the user can submit
                // again.
                LogHelper.d("bmob", "失败：" + e.message + "," + e.errorCode)
                ToastUtils.showError(this@SexFeedbackVipActivity)
            }
        }
    }




}
