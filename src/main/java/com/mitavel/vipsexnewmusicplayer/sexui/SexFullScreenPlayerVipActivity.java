package com.mitavel.vipsexnewmusicplayer.sexui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.R;
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;
import com.mitavel.vipsexnewmusicplayer.sexui.mediasexplaerui.SexBaseMusicMediaPlayerActivity;
import com.mitavel.vipsexnewmusicplayer.util.FileSaver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The full player: the current song, its progress (seekable), its lyric once fetched, and the play controls.
 */
public class SexFullScreenPlayerVipActivity extends SexBaseMusicMediaPlayerActivity {
    private TextView lyricView;
    private SexQq song;
    private boolean lyricShown;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sex_vip_activity_full_player);
        lyricView = findViewById(R.id.tv_lyric);
        findViewById(R.id.iv_lf_icon).setOnClickListener(v -> finish());
        ((SeekBar) findViewById(R.id.pb_play_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (getPlayBinder() != null) {
                    getPlayBinder().getService().seekTo(seekBar.getProgress());
                }
            }
        });
    }

    @Override
    public void onSongStarted(SexQq song) {
        super.onSongStarted(song);
        this.song = song;
        lyricShown = false;
        lyricView.setText("");
        showLyric();
    }

    /**
     * The lyric is written while the song starts, so each progress tick looks again until it is there.
     */
    @Override
    public void onProgressChanged(int progress) {
        super.onProgressChanged(progress);
        showLyric();
    }

    private void showLyric() {
        if (song == null || lyricShown) {
            return;
        }
        File file = new File(FileSaver.getLyricPath(song));
        if (file.length() > 0) {
            try {
                String lyric = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // LRC time tags such as [00:12.30] are dropped; the lines stay.
                lyricView.setText(lyric.replaceAll("\\[[^\\]]*\\]", "").trim());
                lyricShown = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
