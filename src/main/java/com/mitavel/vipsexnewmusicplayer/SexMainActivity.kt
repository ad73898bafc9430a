/*
 * Builds the main screen: a two-page ViewPager holding a search fragment and a free-mp3s fragment,
 * a side drawer that starts other activities, and a bottom navigation bar kept in step with the
 * pager both ways. Tapping a bottom tab moves the pager, and a page change, by swipe or by tab,
 * checks the matching tab in onPageSelected. onCreate also creates the download notification
 * channel and requests storage permission. Depending on the app config, it shows an update dialog
 * or, at random, a feedback dialog. onResume registers the activity with the playback service, and
 * the back key either goes to the base class handler or sends the user to the home screen without
 * finishing.
 */
package com.mitavel.vipsexnewmusicplayer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexSearchQqVipFragment
import com.mitavel.vipsexnewmusicplayer.dsexfeedback.SexFeedbackDialogVipFragment
import com.mitavel.vipsexnewmusicplayer.dsexfeedback.SexFeedbackVipActivity
import com.mitavel.vipsexnewmusicplayer.dvsexdownload.SexMyDownloadVipActivity
import com.mitavel.vipsexnewmusicplayer.mediasession.playbacklistener.OnItemClickListener
import com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s.SexMyFreeMp3sFragment
import com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s.SexMyWebDownloadActivity
import com.mitavel.vipsexnewmusicplayer.sexui.mediasexplaerui.SexBaseMusicMediaPlayerActivity
import com.mitavel.vipsexnewmusicplayer.util.AppStoreUtils
import com.mitavel.vipsexnewmusicplayer.util.ConnectionUtils
import com.mitavel.vipsexnewmusicplayer.util.LogHelper
import com.mitavel.vipsexnewmusicplayer.util.RandomChance
import com.mitavel.vipsexnewmusicplayer.util.UpdateDialog
import com.gyf.barlibrary.ImmersionBar
import com.virgo.VirgoX

class SexMainActivity : SexBaseMusicMediaPlayerActivity(), ViewPager.OnPageChangeListener, OnItemClickListener {


    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mNavigationView: NavigationView
    private lateinit var ivNavMenu: ImageView
    private lateinit var ivVipTip: ImageView
    private lateinit var mBottomNavigationView: BottomNavigationView
    private lateinit var viewPager: ViewPager
    /**
     * The bottom-menu item that onPageSelected checked most recently; it stays null until the
     * first page change.
     */
    private var selectedMenuItem: MenuItem? = null
    private lateinit var tvMaJiaBao: TextView

    private var TAG = LogHelper.makeLogTag(SexMainActivity::class.java)

    private val searchQqFragmentTag = "SEARCH_QQ_FRAGMENT"
    private val searchQqFragmentTagAlt = "SEARCH_QQ_FRAGMENT"

    /**
     * Both fragments are created with the activity, and their pager positions come from the order
     * they are added in onCreate.
     */
    private var searchQqFragment = SexSearchQqVipFragment()

