/*
 * Checks the feedback screen against a file-backed store: a submission appends one JSON line with
 * device fields, logs under tag "bmob", toasts and closes the screen. An empty text is refused
 * before anything is stored, a failing store keeps the screen open, and the back icon closes it.
 */
package com.mitavel.vipsexnewmusicplayer;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.mitavel.vipsexnewmusicplayer.dsexfeedback.SexFeedbackVipActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File store;
    private SexFeedbackVipActivity activity;

    @Before
    public void open() {
        // The store path is set as a system property before the activity is built, so each test
        // writes into its own temporary folder.
        store = new File(folder.getRoot(), "feedback.jsonl");
        System.setProperty("bmob.store", store.getPath());
        activity = Robolectric.buildActivity(SexFeedbackVipActivity.class).setup().get();
    }

    private void submit(String text) {
        ((EditText) activity.findViewById(R.id.et_feedback)).setText(text);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    private String lastBmobLog() {
        // Takes the last message logged under tag "bmob", which is how success or failure of the
        // store is read.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("bmob");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void feedbackIsStoredWithItsDeviceFields() throws Exception {
        submit("The search is slow");
        List<String> lines = Files.readAllLines(store.toPath());
        // Each submission adds exactly one line to the store.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"feedbackText\":\"The search is slow\""));
        assertTrue(lines.get(0).contains("\"applicationId\":\"" + activity.getPackageName() + "\""));
        // The field name "versionNme" is checked as the store writes it.
        assertTrue(lines.get(0).contains("\"versionNme\":\"1.0.2\""));
        assertEquals("发送反馈数据成功", lastBmobLog());
        assertEquals("Feedback sent successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyTextIsRefused() {
        submit("");
        assertEquals("Please fill in your specific feedback and we will process it as soon as possible.", ShadowToast.getTextOfLatestToast());
        // Refusal happens before any write, so the store file is never created.
        assertFalse(store.exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storeThatFailsIsLoggedAndTheScreenStays() {
        // Pointing the store at a directory makes the write fail, which must log the failure
        // prefix and show the general error toast.
        System.setProperty("bmob.store", folder.getRoot().getPath());
        submit("Crash on start");
        assertTrue(lastBmobLog().startsWith("失败："));
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backIconCloses() {
        activity.findViewById(R.id.iv_lf_icon).performClick();
        assertTrue(activity.isFinishing());
    }
}
