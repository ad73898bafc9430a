/*
 * Bound service that plays a list of SexQq songs through one MediaPlayer and reports events to
 * registered PlaybackListener objects. playIndex picks a song, wrapping at both ends, starts a
 * background task that fetches or looks up its lyric, and calls play, which sets the player up in
 * prepareMediaPlayer and prepares it asynchronously; onPrepared starts it and announces the song.
 * A handler runnable reports the position every second while the playing flag is set, and
 * onCompletion moves to the next song. Playback state is kept both in the playing flag and in the
 * PlayerState field, and isPlaying checks both. Clients reach the instance through LocalBinder.
 */
package com.mitavel.vipsexnewmusicplayer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mitavel.vipsexnewmusicplayer.util.FileSaver;
import com.mitavel.vipsexnewmusicplayer.util.GsonHelper;
import com.mitavel.vipsexnewmusicplayer.util.LogHelper;
import com.mitavel.vipsexnewmusicplayer.util.LyricParser;
import com.mitavel.vipsexnewmusicplayer.util.ResponseDecoder;
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;
import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi;
import com.mitavel.vipsexnewmusicplayer.mediasession.listener.PlaybackListener;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SexSimpleBackgroundPlayService extends Service implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private final String logTag = LogHelper.makeLogTag(SexSimpleBackgroundPlayService.class);
    /**
     * Holds no duplicates, since addListener checks membership before adding.
     */
    private List<PlaybackListener> listeners = new ArrayList();
    /**
     * The service's own list; setPlaylist replaces its contents rather than keeping the caller's
     * list.
     */
    private List<SexQq> playlist = new ArrayList();
    /**
     * Source handed to setDataSource by prepareMediaPlayer: a local file path or a stream URL, as
     * chosen in playIndex.
     */
    private String sourcePath;
    private MediaPlayer mediaPlayer;
    private LocalBinder binder;
    private Handler handler;
    /**
     * Last known position in milliseconds, written by the progress updater and by seekTo.
     */
    private int progress;
    private SexQq currentSong;
    private Runnable progressUpdater;
    /**
     * Set by play once preparation has begun and cleared only in releasePlayer; pause leaves it
     * set.
     */
    private boolean playing;
    private PlayerState state;
    /**
     * Index into playlist of the song last chosen by playIndex.
     */
    private int currentIndex;

    public SexSimpleBackgroundPlayService() {
        this.currentIndex = 0;
        // The player already exists here, so the first prepareMediaPlayer call reuses this
        // instance rather than building a new one.
        this.mediaPlayer = new MediaPlayer();
        this.binder = new LocalBinder();
        // The handler is bound to the looper of the thread that constructs the service and runs
        // the progress updater there.
        this.handler = new Handler();
        this.playing = false;
        this.state = PlayerState.STATE_NONE;
        this.progress = 0;

        // Reports the playback position to the listeners once a second.
        this.progressUpdater = new Runnable() {
            public void run() {
                int currentPosition = 0;

                // If the player has been released or is in a state that refuses the call, the
                // exception is caught; this tick then reports 0 while the stored progress keeps
                // its last value.
                try {
                    currentPosition = SexSimpleBackgroundPlayService.this.mediaPlayer.getCurrentPosition();
                    SexSimpleBackgroundPlayService.this.progress = currentPosition;
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.debug(SexSimpleBackgroundPlayService.this.logTag, "Update Progress Error");
                }

                // Listeners hear progress only while the playing flag is set, but the runnable
                // keeps rescheduling itself until stopProgressUpdates removes it.
                if (SexSimpleBackgroundPlayService.this.playing) {
                    Iterator<PlaybackListener> iterator = SexSimpleBackgroundPlayService.this.listeners.iterator();

                    while(iterator.hasNext()) {
                        PlaybackListener listener = iterator.next();
                        listener.onProgressChanged(currentPosition);
                    }
                }

                SexSimpleBackgroundPlayService.this.handler.postDelayed(this, 1000L);
            }
        };
    }

    /**
     * Three cases: with no player, a new one is made; with a player and the playing flag set, it
     * is released and replaced; otherwise the existing player is reused as it is. Each case then
     * sets the audio attributes, data source and listeners and begins preparation.
     */
    private void prepareMediaPlayer() {
        if (this.mediaPlayer == null) {
            this.state = PlayerState.STATE_NONE;
            this.mediaPlayer = new MediaPlayer();
            this.state = PlayerState.STATE_IDLE;
            Log.d("initSimpleMusicPlayer", "1");
        } else if (this.playing) {
            this.releasePlayer();
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.reset();
            this.state = PlayerState.STATE_IDLE;
            Log.d("initSimpleMusicPlayer", "2");
        }

        // API 21 and later take audio attributes; older versions take the legacy music stream type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            this.mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            this.mediaPlayer.setDataSource(this.sourcePath);
            this.mediaPlayer.setOnPreparedListener(this);
            // Preparation is asynchronous: playback starts only in onPrepared, which then sets the
            // state to playing.
            this.mediaPlayer.prepareAsync();
            this.state = PlayerState.STATE_PREPARING;
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            this.state = PlayerState.STATE_ERROR;
        }

    }

    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        super.onDestroy();
        // The progress runnable is removed before the player is released, so the handler stops
        // rescheduling it and no later tick queries the released player.
        this.stopProgressUpdates();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }

        this.stopSelf();
    }

    public void onPrepared(MediaPlayer mp) {
        // Relies on currentSong having been set by playIndex before play. A song whose length is
        // unknown (interval 0) takes it from the player: getDuration gives milliseconds, so 215400
        // becomes 215 after integer division.
        mediaPlayer.start();
        state = PlayerState.STATE_PLAYING;
        if (currentSong.getInterval() == 0) {
            int duration = mp.getDuration();
            currentSong.setInterval(duration / 1000);
        }
        for (PlaybackListener listener : listeners) {
            listener.onSongStarted(currentSong);
        }
        Log.d("onPrepared", "3");
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("Music_onError", "onError: " + what);
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion for it.
        return true;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            // The percentage of the stream buffered so far is passed to every listener unchanged.
            listener.onBufferingChanged(percent);
        }

    }

    public void onCompletion(MediaPlayer mp) {
        // The end of a song starts the next one, wrapping to the first after the last through
        // playIndex.
        this.playNext();
    }

    @Nullable
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void pause() {
        // Acts only while the playing flag is set and leaves that flag on; isPlaying then reports
        // false through the paused state, and resume can restart the same player.
        if (this.mediaPlayer != null && this.playing) {
            this.mediaPlayer.pause();
            this.state = PlayerState.STATE_PAUSED;
            this.stopProgressUpdates();
            Iterator<PlaybackListener> iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                PlaybackListener listener = iterator.next();
                listener.onPlaybackPaused();
            }
        }
    }

    /**
     * The state turns playing once preparation finishes. A source that cannot be opened is reported
     * to the listeners as paused.
     */
    public void play(String path) {
        this.sourcePath = path;

        this.prepareMediaPlayer();
        if (this.state == PlayerState.STATE_ERROR) {
            this.stopProgressUpdates();
            for (PlaybackListener listener : this.listeners) {
                listener.onPlaybackPaused();
            }
            return;
        }
        // The flag is set before preparation completes, so the progress updater started next
        // reports positions immediately.
        this.playing = true;

        this.startProgressUpdates();
    }

    /**
     * Detaches the prepared, completion and error callbacks before stopping, resetting and
     * releasing the player, then nulls it so the next prepareMediaPlayer call builds a new one.
     */
    public void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setOnPreparedListener(null);
            this.mediaPlayer.setOnCompletionListener(null);
            this.mediaPlayer.setOnErrorListener(null);
            this.mediaPlayer.stop();
            this.state = PlayerState.STATE_STOPPED;
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;

            this.playing = false;
            this.state = PlayerState.STATE_NONE;
        }
    }

    /**
     * True only while the flag is set and the state is not paused, so a player that is still
     * preparing counts as playing.
     */
    public Boolean isPlaying() {
        return this.playing && this.state != PlayerState.STATE_PAUSED;
    }

    public PlayerState getState() {
        return this.state;
    }

    /**
     * Each call posts the runnable once more; because it reschedules itself, repeated calls
     * without stopProgressUpdates between them leave several update chains running, and
     * removeCallbacks removes them all together.
     */
    public void startProgressUpdates() {
        this.handler.post(this.progressUpdater);
    }

    public void stopProgressUpdates() {
        this.handler.removeCallbacks(this.progressUpdater);
    }

    /**
     * Copies the given songs into the service's own list; currentIndex is left unchanged.
     */
    public void setPlaylist(List<SexQq> playlist) {
        this.playlist.clear();
        this.playlist.addAll(playlist);
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect playback.
     */
    public List<SexQq> getPlaylist() {
        return this.playlist;
    }

    public void resume() {
        // Only a paused player restarts; listeners are told before progress updates restart and
        // the state returns to playing.
        if (this.mediaPlayer != null && this.state == PlayerState.STATE_PAUSED) {
            this.mediaPlayer.start();

            Iterator<PlaybackListener> iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                PlaybackListener listener = iterator.next();
                listener.onPlaybackResumed();
            }

            this.startProgressUpdates();
            this.state = PlayerState.STATE_PLAYING;
        }
    }

    public void playNext() {
        // Wrapping is left to playIndex: with 3 songs and currentIndex 2, the next index 3 becomes
        // 0.
        if (!this.playlist.isEmpty()) {
            this.playIndex(this.currentIndex + 1);
        }
    }

    public void playIndex(int index) {
        if (!this.playlist.isEmpty()) {
            // Out-of-range indexes wrap to an end rather than by modulo: below 0 goes to the last
            // song and anything at or past the size goes to the first, so with 3 songs -1 becomes
            // 2 and both 3 and 5 become 0.
            if (index < 0) {
                index = this.playlist.size() - 1;
            } else if (index >= this.playlist.size()) {
                index = 0;
            }

            // The index moves before the song is checked, so a null song or one with no type is
            // skipped silently while currentIndex still points at it.
            this.currentIndex = index;
            final SexQq song = this.playlist.get(this.currentIndex);
            if (song != null && song.getType() != null) {
                this.currentSong = song;
                (new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... voids) {
                        if (song.getType() == SexQq.Type.ONLINE) {
                            String lyricSavedPath = FileSaver.getLyricPath(song);
                            SexSimpleBackgroundPlayService.this.fetchLyric(song, lyricSavedPath);
                        } else if (song.getType() == SexQq.Type.LOCAL) {
                            SexSimpleBackgroundPlayService.this.cacheSong(song);
                        }

                        return null;
                    }
                }).execute(new Void[0]);
                // Playback starts at once without waiting for the lyric task; a local song plays
                // from its file path and an online one from a stream URL built from its songmid.
                switch(song.getType()) {
                    case LOCAL:
                        this.play(song.getLocalPath());
                        break;
                    case ONLINE:
                        this.play(QqMusicApi.Companion.streamUrl(song.getSongmid()));
                }

            }
        }
    }

    public void playPrevious() {
        if (!this.playlist.isEmpty()) {
            // With 3 songs and currentIndex 0, the previous index -1 wraps to 2.
            this.playIndex(this.currentIndex - 1);
        }
    }

    public int getProgress() {
        return this.progress;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void removeListener(PlaybackListener listener) {
        this.listeners.remove(listener);
    }

    public SexQq getCurrentSong() {
        return this.currentSong;
    }

    public void seekTo(int progress) {
        // The position is stored even when no seek happens; the player moves and listeners are
        // told only while playing or paused, not while still preparing.
        this.progress = progress;
        if (this.getState().equals(PlayerState.STATE_PLAYING) || this.getState().equals(PlayerState.STATE_PAUSED)) {
            mediaPlayer.seekTo(progress);

            Iterator<PlaybackListener> iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                PlaybackListener listener = iterator.next();
                listener.onProgressChanged(progress);
            }

        }
    }

    public void removeSong(int position) {
        // The entry is removed only when the current song is local; currentIndex is not adjusted
        // in either case.
        if (this.currentSong.getType() == SexQq.Type.LOCAL) {
            this.playlist.remove(position);
        }

    }

    /**
     * A listener already added is not added again, so screens may add themselves at each start.
     */
    public void addListener(PlaybackListener listener) {
        // Without this check a listener added twice would receive every event twice.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Requests the lyric for the song's songmid and, for a successful response with a body,
     * decodes it, reads its lyric field, parses it and writes the result to path. A failed
     * request, a bad status or bad JSON is dropped with no retry.
     */
    private void fetchLyric(SexQq data, final String path) {
        QqMusicApi.Companion.requestLyric(data.getSongmid(), new QqMusicApi.ResponseCallback() {
            public void onFailure(Exception e) {
            }

            public void onResponse(Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String json = ResponseDecoder.decode(response.body().string());

                        try {
                            String lyric = (new JSONObject(json)).getString("lyric");
                            FileSaver.write(path, LyricParser.parse(lyric));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Finds a lyric for a local song by searching on its name and first singer and fetching the
     * lyric of the top hit into the song's lyric path. The song needs at least one singer. An
     * empty file is created at that path first, so a later call for the same song sees it exists
     * and does nothing, even if this search fails.
     */
    public void cacheSong(SexQq data) {
        File directory = new File(FileSaver.getLyricDirectory());
        if (directory.exists() || directory.mkdirs()) {
            final String path = FileSaver.getLyricPath(data);
            final File file = new File(path);
            if (!file.exists()) {
                try {
                    if (file.createNewFile()) {
                        final String keyword = data.getSongname() + "-" + data.getSinger().get(0).getName();
                        QqMusicApi.Companion.search(keyword, 1, 1, new QqMusicApi.ResponseCallback() {
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }

                            public void onResponse(Response response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    try {
                                        String result = response.body().string();
                                        JSONObject object = new JSONObject(result);
                                        // The response must hold data.song.list; a missing key
                                        // throws JSONException, which is only logged.
                                        JSONObject songList = object.getJSONObject("data").getJSONObject("song");
                                        String items = songList.getString("list");
                                        List<SexQq> songs = GsonHelper.fromJson(items, new TypeToken<List<SexQq>>() {
                                        });
                                        // Only the first hit is used; an empty result leaves the
                                        // empty lyric file in place.
                                        if (songs.size() != 0) {
                                            SexQq qqSong = songs.get(0);
                                            SexSimpleBackgroundPlayService.this.fetchLyric(qqSong, path);
                                        }
                                    } catch (IOException | JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Lets clients bound in the same process get the service instance itself and call its methods
     * directly.
     */
    public final class LocalBinder extends Binder {
        public SexSimpleBackgroundPlayService getService() {
            return SexSimpleBackgroundPlayService.this;
        }
    }

    public static enum PlayerState {
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_STOPPED,
        STATE_ERROR,
        STATE_NONE;
    }
}