    private var freeMp3sFragment = SexMyFreeMp3sFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sex_vip_activity_main)
        VirgoX.init(this)
        // The channel exists before any download notification can be posted; below Android O the
        // call does nothing.
        createNotificationChannel()
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        // The empty title keeps the toolbar from showing the activity label.
        toolbar.title = ""
        setSupportActionBar(toolbar)

        // The list order sets the page indices: 0 is the search fragment and 1 is the free-mp3s
        // fragment, which match the setCurrentItem(0) and setCurrentItem(1) calls in the bottom
        // bar listener.
        val fragments = ArrayList<Fragment>()
        fragments.add(searchQqFragment)
        fragments.add(freeMp3sFragment)
        val pagerAdapter = SexBottomViewFragmentAdapter(supportFragmentManager, fragments)
        viewPager = this.findViewById(R.id.viewpager)
        viewPager.setAdapter(pagerAdapter)
        // With this registration, swiping pages calls onPageSelected, which keeps the bottom bar's
        // checked tab in step.
        viewPager.addOnPageChangeListener(this)
        requestStoragePermission()
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mNavigationView = findViewById(R.id.navigation_view)
        // A null tint list shows the drawer icons in their own colours instead of a single tint.
        mNavigationView.setItemIconTintList(null)
        mNavigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.menu_nav_feedback -> {
                        // The drawer is looked up again by id here; it is the same view held in
                        // mDrawerLayout.
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                        startActivity(Intent(this@SexMainActivity, SexFeedbackVipActivity::class.java))
                    }
                    R.id.menu_nav_my_download -> {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                        startActivity(Intent(this@SexMainActivity, SexMyDownloadVipActivity::class.java))
                    }
                    R.id.menu_nav_my_free_mp3s_download -> {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                        startActivity(Intent(this@SexMainActivity, SexMyWebDownloadActivity::class.java))
                    }
                    R.id.menu_nav_to_vip_app -> {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                        // The store is opened only when the config supplies a vipID; otherwise the
                        // item only closes the drawer.
                        if (SexMyApplication.getAppConfig().vipID != null) {
                            AppStoreUtils.openAppStore(this@SexMainActivity, SexMyApplication.getAppConfig().vipID)
                        }
                    }
                }
                // Returning false leaves the tapped drawer item unhighlighted, because each item
                // opens another screen.
                return false
            }

        })
        // This must come after setContentView because it looks the view up by id.
        hideMaJiaBaoTip()
        ivNavMenu = findViewById(R.id.iv_lf_icon)
        ivNavMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mDrawerLayout.openDrawer(mNavigationView, true)
            }

        })
        ivVipTip = findViewById(R.id.iv_right_icon)
        ivVipTip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@SexMainActivity, SexVipAppDownloadActivity::class.java))
                // The new screen slides up, and the current one has no exit animation.
                overridePendingTransition(R.anim.sex_fragment_slide_up, 0)
            }

        })
        mBottomNavigationView = findViewById(R.id.bottom_nav)
        mBottomNavigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.bottom_tab_nav_qq_search -> {
                        viewPager.setCurrentItem(0)

                        // Returning true lets the bottom bar mark this tab as checked.
                        return true
                    }
                    R.id.bottom_tab_nav_web_search -> {
                        viewPager.setCurrentItem(1)
                        return true
                    }
                }
                // Any other item id is rejected, so the checked tab does not change.
                return false
            }
        })
        if (SexMyApplication.getAppConfig().showUpdate) {
            val updateDialog = UpdateDialog(this)
            updateDialog.show()
        }

        // The feedback dialog needs both a random hit at the configured probability and a live
        // connection. The check runs on every onCreate, including recreation after a configuration
        // change.
        if (RandomChance.isRandomHit(SexMyApplication.getAppConfig().feedbackProbability) &&
                ConnectionUtils.isConnected(this)
        ) {
            showFeedbackDialog()
        }

    }

    override fun onStart() {
        super.onStart()
    }

    private fun hideMaJiaBaoTip() {
        tvMaJiaBao = findViewById(R.id.tv_sex_vip_majia_placeholder)
        tvMaJiaBao.setVisibility(View.GONE)
    }

    override fun onStop() {
        super.onStop()
        LogHelper.log(TAG, "onStop")
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Registration happens on every resume. When the binder or its service is null, no
        // listener is added.
        val binder = getPlayBinder()
        binder?.service?.addListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ImmersionBar state for this activity is released when the activity is destroyed.
        ImmersionBar.with(this)
            .destroy()
        LogHelper.log(TAG, "onDestroy")
    }


    private fun requestStoragePermission() {
        // Runtime permissions exist only from Android M, so earlier versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts notifications on this channel without sound.
            val channel = NotificationChannel(
                SexMyApplication.getNotificationChannelId(), "downloadmusic",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "download"
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )!!
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Codes 1 and 2 behave the same. If the first permission is denied, a toast appears and
        // the activity finishes. An empty result array, as with a cancelled request, leaves the
        // activity running.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        this,
                        "Rejecting the necessary permissions, app will not work",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
            2 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        this,
                        "Rejecting the necessary permissions, app will not work",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
        }
    }

    override fun onPageScrolled(
        position: Int, positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Example: on the first swipe from page 0 to page 1, selectedMenuItem is null, so item 0 is
     * unchecked, then item 1 is checked and stored. On a swipe back to 0, the stored item 1 is
     * re-checked first, then item 0 is checked and stored.
     */
    override fun onPageSelected(position: Int) {
        if (selectedMenuItem != null) {
            selectedMenuItem!!.setChecked(true)
        } else {
            mBottomNavigationView.getMenu().getItem(0).setChecked(false)
        }
        val item = mBottomNavigationView.getMenu().getItem(position)
        item.setChecked(true)
        selectedMenuItem = item
    }

    override fun onPageScrollStateChanged(state: Int) {

    }


    private fun showFeedbackDialog() {
        val dialog = SexFeedbackDialogVipFragment()
        dialog.show(this.supportFragmentManager, "SexFeedbackDialogVipFragment")
    }

    override fun onBackPressed() {
        // If the inherited handlesBackPress flag is set, the press is passed to handleBackPress.
        if (handlesBackPress) {
            handleBackPress()
        } else {
            // Launching the home screen puts the app in the background and leaves this activity
            // alive instead of finishing it.
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            startActivity(homeIntent)
        }
    }
}
