/*
 * Loops one sound by keeping two MediaPlayer objects: the current one plays while the next one is
 * prepared from the same source and chained with setNextMediaPlayer on API 16 and up. When the
 * current player completes, it is released, the next one becomes current with the stored rate and
 * volume applied again, and a new next player is built. The source is a URI string in msoundpath,
 * or the AssetFileDescriptor range in msound when the path is null. createPlayer runs first from
 * the constructor; start, stop, setVolume and setPlaybackRate then act on whichever player is
 * current.
 */
package app.fennotro.com.loopsbyxme;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

public class LoopMediaPlayer {
    public static final String TAG = "LoopMediaPlayer";
    private Context mContext = null;
    private int mResId = 0;
    private int mCounter = 1;
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
    /**
     * Volume and rate outlive single players; every player that becomes current is given these
     * values.
     */
    public float mVolume = 1;
    public float mPlaybackRate = 1;
    public String msoundpath;
    public AssetFileDescriptor msound;
    public static boolean shouldPlay = false;
    public LoopMediaPlayer(Context context, int resId, String soundpath, AssetFileDescriptor sound) {
        mContext = context;
        mResId = resId;
        createPlayer(soundpath, sound);
    }



    public static LoopMediaPlayer create(Context context, int resId, String soundpath, AssetFileDescriptor sound) {

        return new LoopMediaPlayer(context, resId, soundpath, sound);
    }



    /**
     * Releases any existing pair before building a new one; the chain is cleared first so the
     * released player is no longer linked as anyone's next.
     */
    public void createPlayer(String soundpath, AssetFileDescriptor sound) {
        msoundpath = soundpath;
        msound = sound;
        if (mCurrentPlayer != null) {
            if (Build.VERSION.SDK_INT >= 16) mCurrentPlayer.setNextMediaPlayer(null);
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }

        if (mNextPlayer != null) {
            mNextPlayer.release();
            mNextPlayer = null;
        }
        // A null path means play the descriptor's byte range, prepared synchronously before use.
        if(soundpath==null){
            try {
                if (mCurrentPlayer == null) {
                    mCurrentPlayer = new MediaPlayer();
                }
                mCurrentPlayer.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
                mCurrentPlayer.prepare();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            // MediaPlayer.create returns an already prepared player, or null on failure; null
            // returns early, and then no next player is built.
            mCurrentPlayer = MediaPlayer.create(mContext, Uri.parse(soundpath));
            if (mCurrentPlayer == null) return;
        }
        // setPlaybackParams exists only from API 23, so on older devices the stored rate is not
        // applied.
        if (Build.VERSION.SDK_INT >= 23) {
            mCurrentPlayer.setPlaybackParams(mCurrentPlayer.getPlaybackParams().setSpeed(mPlaybackRate));
        }
        mCurrentPlayer.setVolume(mVolume, mVolume);
        mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mCurrentPlayer.start();
            }
        });

        createNextMediaPlayer();
    }
    /**
     * Rate and volume are applied again because their setters only push changes to a player that
     * is playing.
     */
    public  void start(){
        if (mCurrentPlayer == null) return;
        if (Build.VERSION.SDK_INT >= 23) {
            mCurrentPlayer.setPlaybackParams(mCurrentPlayer.getPlaybackParams().setSpeed(mPlaybackRate));
        }
        mCurrentPlayer.setVolume(mVolume, mVolume);
        mCurrentPlayer.start();
    }
    /**
     * Pauses rather than releasing, so a later start resumes from the same position.
     */
    public  void stop(){
        if (mCurrentPlayer == null) return;
        mCurrentPlayer.pause();
    }
    /**
     * The rate is always stored; it reaches the player right away only while it is playing on API
     * 23 or later, otherwise at the next start or loop swap, e.g. 1.5f set while paused applies on
     * start.
     */
    public void setPlaybackRate(float rate) {
        mPlaybackRate = rate;
        if (Build.VERSION.SDK_INT >= 23 && mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
            mCurrentPlayer.setPlaybackParams(mCurrentPlayer.getPlaybackParams().setSpeed(rate));
        }
    }

    public void setVolume(float volume){
        mVolume = volume;
        if (mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
            mCurrentPlayer.setVolume(volume, volume);
        }
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            // The finished player is released at once; the next player was already chained to take
            // over.
            mediaPlayer.release();

            mCurrentPlayer = mNextPlayer;
            if (Build.VERSION.SDK_INT >= 23) {
                mCurrentPlayer.setPlaybackParams(mCurrentPlayer.getPlaybackParams().setSpeed(mPlaybackRate));
            }
            mCurrentPlayer.setVolume(mVolume, mVolume);
            createNextMediaPlayer();
        }
    };

    /**
     * Must run after mCurrentPlayer is set, since it puts the completion listener on it and chains
     * it to the new next player; the prepared listener repeats the chaining once the next player
     * reports ready.
     */
    public void createNextMediaPlayer() {
        if(msoundpath==null){
            try {
                mNextPlayer = new MediaPlayer();
                mNextPlayer.setDataSource(msound.getFileDescriptor(), msound.getStartOffset(), msound.getLength());
                mNextPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            mNextPlayer = MediaPlayer.create(mContext, Uri.parse(msoundpath));
        }

        mNextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= 16) {
                    mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
                }
            }
        });
        mCurrentPlayer.setOnCompletionListener(onCompletionListener);
        if (Build.VERSION.SDK_INT >= 16) mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
    }
}
