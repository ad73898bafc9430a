/*
 * Checks the main screen: toolbar, two-page pager synced with the bottom bar, drawer and its
 * entries, the VIP icon, the update and feedback dialogs, the storage permission and back. The app
 * config is a shared object, so each test first resets it and then changes only the fields it
 * tests before launching. Started activities are read one at a time from a queue, so tests drain
 * intents left from launch before checking the next one.
 */
package com.mitavel.vipsexnewmusicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mitavel.vipsexnewmusicplayer.dsexfeedback.SexFeedbackVipActivity;
import com.mitavel.vipsexnewmusicplayer.dvsexdownload.SexMyDownloadVipActivity;
import com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s.SexMyWebDownloadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Shared app-wide config read by the screen at launch, so changes take effect on the next
     * launch.
     */
    private final SexMyApplication.AppConfig config = SexMyApplication.Companion.getAppConfig();

    @Before
    public void quietConfig() {
        config.setVipID(null);
        config.setShowUpdate(false);
        // With no VIP id, no update dialog and the largest feedback probability, launches show no
        // extra dialogs unless a test asks for them; the feedback test sets 1 to force the dialog.
        config.setFeedbackProbability(Integer.MAX_VALUE);
    }

    private SexMainActivity launch() {
        SexMainActivity activity = Robolectric.buildActivity(SexMainActivity.class).setup().get();
        // Idling runs work the activity posted during startup, such as dialogs and fragments.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Intent next(SexMainActivity activity) {
        // Removes and returns the next started intent, so calling it just to discard one is how
        // earlier intents are cleared.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherShowsToolbarTabsDrawerAndBottomBar() {
        SexMainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        BottomNavigationView bar = activity.findViewById(R.id.bottom_nav);
        // Picking the second bottom tab moves the pager to page 1, and moving the pager back
        // checks the first tab.
        bar.setSelectedItemId(R.id.bottom_tab_nav_web_search);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertTrue(bar.getMenu().getItem(0).isChecked());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // A one-element array lets the anonymous listener record the drawer state.
        int[] drawerState = {-1};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        activity.findViewById(R.id.iv_lf_icon).performClick();
        // The drawer is still settling because its animation has not run, which shows the left
        // icon opened it.
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_sex_vip_majia_placeholder).getVisibility());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Startup creates the app's notification channel.
        assertNotNull(manager.getNotificationChannel(SexMyApplication.Companion.getNotificationChannelId()));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        SexMainActivity activity = launch();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Discards the intent left from launch so the next read belongs to the drawer entry.
        next(activity);
        navigation.getMenu().performIdentifierAction(R.id.menu_nav_feedback, 0);
        assertEquals(SexFeedbackVipActivity.class.getName(), next(activity).getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.menu_nav_my_download, 0);
        assertEquals(SexMyDownloadVipActivity.class.getName(), next(activity).getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.menu_nav_my_free_mp3s_download, 0);
        assertEquals(SexMyWebDownloadActivity.class.getName(), next(activity).getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.menu_nav_to_vip_app, 0);
        // With no VIP id the VIP entry starts nothing; with one it opens the store page for that
        // id.
        assertNull(next(activity));
        config.setVipID("com.example.vip");
        navigation.getMenu().performIdentifierAction(R.id.menu_nav_to_vip_app, 0);
        assertEquals("market://details?id=com.example.vip", next(activity).getDataString());
    }

    @Test
    public void vipIconOpensVipScreenWhichOpensTheStore() {
        config.setVipID("com.example.vip");
        SexMainActivity activity = launch();
        next(activity);
        activity.findViewById(R.id.iv_right_icon).performClick();
        Intent intent = next(activity);
        assertEquals(SexVipAppDownloadActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent builds the VIP screen, whose button leads to the same store page.
        SexVipAppDownloadActivity vip = Robolectric.buildActivity(SexVipAppDownloadActivity.class, intent).setup().get();
        vip.findViewById(R.id.btn_vip_download).performClick();
        assertEquals("market://details?id=com.example.vip", shadowOf(vip).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateDialogShowsOnlyWhenConfigured() {
        SexMainActivity activity = launch();
        // With showUpdate off no dialog exists at all.
        assertNull(ShadowDialog.getLatestDialog());
        config.setShowUpdate(true);
        activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + activity.getPackageName(), next(activity).getDataString());
    }

    @Test
    public void feedbackDialogShowsAtItsChanceOnlyWhileConnected() {
        // Probability 1 shows the feedback dialog on launch; with no active network it is not
        // shown even at that chance.
        config.setFeedbackProbability(1);
        SexMainActivity activity = launch();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SexFeedbackDialogVipFragment"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = launch();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SexFeedbackDialogVipFragment"));
    }

    @Test
    public void refusedStoragePermissionFinishes() {
        SexMainActivity activity = launch();
        // Launch requests write access to external storage first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answering request code 1 with a denial shows the toast and finishes the activity.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Rejecting the necessary permissions, app will not work", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesHome() {
        SexMainActivity activity = launch();
        next(activity);
        // Back starts the home screen instead of finishing the activity.
        activity.onBackPressed();
        Intent home = next(activity);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
