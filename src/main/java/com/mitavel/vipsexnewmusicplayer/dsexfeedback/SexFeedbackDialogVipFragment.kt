package com.mitavel.vipsexnewmusicplayer.dsexfeedback

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

/**
 * Asks for feedback and leads to the feedback screen.
 */
class SexFeedbackDialogVipFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle("Feedback")
            .setMessage("Tell us what you think of the app, or what went wrong.")
            .setPositiveButton("Feedback") { _, _ ->
                startActivity(Intent(requireContext(), SexFeedbackVipActivity::class.java))
            }
            .setNegativeButton("Later", null)
            .create()
    }
}
