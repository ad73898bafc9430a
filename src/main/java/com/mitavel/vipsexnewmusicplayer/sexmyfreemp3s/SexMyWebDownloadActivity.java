/*
 * Lists audio files saved in the web-download folder and lets the user play them, delete them or
 * set them as ringtones. scanLocalSongs reads the folder in onCreate, keeps only plain files and
 * sorts them with FileSaver.sortFiles. It turns each file into a LOCAL SexQq, with singer and song
 * name taken from the file name and a cover path when a matching file exists in the album folder.
 * The adapter shares the songs list, so changes to songs are paired with adapter notify calls.
 * Taps go to onSongClick, which gives the whole list to the play service before playing, and the
 * more menu leads to the ringtone or delete paths.
 */
package com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.mitavel.vipsexnewmusicplayer.R;
import com.mitavel.vipsexnewmusicplayer.SexMyApplication;
import com.mitavel.vipsexnewmusicplayer.SexSimpleBackgroundPlayService;
import com.mitavel.vipsexnewmusicplayer.adapter.listener.OnItemClickListener;
import com.mitavel.vipsexnewmusicplayer.dvsexdownload.SongActionListener;
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;
import com.mitavel.vipsexnewmusicplayer.sexui.mediasexplaerui.SexBaseMusicMediaPlayerActivity;
import com.mitavel.vipsexnewmusicplayer.util.FileSaver;
import com.mitavel.vipsexnewmusicplayer.util.LogHelper;
import com.mitavel.vipsexnewmusicplayer.util.RandomChance;
import com.mitavel.vipsexnewmusicplayer.util.RateLimiter;
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SexMyWebDownloadActivity extends SexBaseMusicMediaPlayerActivity implements OnItemClickListener, SongActionListener, SexMyDownloadWebRecyclerViewAdapter.OnMoreClickListener {
    private RecyclerView recyclerView;
    private ImageView backButton;
    private ImageView downloadDirButton;
    private SexMyDownloadWebRecyclerViewAdapter adapter;
    String logTag = LogHelper.getTag(SexMyWebDownloadActivity.class);
    private List<SexQq> songs = new ArrayList<>();
    private SexSimpleBackgroundPlayService.LocalBinder playServiceBinder = (new SexSimpleBackgroundPlayService()).new LocalBinder();
    private int popupProbability = SexMyApplication.adHolder.getConfig().getPopupProbability();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.sex_activity_my_web_download);

        recyclerView = findViewById(R.id.rv_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.iv_lf_icon);
        downloadDirButton = findViewById(R.id.iv_right_icon);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter receives the songs list itself, cast to ArrayList, which holds because the
        // field is created as one. scanLocalSongs refills this same list, so the field must keep
        // pointing to the same object.
        adapter = new SexMyDownloadWebRecyclerViewAdapter((ArrayList<SexQq>) songs);
        adapter.notifyDataSetChanged();

        toolbar.setTitle("");
        setSupportActionBar(toolbar);


        // scanLocalSongs calls adapter.notifyDataSetChanged, so the adapter must exist before this
        // call. It is attached to the RecyclerView right after.
        scanLocalSongs();
        recyclerView.setAdapter(this.adapter);
        this.adapter.setOnItemClickListener(this);
        this.adapter.setOnMoreClickListener(this);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.downloadDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SexMyWebDownloadActivity.this);
                builder.setTitle("Download Dir")
                        .setMessage("If you want to find the downloaded music.Please go to system's File app and find downloaded music in DownloadMusic/WebDownload folder")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create()
                        .show();
            }
        });
    }
    @Override
    protected void onStop() {
        super.onStop();
        LogHelper.log(this.logTag, "onStop");
    }
    @Override
    protected void onStart() {
        super.onStart();
        // getPlayBinder is null until the service is bound, and then no listener is added.
        // Otherwise this activity registers for song events from the service.
        if(getPlayBinder() != null) {
            getPlayBinder().getService().addListener(this);
        }
        SexMyApplication.InterstitialAdHolder interstitialAd = SexMyApplication.adHolder;
            if (null != null) {
            interstitialAd = SexMyApplication.adHolder;

        } else {
            Log.d("AdMobTestMain", "The interstitial wasn't loaded yet.Ad show delayed");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        SexMyApplication.InterstitialAdHolder interstitialAd = SexMyApplication.adHolder;
                    if (null != null) {
                            interstitialAd = SexMyApplication.adHolder;

                        } else {
                        Log.d("AdMobTest", "The interstitial wasn't loaded yet.");
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.log(this.logTag, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.log(this.logTag, "onResume");
    }
       public void scanLocalSongs() {
            File dirFile = new File(FileSaver.getWebDownloadDir());
            // When the folder does not exist, songs and the adapter keep their old contents.
            if (dirFile.exists()) {
                File[] files = dirFile.listFiles();
                List<File> fileList = new ArrayList(Arrays.asList(files));
                // The i-- after each removal makes the next pass check the element that moved into
                // slot i. For [dirA, dirB, f.mp3], i=0 removes dirA, i goes to -1 and then back to
                // 0, dirB is removed from slot 0, and only f.mp3 stays.
                for (int i = 0; i < fileList.size(); i++) {
                    if (!fileList.get(i).isFile()) {
                        fileList.remove(i);
                        i--;
                    }
                }
                files = FileSaver.sortFiles(fileList.toArray(new File[fileList.size()]));
                // songs is cleared only after the listing, so a rescan replaces the list instead
                // of adding to it.
                this.songs.clear();
                for (File file : files) {
                    SexQq song = new SexQq();
                    List<SexQq.Singer> singerList = new ArrayList();
                    // Singer is an inner class of SexQq, so each singer is created through its
                    // song instance.
                    SexQq.Singer singer = song.new Singer();
                    // File names are expected as "singer-songname.ext"
                    String[] names = file.getName().split("-");
                    // "Artist-Title.mp3" gives singer "Artist" and song name "Title". With
                    // "A-B-C.mp3" only the first two pieces are read, so the name becomes "B".
                    // Text after the first dot of the second piece is also cut. A name without a
                    // hyphen is all song name: "Title.mp3" gives no singer and song name "Title".
                    singer.setName(names.length > 1 ? names[0] : "");
                    song.setSongname(names[Math.min(1, names.length - 1)].split("\\.")[0]);
                    song.setLocalPath(file.getPath());
                    // For "Artist-Title.mp3" this gives "Artist-Title", and the cover is looked up
                    // in the album folder under that name with no extension. A name without a dot
                    // is used whole. If substring throws, the name stays empty and an error toast
                    // shows.
                    String name_exclude_suffix = "";
                    if(file.getName().contains(".")){
                        try {
                            name_exclude_suffix = file.getName().substring(0, file.getName().lastIndexOf("."));
                        } catch (Exception e) {

                            e.printStackTrace();
                            ToastUtils.showError(SexMyWebDownloadActivity.this);
                        }
                    }else{
                        name_exclude_suffix = file.getName();
                    }

                    File albumFile = new File(FileSaver.getAlbumDir(), name_exclude_suffix);
                    if (albumFile.exists()) {
                        song.setAlbumLocalPath(albumFile.getPath());
                    }
                    // Each entry is marked LOCAL and carries exactly one singer, whose name may be
                    // empty.
                    song.setType(SexQq.Type.LOCAL);
                    singerList.add(singer);
                    song.setSinger(singerList);
                    this.songs.add(song);
                }
                this.adapter.notifyDataSetChanged();
            }
        }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onMoreClick uses to open the write-settings screen. On API 23
        // and up, canWrite reports whether the user granted the permission there.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.System.canWrite(getApplicationContext())) {
                ToastUtils.show(getApplicationContext(), "No ringtones can be set without permission");
            } else {
                ToastUtils.show(getApplicationContext(), "The permission settings are successful, you can set the ringtone now");
            }
        }

    }

    @Override
    public void onMoreClick(final SexQq song, final int position) {
        final String path = song.getLocalPath();
        new AlertDialog.Builder(this).setItems(R.array.qq_download_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 of R.array.qq_download_more sets the ringtone, item 1 deletes the song,
                // and any other index does nothing.
                switch (which) {
                    case 0:
                        // Writing system settings needs a runtime grant only from Android M. Below
                        // M, or once granted, the ringtone is set at once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(SexMyWebDownloadActivity.this.getApplicationContext())) {
                            FileSaver.setRingtone(SexMyWebDownloadActivity.this, path, song.getSongname());
                            return;
                        }

                        ToastUtils.show(SexMyWebDownloadActivity.this, "Missing permission, please grant permission and set ringtone again");
                        // Without the grant, this opens the system write-settings screen for this
                        // package. Its result returns to onActivityResult with request code 1.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + SexMyWebDownloadActivity.this.getApplicationContext().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SexMyWebDownloadActivity.this.startActivityForResult(intent, 1);
                        return;
                    case 1:
                        SexMyWebDownloadActivity.this.showDeleteConfirm(song, position);
                        return;
                    default:
                        return;
                }
            }
        }).show();
    }

    @Override
    public void onSongClick(SexQq song) {
        // A song with no local path cannot play, so only the unavailable toast shows.
        if (song == null || song.getLocalPath() == null) {
            ToastUtils.showSongUnavailable(this);
        } else {
            // RateLimiter skips a play that comes too soon after the last one, but the song-name
            // toast still shows.
            if (!(RateLimiter.INSTANCE.isTooSoon())) {
                if (getPlayBinder() != null) {
                    // The service gets the full list so its playlist matches this screen. playSong
                    // receives the index of the first element equal to song, or -1 if there is
                    // none.
                    getPlayBinder().getService().setPlaylist(this.songs);
                }

                playSong(song, this.songs.indexOf(song));
            }
            ToastUtils.showSongName(this, song.getSongname());
        }


        SexMyApplication.InterstitialAdHolder interstitialAd = SexMyApplication.adHolder;
            if (null != null) {
            interstitialAd = SexMyApplication.adHolder;
            if (RandomChance.INSTANCE.isRandomHit(this.popupProbability)) {

            }
        } else {
            Log.d("AdMobTestClick", "The interstitial wasn't loaded yet.");
        }
    }
    private void showDeleteConfirm(final SexQq song, final int position) {
        new AlertDialog.Builder(this).setMessage("Are you sure to delete this song?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String path = song.getLocalPath();
                // Deletion relies on the service playlist matching songs index by index, as
                // onSongClick sets it. The song at position is refused while it is the one
                // playing. Otherwise it is removed from the service playlist at the same index.
                if (SexMyWebDownloadActivity.this.getPlayBinder() != null && !SexMyWebDownloadActivity.this.getPlayBinder().getService().getPlaylist().isEmpty()) {
                    if (SexMyWebDownloadActivity.this.getPlayBinder().getService().getCurrentIndex() == position) {
                        ToastUtils.show(SexMyWebDownloadActivity.this, "This song is playing and cannot be deleted");
                        return;
                    }
                    SexMyWebDownloadActivity.this.getPlayBinder().getService().removeSong(position);
                }
                // position is the one captured when the menu opened. The file is deleted and the
                // adapter notified before the entry leaves songs.
                FileSaver.deleteSong(SexMyWebDownloadActivity.this, path, song.getSongname());
                SexMyWebDownloadActivity.this.adapter.notifyItemRemoved(position);
                SexMyWebDownloadActivity.this.adapter.notifyDataSetChanged();
                SexMyWebDownloadActivity.this.songs.remove(position);
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

}
