/*
 * Plays one loop file with ExoPlayer on endless repeat and lets the user slow it down or speed it
 * up, set the tempo by tapping, fade it out, step through a song list and switch among up to four
 * variants of the same loop. Each load is driven by the static file name:
 * setTempoAndMultiLoopVisibility reads the base tempo and the variant count from it. Then
 * openFileWithName, which branches on that count, rebuilds the sources inside the one
 * ConcatenatingMediaSource the player is prepared with. Every tempo change ends in
 * calculateAndApplyNewTempo, which turns bpm into a playback speed and a spin speed for the
 * rotating image. Loop buttons queue a variant behind the current item, and the player listener
 * drops the old item once playback moves on, while the isPlaying and fade fields gate the play,
 * stop, previous and next controls.
 */
package app.fennotro.com.loopsbyxme;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class PlayerActivityExo extends AppCompatActivity {
    /**
     * Full file name including its extension; read in onCreate and rewritten by the previous and
     * next buttons before each reload.
     */
    public static String strAudio;
    SeekBar seekBarVol;
    private SimpleExoPlayer player;
    boolean firstTabTemboDone;
    TextView txtViewTempo;
    TextView txtPlayBackRate;
    RelativeLayout viewTempo;
    /**
     * Taps counted in the current tap-tempo group; it returns to 0 when tapTimeArray is cleared
     * and again after the third tap.
     */
    int beatNumber;
    /**
     * Tempo the user has chosen; it starts at the base tempo parsed from the file name, and the
     * reset, tap, long-press and step paths keep it inside selectedSongBPMMin to
     * selectedSongBPMMax.
     */
    double bpm;
    /**
     * Base tempo of the loaded file; the two fields below hold half of it below and above as
     * bounds, e.g. base 100 gives 50 to 150.
     */
    double selectedSongBPM;
    double selectedSongBPMMin;
    double selectedSongBPMMax;
    RotateAnimation animation;
    ImageButton btnFade;
    /**
     * True while fadeVolume is lowering the volume; play/stop, the spinning image, previous and
     * next ignore input until it clears.
     */
    boolean fade = false;
    private Context mContext = null;
    private int mCounter = 1;
    boolean IsTimerRunning;
    Button playButton;
    /**
     * Whether the loop should be sounding; it starts as the opposite of isOpen, is flipped by the
     * play/stop controls and is cleared when a fade ends.
     */
    boolean isPlaying = true;
    /**
     * progressRate is 25 at normal speed and sets the spin period as 5000 - progressRate*100 ms,
     * so 25 gives 2500 ms per turn; progressVol mirrors the volume seek bar and is the level a
     * fade starts from and restores; progress is the falling level during a fade.
     */
    int progressRate = 25, progress, progressVol = 100;
    int bufSize;
    byte[] byteData = null;
    AudioTrack myAT = null;
    Thread playThread = null;
    int soundId;
    ImageButton animationTarget;
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
    /**
     * Times of the taps in the current group, three at most before the next tap clears it.
     */
    ArrayList<Date> tapTimeArray = new ArrayList<>();
    /**
     * Divides the percent speed change into progressRate steps: +45% adds 45 / 2.25 = 20, giving
     * progressRate 45.
     */
    float SPEEDANIMDUR = 2.25f;
    ImageButton ib1, ib2, ib3, ib4;
    FrameLayout frame1, frame2, frame3, frame4;
    /**
     * When true the screen opens stopped, with the spin animation built but not running.
     */
    public static boolean isOpen = false;
    LinearLayout layoutMulti;
    MediaSource mAudioSource1, mAudioSource2, mAudioSource3, mAudioSource4;
    /**
     * Playlist the player is prepared with; index 0 is the loop now playing and index 1, when
     * present, is the variant queued to follow it.
     */
    ConcatenatingMediaSource multiplleMedia;
    /**
     * Number of variants of the current file, 1 when there are none; set by
     * setTempoAndMultiLoopVisibility and read by openFileWithName to decide whether sources 2 to 4
     * are built.
     */
    int countMultiLoop;

    /**
     * Runs RptUpdater on the thread that created the activity while a tempo button is held.
     */
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Set by a long press on the up or down button and cleared on release; while set, RptUpdater
     * keeps stepping and the release itself adds no extra step.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Delay in ms before the next auto-repeat step; set back to 750 on each press and shortened by
     * RptUpdater.
     */
    int timeDelayCounter = 750;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_new);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With repeat-all the concatenated list loops forever: a lone item repeats, and after a
        // variant has taken over, the variant repeats.
        player = ExoPlayerFactory.newSimpleInstance(this);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.addListener(new PlayerEventListener());

        txtViewTempo = findViewById(R.id.textViewtempo);
        Button btnPlayStop = findViewById(R.id.buttonplaystop);
        viewTempo = findViewById(R.id.viewTempo);
        final Button btnATP = findViewById(R.id.buttonaddtoplaylist);
        // A screen opened with isOpen set starts stopped; otherwise playback is started further
        // down once the playlist is prepared.
        isPlaying = !isOpen;

        final Button btnupTempo = findViewById(R.id.buttonupTempo);
        // Returning false keeps the button's own click and long-press handling, which is what lets
        // the long-click listener below start auto-repeat.
        btnupTempo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A plain tap steps once on release. After a long press mAutoIncrement is
                    // already true, so no extra step is taken, and clearing the flag ends the
                    // RptUpdater chain at its next run.
                    case MotionEvent.ACTION_UP: {
                        btnupTempo.setBackgroundResource(R.drawable.curvebuttonup);

                        if (!mAutoIncrement)
                            increment();
                        mAutoIncrement = false;
                    }
                    break;
                    // Cancel is handled like release, so a gesture taken over by a parent view
                    // still stops the repeat.
                    case MotionEvent.ACTION_CANCEL: {
                        btnupTempo.setBackgroundResource(R.drawable.curvebuttonup);

                        if (!mAutoIncrement)
                            increment();
                        mAutoIncrement = false;
                    }
                    break;
                    case MotionEvent.ACTION_DOWN: {
                        btnupTempo.setBackgroundResource(R.drawable.curvebuttonuppressed);
                        // Each new press starts auto-repeat at its slowest rate.
                        timeDelayCounter = 750;
                    }
                    break;
                }
                return false;
            }
        });
        // Starts the repeat chain at once; mAutoDecrement is cleared so only one direction runs.
        btnupTempo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mAutoIncrement = true;
                mAutoDecrement = false;

                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }

        });

        // Mirror of the up button, stepping with decrement and driven by mAutoDecrement.
        final Button btndownTempo = findViewById(R.id.buttondownTempo);
        btndownTempo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        btndownTempo.setBackgroundResource(R.drawable.curvebuttondown);

                        if (!mAutoDecrement)
                            decrement();
                        mAutoDecrement = false;
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL: {
                        btndownTempo.setBackgroundResource(R.drawable.curvebuttondown);

                        if (!mAutoDecrement)
                            decrement();
                        mAutoDecrement = false;
                    }
                    break;
                    case MotionEvent.ACTION_DOWN: {
                        btndownTempo.setBackgroundResource(R.drawable.curvebuttondownpressed);
                        timeDelayCounter = 750;
                    }
                    break;

                }
                return false;
            }
        });
        btndownTempo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAutoIncrement = false;
                mAutoDecrement = true;

                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }
        });

        final Button btnReset = findViewById(R.id.buttonreset);
        // Restores the file's own tempo: speed 1, progressRate 25, and a spin period of 2500 ms,
        // which equals 5000 - 25*100 as startAnimation computes it.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.setPlaybackParameters(new PlaybackParameters(1));
                bpm = selectedSongBPM;
                progressRate = 25;
                // Whole tempos are shown without decimals, so 96.0 shows as "96" while 96.5 shows
                // as "96.5".
                if (bpm == Math.round(bpm)) {
                    txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                } else {
                    txtViewTempo.setText(String.format("%.1f", bpm));
                }
                animation.setDuration(2500);
            }
        });

        // Acts on ACTION_DOWN for an immediate response and consumes ACTION_UP as well, so the
        // button produces no separate click.
        btnPlayStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (fade)
                            return false;

                        // Stopping resets the player and prepares the same playlist again from its
                        // start, so a later play only needs setPlayWhenReady(true) and begins at
                        // the top of the loop.
                        if (isPlaying) {
                            player.setPlayWhenReady(false);
                            player.stop(true);
                            player.prepare(multiplleMedia, true, true);
                            animationTarget.clearAnimation();
                            isPlaying = false;

                            btnPlayStop.setText("PLAY");
                        } else {
                            // A new animation is built each time so that its period matches the
                            // current progressRate.
                            startAnimation();

                            player.setPlayWhenReady(true);
                            isPlaying = true;

                            btnPlayStop.setText("STOP");
                        }
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        return true;
                    }
                }
                return false;
            }
        });

        final Button btnDone = findViewById(R.id.buttonDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTempo.setVisibility(View.GONE);
                btnATP.setVisibility(View.VISIBLE);
            }
        });

        // Toggles between full and half volume; any level other than full goes to full. Writing
        // the seek bar afterwards fires its listener, which keeps progressVol in step and sets the
        // same volume again.
        final ImageButton imageViewVol = findViewById(R.id.imageViewVol);
        imageViewVol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.getVolume() != 1) {
                    player.setVolume(1);
                } else {
                    player.setVolume(0.5f);
                }

                seekBarVol.setProgress((int) (player.getVolume() * 100));
            }
        });

        final Button btnTapTempo = findViewById(R.id.buttontaptempo);
        // Each press records its time. A gap of 2000 ms or more, or a fourth tap, starts a new
        // group, and the third tap of a group sets the tempo from the two gaps between its taps.
        btnTapTempo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnTapTempo.setBackgroundResource(R.drawable.curvebuttonpressed);

                        Date date = Calendar.getInstance().getTime();
                        Date lastestDate = null;
                        if (tapTimeArray.size() > 0) {
                            lastestDate = tapTimeArray.get(tapTimeArray.size() - 1);
                        }

                        long different = 0;
                        if (null != lastestDate) {
                            different = date.getTime() - lastestDate.getTime();
                        }
                        long secondsInMilli = 1000;
                        // Integer division: 1999 ms counts as 1 and keeps the group, while 2000 ms
                        // counts as 2 and starts over. On the very first tap there is no previous
                        // time, different stays 0, and only the size check applies.
                        if (different / secondsInMilli >= 2 || tapTimeArray.size() == 3) {
                            beatNumber = 0;
                            tapTimeArray.clear();
                        }

                        tapTimeArray.add(date);
                        beatNumber++;
                        if (beatNumber == 1) {
                        } else if (beatNumber == 2 && firstTabTemboDone) {
                            beatNumber = 0;
                            bpm = computeBPM();
                        } else if (beatNumber == 3) {
                            beatNumber = 0;
                            bpm = computeBPM();

                            if (bpm == Math.round(bpm)) {
                                txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                            } else {
                                txtViewTempo.setText(String.format("%.1f", bpm));
                            }
                            calculateAndApplyNewTempo();
                        }

                        // Dims the button while it is held; returning false leaves the button's
                        // own handling in place so the long press below can fire.
                        v.setAlpha(.3f);
                        return false;
                    }

                    case MotionEvent.ACTION_UP: {
                        btnTapTempo.setBackgroundResource(R.drawable.curvebutton);

                        v.setAlpha(1f);
                        return false;
                    }
                }
                return false;
            }
        });
        btnTapTempo.setLongClickable(true);
        // Holding the tap button restores the base tempo; returning true consumes the long press.
        btnTapTempo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                bpm = selectedSongBPM;
                if (bpm == Math.round(bpm)) {
                    txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                } else {
                    txtViewTempo.setText(String.format("%.1f", bpm));
                }
                calculateAndApplyNewTempo();
                return true;
            }
        });

        ib1 = findViewById(R.id.imageButtonloop1);
        ib2 = findViewById(R.id.imageButtonloop2);
        ib3 = findViewById(R.id.imageButtonloop3);
        ib4 = findViewById(R.id.imageButtonloop4);
        frame1 = findViewById(R.id.frame_loop1);
        frame2 = findViewById(R.id.frame_loop2);
        frame3 = findViewById(R.id.frame_loop3);
        frame4 = findViewById(R.id.frame_loop4);
        layoutMulti = findViewById(R.id.multiLooplayout);

        // Must run before openFileWithName, which reads the countMultiLoop set here.
        setTempoAndMultiLoopVisibility(strAudio);

        Button buttonaddtoplaylist = findViewById(R.id.buttonaddtoplaylist);
        buttonaddtoplaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlayerActivityExo.this, AddDirectToPlaylist.class);

                // The chosen file is handed over through a static field before the other screen
                // starts.
                AddDirectToPlaylist.strSong = strAudio;
                startActivity(intent);
            }
        });

        final TextView txtViewFinal = findViewById(R.id.textView4);
        // Title shown to the user: extensions and music tags are removed and time signatures get a
        // slash, e.g. "Groove (6:8) 90.mp3" becomes "Groove (6/8) 90".
        String strShort = strAudio.replace(".mp3", "");
        strShort = strShort.replace(".m4a", "");
        strShort = strShort.replace("[music]", "");
        strShort = strShort.replace("[Music]", "");
        strShort = strShort.replace("3:4", "3/4");
        strShort = strShort.replace("6:8", "6/8");
        txtViewFinal.setText(strShort);

        animationTarget = findViewById(R.id.imageButton);

        openFileWithName(strAudio);

        // Without a playlist the method returns here, so nothing below it is set up, including
        // sizing and the remaining listeners.
        if (multiplleMedia == null) return;

        // Prepared with position and state reset, so playback starts at the first item.
        player.prepare(multiplleMedia, true, true);
        if (isOpen) {
            initAnimation();
        } else {
            startAnimation();
            player.setPlayWhenReady(true);
        }

        final ImageButton imageButton = findViewById(R.id.imageButton);

        // Phones size the spinning image and margins by diagonal inches: up to 4 gives 175 dp,
        // over 4 to 4.5 gives 200, over 4.5 to 5 gives 220, over 5 to 6 gives 240, and over 6 to
        // 6.5 gives 265. Larger phones keep the layout file's values. Tablets change only margins,
        // and only above 8.5 inches.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            RelativeLayout relativeLayout = findViewById(R.id.layoutVolTempo);

            if (getScreenSize() <= 4) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                layoutParams.width = dpToPx(175);
                layoutParams.height = dpToPx(175);
                imageButton.setLayoutParams(layoutParams);
            }
            if (getScreenSize() > 4 && getScreenSize() <= 4.5) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                layoutParams.width = dpToPx(200);
                layoutParams.height = dpToPx(200);
                imageButton.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParamsRela = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                layoutParamsRela.topMargin = dpToPx(10);
                relativeLayout.setLayoutParams(layoutParamsRela);

                RelativeLayout.LayoutParams layoutParamsRela1 = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                layoutParamsRela1.bottomMargin = dpToPx(25);
                layoutMulti.setLayoutParams(layoutParamsRela1);
            }
            if (getScreenSize() > 4.5 && getScreenSize() <= 5.0) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                layoutParams.width = dpToPx(220);
                layoutParams.height = dpToPx(220);
                imageButton.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParamsRela = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                layoutParamsRela.topMargin = dpToPx(10);
                relativeLayout.setLayoutParams(layoutParamsRela);

                RelativeLayout.LayoutParams layoutParamsRela1 = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                layoutParamsRela1.bottomMargin = dpToPx(25);
                layoutMulti.setLayoutParams(layoutParamsRela1);
            }
            if (getScreenSize() > 5 && getScreenSize() <= 6) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                layoutParams.width = dpToPx(240);
                layoutParams.height = dpToPx(240);
                imageButton.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParamsRela = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                layoutParamsRela.topMargin = dpToPx(20);
                relativeLayout.setLayoutParams(layoutParamsRela);

                RelativeLayout.LayoutParams layoutParamsRela1 = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                layoutParamsRela1.bottomMargin = dpToPx(35);
                layoutMulti.setLayoutParams(layoutParamsRela1);
            }
            if (getScreenSize() > 6 && getScreenSize() <= 6.5) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                layoutParams.width = dpToPx(265);
                layoutParams.height = dpToPx(265);
                imageButton.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParamsRela = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                layoutParamsRela.topMargin = dpToPx(20);
                relativeLayout.setLayoutParams(layoutParamsRela);

                RelativeLayout.LayoutParams layoutParamsRela1 = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                layoutParamsRela1.bottomMargin = dpToPx(35);
                layoutMulti.setLayoutParams(layoutParamsRela1);
            }
        } else {
            if (getScreenSize() > 8.5) {
                RelativeLayout relativeLayout = findViewById(R.id.layoutVolTempo);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                layoutParams.topMargin = dpToPx(80);
                relativeLayout.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParamsRela = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                layoutParamsRela.bottomMargin = dpToPx(80);
                layoutMulti.setLayoutParams(layoutParamsRela);
            }
        }

        // Tapping the spinning image does the same as the play/stop button, with the same fade
        // guard.
        imageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (fade) return false;

                        if (isPlaying) {
                            player.setPlayWhenReady(false);
                            player.stop(true);
                            player.prepare(multiplleMedia, true, true);
                            animationTarget.clearAnimation();

                            isPlaying = false;
                            btnPlayStop.setText("PLAY");
                        } else {
                            startAnimation();
                            player.setPlayWhenReady(true);

                            btnPlayStop.setText("STOP");
                            isPlaying = true;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        // Progress maps straight to volume, with 100 meaning 1.0; the last value is kept in
        // progressVol for fades.
        seekBarVol = findViewById(R.id.seekBar2);
        seekBarVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressNew, boolean fromUser) {
                progressVol = progressNew;
                player.setVolume((float) progressNew / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btnFade = findViewById(R.id.imageButton5);
        btnFade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeVolume();
            }
        });

        // Stops and resets the player before leaving; the player itself is released in onDestroy.
        ImageButton btnBack = findViewById(R.id.imageButtonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.setPlayWhenReady(false);
                player.stop(true);
                player.prepare(multiplleMedia, true, true);

                finish();
            }

        });

        ImageButton buttonPrev = findViewById(R.id.imageButtonPrev);
        // Moves to the previous song, wrapping from the first to the last. Both branches take the
        // same steps, and playWhenReady is left as it was, so a playing loop goes on with the new
        // song and a stopped one stays stopped.
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fade) return;

                if (isPlaying) {
                    Global.getInstance().selectedSongIndex--;
                    if (Global.getInstance().selectedSongIndex == -1)
                        Global.getInstance().selectedSongIndex = Global.getInstance().stringArrayList.size() - 1;

                    // The order matters: the new name is stored, the tempo and variant count are
                    // read from it, and only then are the sources rebuilt from that count.
                    PlayerActivityExo.strAudio = Global.getInstance().stringArrayList.get(Global.getInstance().selectedSongIndex);

                    String strShort = PlayerActivityExo.strAudio.replace(".mp3", "");
                    strShort = strShort.replace(".m4a", "");
                    strShort = strShort.replace("[music]", "");
                    strShort = strShort.replace("[Music]", "");
                    strShort = strShort.replace("3:4", "3/4");
                    strShort = strShort.replace("6:8", "6/8");
                    txtViewFinal.setText(strShort);

                    setTempoAndMultiLoopVisibility(PlayerActivityExo.strAudio);
                    openFileWithName(PlayerActivityExo.strAudio);
                    // Setting the seek bar to 100 fires its listener, which brings volume and
                    // progressVol back to full.
                    seekBarVol.setProgress(100);

                    if (multiplleMedia == null) return;

                    player.prepare(multiplleMedia, true, true);
                    // Forces normal speed even when the new name carries no tempo; in that case
                    // setTempoAndMultiLoopVisibility does not touch the speed, and bpm keeps the
                    // previous song's value.
                    player.setPlaybackParameters(new PlaybackParameters(1));
                    player.setVolume(1f);
                } else {
                    Global.getInstance().selectedSongIndex--;
                    if (Global.getInstance().selectedSongIndex == -1)
                        Global.getInstance().selectedSongIndex = Global.getInstance().stringArrayList.size() - 1;

                    PlayerActivityExo.strAudio = Global.getInstance().stringArrayList.get(Global.getInstance().selectedSongIndex);

                    String strShort = PlayerActivityExo.strAudio.replace(".mp3", "");
                    strShort = strShort.replace(".m4a", "");
                    strShort = strShort.replace("[music]", "");
                    strShort = strShort.replace("[Music]", "");
                    strShort = strShort.replace("3:4", "3/4");
                    strShort = strShort.replace("6:8", "6/8");
                    txtViewFinal.setText(strShort);

                    setTempoAndMultiLoopVisibility(PlayerActivityExo.strAudio);
                    openFileWithName(PlayerActivityExo.strAudio);
                    seekBarVol.setProgress(100);

                    if (multiplleMedia == null) return;

                    player.prepare(multiplleMedia, true, true);
                    player.setPlaybackParameters(new PlaybackParameters(1));
                    player.setVolume(1f);
                }
            }
        });

        ImageButton buttonNext = findViewById(R.id.imageButtonNext);
        // Same steps as previous, but forward, wrapping from the last song back to index 0.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fade) return;

                if (isPlaying) {
                    Global.getInstance().selectedSongIndex++;
                    if (Global.getInstance().selectedSongIndex == Global.getInstance().stringArrayList.size())
                        Global.getInstance().selectedSongIndex = 0;

                    PlayerActivityExo.strAudio = Global.getInstance().stringArrayList.get(Global.getInstance().selectedSongIndex);

                    String strShort = PlayerActivityExo.strAudio.replace(".mp3", "");
                    strShort = strShort.replace(".m4a", "");
                    strShort = strShort.replace("[music]", "");
                    strShort = strShort.replace("[Music]", "");
                    strShort = strShort.replace("3:4", "3/4");
                    strShort = strShort.replace("6:8", "6/8");
                    txtViewFinal.setText(strShort);

                    setTempoAndMultiLoopVisibility(PlayerActivityExo.strAudio);
                    openFileWithName(PlayerActivityExo.strAudio);
                    seekBarVol.setProgress(100);

                    if (multiplleMedia == null) return;

                    player.prepare(multiplleMedia, true, true);
                    player.setPlaybackParameters(new PlaybackParameters(1));
                    player.setVolume(1f);
                } else {
                    Global.getInstance().selectedSongIndex++;
                    if (Global.getInstance().selectedSongIndex == Global.getInstance().stringArrayList.size())
                        Global.getInstance().selectedSongIndex = 0;

                    PlayerActivityExo.strAudio = Global.getInstance().stringArrayList.get(Global.getInstance().selectedSongIndex);

                    String strShort = PlayerActivityExo.strAudio.replace(".mp3", "");
                    strShort = strShort.replace(".m4a", "");
                    strShort = strShort.replace("[music]", "");
                    strShort = strShort.replace("[Music]", "");
                    strShort = strShort.replace("3:4", "3/4");
                    strShort = strShort.replace("6:8", "6/8");
                    txtViewFinal.setText(strShort);

                    setTempoAndMultiLoopVisibility(PlayerActivityExo.strAudio);
                    openFileWithName(PlayerActivityExo.strAudio);
                    seekBarVol.setProgress(100);

                    if (multiplleMedia == null) return;

                    player.prepare(multiplleMedia, true, true);
                    player.setPlaybackParameters(new PlaybackParameters(1));
                    player.setVolume(1f);
                }
            }
        });

        // Selects variant 1: highlights its button and puts its source at index 1, replacing any
        // variant queued earlier. The variant plays once the current item ends, and the listener
        // then drops index 0.
        ib1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib2.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);

                ib1.setImageResource(R.drawable.loopbuttonselected);

                // Within the last second of the current item the change waits 1.5 s, so it is not
                // made while the player moves between items. E.g. with duration 8000 ms and
                // position 7500 ms, 7500 < 7000 fails and the timer path runs. java.util.Timer
                // runs the task on its own thread.
                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);
                    multiplleMedia.addMediaSource(1, mAudioSource1);
                } else {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (multiplleMedia.getSize() > 1)
                                multiplleMedia.removeMediaSource(1);
                            multiplleMedia.addMediaSource(1, mAudioSource1);
                        }
                    }, 1500);
                }
            }
        });
        // Same as variant 1, queuing mAudioSource2 and highlighting its own button.
        ib2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib1.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);

                ib2.setImageResource(R.drawable.loopbuttonselected);

                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);
                    multiplleMedia.addMediaSource(1, mAudioSource2);
                } else {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (multiplleMedia.getSize() > 1)
                                multiplleMedia.removeMediaSource(1);
                            multiplleMedia.addMediaSource(1, mAudioSource2);
                        }
                    }, 1500);
                }
            }
        });
        // Same as variant 1, queuing mAudioSource3.
        ib3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib1.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);

                ib3.setImageResource(R.drawable.loopbuttonselected);

                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);
                    multiplleMedia.addMediaSource(1, mAudioSource3);
                } else {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (multiplleMedia.getSize() > 1)
                                multiplleMedia.removeMediaSource(1);
                            multiplleMedia.addMediaSource(1, mAudioSource3);
                        }
                    }, 1500);
                }
            }
        });
        // Same as variant 1, queuing mAudioSource4.
        ib4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib1.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);

                ib4.setImageResource(R.drawable.loopbuttonselected);

                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);
                    multiplleMedia.addMediaSource(1, mAudioSource4);
                } else {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (multiplleMedia.getSize() > 1)
                                multiplleMedia.removeMediaSource(1);
                            multiplleMedia.addMediaSource(1, mAudioSource4);
                        }
                    }, 1500);
                }
            }
        });
    }

    /**
     * Steps up to the next whole BPM: floor then +1, so 96.5 becomes 97 and 97 becomes 98. The
     * value is then clamped to the file's range, and the speed is applied before the label is
     * updated.
     */
    public void increment() {
        bpm = Math.floor(bpm) + 1;
        if (bpm < selectedSongBPMMin)
            bpm = selectedSongBPMMin;
        if (bpm > selectedSongBPMMax)
            bpm = selectedSongBPMMax;

        calculateAndApplyNewTempo();

        if (bpm == Math.round(bpm)) {
            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
        } else {
            txtViewTempo.setText(String.format("%.1f", bpm));
        }
    }

    /**
     * Steps down to the next whole BPM with ceil then -1, so 96.5 becomes 96 and 96 becomes 95,
     * then clamps and applies it like increment.
     */
    public void decrement() {
        bpm = Math.ceil(bpm) - 1;
        if (bpm < selectedSongBPMMin)
            bpm = selectedSongBPMMin;
        if (bpm > selectedSongBPMMax)
            bpm = selectedSongBPMMax;

        calculateAndApplyNewTempo();

        if (bpm == Math.round(bpm)) {
            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
        } else {
            txtViewTempo.setText(String.format("%.1f", bpm));
        }
    }

    /**
     * 175 dp at density 2.0 gives 350 px; at density 1.5 it gives 262.5, which Math.round turns
     * into 263.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Diagonal in inches from each axis's pixel count over its pixel density; e.g. 1080 by 1920 at
     * 420 dpi is about 2.57 by 4.57 inches, a diagonal of about 5.2, which falls in the 5 to 6
     * band of onCreate.
     */
    public double getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        double x = (double) dm.widthPixels / dm.xdpi;
        double y = (double) dm.heightPixels / dm.ydpi;

        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public void setTempoAndMultiLoopVisibility(String strAudio) {
        // Splits on a literal ")" (quoted, since split takes a regex). A tempo is read only when
        // the name has exactly one ")" with text after it, since trailing empty pieces are dropped
        // from the result.
        String[] separated = strAudio.split(Pattern.quote(")"));
        // The name must contain a "."; otherwise lastIndexOf gives -1 and substring throws.
        final int extPos = strAudio.lastIndexOf(".");
        final String ext = strAudio.substring(extPos);

        if (separated.length == 2) {
            // Extensions and time signatures are removed before stripping to digits and dots, or
            // "3:4" would add "34" to the number; e.g. " 96.5.mp3" becomes "96.5". If no digits
            // remain, or several dots do, parseDouble throws NumberFormatException.
            String str = separated[1].replace(".mp3", "");
            str = str.replace(".m4a", "");
            str = str.replace("3:4", "");
            str = str.replace("6:8", "");
            str = str.replaceAll("[^0-9.]", "");
            bpm = Double.parseDouble(str);
            if (bpm == Math.round(bpm)) {
                txtViewTempo.setText(String.format("%d", Math.round(bpm)));
            } else {
                txtViewTempo.setText(String.format("%.1f", bpm));
            }

            // The bounds are half the base either way, e.g. 96.5 gives 48.25 to 144.75.
            selectedSongBPM = bpm;
            selectedSongBPMMin = selectedSongBPM - selectedSongBPM / 2;
            selectedSongBPMMax = selectedSongBPM + selectedSongBPM / 2;

            // bpm equals the base here, so this sets speed 1 and progressRate 25.
            calculateAndApplyNewTempo();
        }

        // Variants are looked up in the full playlist list as the name without its extension plus
        // " {2}", " {3}" or " {4}". The checks run in that order, so countMultiLoop ends at the
        // highest variant found, or 1 if none.
        final String strFile = strAudio.substring(0, strAudio.lastIndexOf("."));
        if (Global.getInstance().stringArrayListAllPlaylist.contains(strFile + " {2}")) {
            ib1.setImageResource(R.drawable.loopbuttonselected);

            // The variant bar appears only when variant 2 exists, with loop 1 marked as selected;
            // frames 3 and 4 are shown only for the variants that exist.
            layoutMulti.setVisibility(View.VISIBLE);
            countMultiLoop = 2;

            ib2.setImageResource(R.drawable.loopbutton);
            ib3.setImageResource(R.drawable.loopbutton);
            ib4.setImageResource(R.drawable.loopbutton);
            ib1.setImageResource(R.drawable.loopbuttonselected);
        } else {
            layoutMulti.setVisibility(View.GONE);
            countMultiLoop = 1;
        }

        if (Global.getInstance().stringArrayListAllPlaylist.contains(strFile + " {3}")) {
            frame3.setVisibility(View.VISIBLE);
            countMultiLoop = 3;
        } else {
            frame3.setVisibility(View.GONE);
        }
        if (Global.getInstance().stringArrayListAllPlaylist.contains(strFile + " {4}")) {
            frame4.setVisibility(View.VISIBLE);
            countMultiLoop = 4;
        } else {
            frame4.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the sources for a file name. Each is searched in order: an .m4a in the app's files
     * folder under selectedStrLoops with spaces removed, an .m4a named in stringArrayListAsset
     * opened from the asset folder, an .mp3 in the files folder, then the asset list. If the main
     * loop matches none of these, mAudioSource1 keeps what it held before.
     */
    public void openFileWithName(String strAudio) {
        final int extPos = strAudio.lastIndexOf(".");
        // ext includes the dot, and replace swaps every occurrence of it, e.g. "Beat 96.m4a" with
        // ext ".m4a" gives "Beat 96.mp3" for the mp3 path.
        final String ext = strAudio.substring(extPos);

        if (countMultiLoop == 1) {
            File dirData = new File(getFilesDir(), Global.getInstance().selectedStrLoops.replace(" ", ""));
            File fileMp3 = new File(dirData.getAbsolutePath() + "/" + strAudio.replace(ext, ".mp3"));
            File fileM4a = new File(dirData.getAbsolutePath() + "/" + strAudio.replace(ext, ".m4a"));

            if (fileM4a.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strAudio.replace(ext, ".m4a"))) {
                File fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strAudio.replace(ext, ".m4a"));
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (fileMp3.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strAudio)) {
                // The asset list is matched on the name exactly as given, while the .mp3 form of
                // the name is what gets opened.
                File fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strAudio.replace(ext, ".mp3"));
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            }

            // The one ConcatenatingMediaSource is created once and then edited in place. Index 0
            // is replaced rather than building a new source, so the instance passed to prepare
            // stays the same. A variant still queued at index 1 belongs to the old song and goes.
            if (multiplleMedia == null)
                multiplleMedia = new ConcatenatingMediaSource(mAudioSource1);
            else {
                if (multiplleMedia.getSize() > 1)
                    multiplleMedia.removeMediaSource(1);
                multiplleMedia.removeMediaSource(0);
                multiplleMedia.addMediaSource(0, mAudioSource1);
            }
        } else {
            // With variants, the main loop is found the same way and put at index 0. Sources 2 to
            // 4 are then built in every case, each branch ending in an assignment, so each loop
            // button has a source to queue.
            File dirData = new File(getFilesDir(), Global.getInstance().selectedStrLoops.replace(" ", ""));
            File fileMp3 = new File(dirData.getAbsolutePath() + "/" + strAudio.replace(ext, ".mp3"));
            File fileM4a = new File(dirData.getAbsolutePath() + "/" + strAudio.replace(ext, ".m4a"));

            if (fileM4a.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strAudio.replace(ext, ".m4a"))) {
                File fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strAudio.replace(ext, ".m4a"));
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (fileMp3.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strAudio)) {
                File fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strAudio.replace(ext, ".mp3"));
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            }

            if (multiplleMedia == null)
                multiplleMedia = new ConcatenatingMediaSource(mAudioSource1);
            else {
                if (multiplleMedia.getSize() > 1)
                    multiplleMedia.removeMediaSource(1);
                multiplleMedia.removeMediaSource(0);
                multiplleMedia.addMediaSource(0, mAudioSource1);
            }

            // E.g. "Beat 96.m4a" gives "Beat 96", and the variant names such as "Beat 96 {2}.m4a"
            // keep the original extension until it is swapped below.
            final String strAudioWithoutExt = strAudio.substring(0, strAudio.lastIndexOf("."));

            String strLoopFile = strAudioWithoutExt + " {2}" + ext;

            fileMp3 = new File(dirData.getAbsolutePath() + "/" + strLoopFile.replace(ext, ".mp3"));
            fileM4a = new File(dirData.getAbsolutePath() + "/" + strLoopFile.replace(ext, ".m4a"));
            // Both asset sources for variant 2 are built up front and used only if the asset list
            // names them.
            File fileAssetMp3 = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strLoopFile.replace(ext, ".mp3"));
            ExtractorMediaSource extractorMediaSourceMp3 = new ExtractorMediaSource(Uri.fromFile(fileAssetMp3),
                    new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                    new DefaultExtractorsFactory(),
                    null,
                    null);
            File fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strLoopFile.replace(ext, ".m4a"));
            ExtractorMediaSource extractorMediaSourceM4a = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                    new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                    new DefaultExtractorsFactory(),
                    null,
                    null);

            if (fileM4a.exists()) {
                mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(fileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strLoopFile.replace(ext, ".m4a"))) {
                mAudioSource2 = extractorMediaSourceM4a;
            } else if (fileMp3.exists()) {
                mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strLoopFile)) {
                // The asset list is matched here on the variant name with its original extension,
                // while the .mp3 asset path is what is opened.
                mAudioSource2 = extractorMediaSourceMp3;
            } else {
                mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            }

            // Loop 3, same lookup. A loop found nowhere gets a source at its download's .mp3 path.
            strLoopFile = strAudioWithoutExt + " {3}" + ext;

            fileMp3 = new File(dirData.getAbsolutePath() + "/" + strLoopFile.replace(ext, ".mp3"));
            fileM4a = new File(dirData.getAbsolutePath() + "/" + strLoopFile.replace(ext, ".m4a"));
            if (fileM4a.exists()) {
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(fileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strLoopFile.replace(ext, ".m4a"))) {
                fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strLoopFile.replace(ext, ".m4a"));
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (fileMp3.exists()) {
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strLoopFile)) {
                fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strLoopFile.replace(ext, ".mp3"));
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else {
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            }

            strLoopFile = strAudioWithoutExt + " {4}" + ext;

            fileMp3 = new File(dirData.getAbsolutePath() + "/" + strLoopFile.replace(ext, ".mp3"));
            fileM4a = new File(dirData.getAbsolutePath() + "/" + strLoopFile.replace(ext, ".m4a"));
            if (fileM4a.exists()) {
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(fileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strLoopFile.replace(ext, ".m4a"))) {
                fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strLoopFile.replace(ext, ".m4a"));
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (fileMp3.exists()) {
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else if (Global.getInstance().stringArrayListAsset.contains(strLoopFile)) {
                fileAsset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + strLoopFile.replace(ext, ".mp3"));
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(fileAsset),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"),
                        new DefaultExtractorsFactory(),
                        null,
                        null);
            } else {
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(fileMp3),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            }
        }
    }

    /**
     * Averages the gaps between consecutive taps: the first tap adds 0, each later tap adds its
     * gap in seconds, and 60 divided by the mean gap is the tempo. Taps at 0, 600 and 1200 ms give
     * 1.2 s / 2 = 0.6 s, so 100 BPM, which is then clamped to the file's range.
     */
    public double computeBPM() {
        double totalTime = 0;
        Date timePrevious = null;

        for (Date loopTime : tapTimeArray) {
            long differenceInMillis = 0;
            if (null != timePrevious) {
                differenceInMillis = loopTime.getTime() - timePrevious.getTime();
            }
            long secondsInMilli = 1000;
            double seconds = 0.0;
            if (null != timePrevious) {
                seconds = (double) differenceInMillis / secondsInMilli;
            }
            totalTime = totalTime + seconds;

            timePrevious = loopTime;
        }

        // Callers reach this only with two or three taps stored. Two taps in the same millisecond
        // give 60 / 0, which is infinity, and the clamp turns it into the maximum.
        double bpmF1 = 60 / (totalTime / (tapTimeArray.size() - 1));
        if (bpmF1 < selectedSongBPMMin)
            bpmF1 = selectedSongBPMMin;
        if (bpmF1 > selectedSongBPMMax)
            bpmF1 = selectedSongBPMMax;

        return bpmF1;
    }

    /**
     * Works out the tempo as a percent change from the base, clamped to ±50. E.g. bpm 120 on base
     * 100 gives +20: speed 1.2, progressRate (int)(20 / 2.25 + 25) = 33, and a spin period of 5000
     * - 3388.9, about 1611 ms.
     */
    public void calculateAndApplyNewTempo() {
        float diffCent = (float) ((bpm * 100 / selectedSongBPM) - 100);
        if (diffCent > 50) diffCent = 50;
        if (diffCent < -50) diffCent = -50;

        player.setPlaybackParameters(new PlaybackParameters(diffCent / 100 + 1));
        // progressRate is truncated to an int for the next startAnimation, while a running
        // animation gets the unrounded value, so the two periods can differ by up to 100 ms (1700
        // against 1611 in the example above).
        progressRate = (int) (diffCent / SPEEDANIMDUR + 25);

        // Within ±50 the period runs from about 278 ms at +50% to 4722 ms at -50%. When stopped,
        // or before any animation exists, only the speed and progressRate change.
        if (isPlaying && animation != null) {
            long durationNew = (long) (5000 - ((diffCent / SPEEDANIMDUR + 25) * 100));
            if (durationNew < 100)
                animation.setDuration(100);
            else
                animation.setDuration(durationNew);
        }
    }

    /**
     * One full turn per period, at constant speed around the image's centre, repeating until the
     * animation is cleared.
     */
    public void startAnimation() {
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(5000 - progressRate * 100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);

        animationTarget.startAnimation(animation);
    }

    /**
     * Same animation, but not started, so calculateAndApplyNewTempo and reset have one to adjust
     * while the screen opens stopped.
     */
    public void initAnimation() {
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(5000 - progressRate * 100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Lowers the volume every 10 ms through a Handler, then stops and resets the player as the
     * stop button does, and restores the seek bar's level so the next play is not silent.
     */
    public void fadeVolume() {
        fade = true;

        btnFade.setBackgroundDrawable(getResources().getDrawable(R.drawable.fadebuttonon));
        progress = progressVol;

        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With progressVol at 100 or below the step is at most 1, and the int cast
                // truncates, so each tick drops the level by one point. From 50 the fade takes
                // about 50 ticks, roughly 0.5 s; a level of 0 ends on the first tick.
                progress = (int) (progress - (progressVol / 100.0f));

                player.setVolume((float) (progress) / 100);

                if (progress <= 0) {
                    fade = false;
                    btnFade.setBackgroundDrawable(getResources().getDrawable(R.drawable.fadebutton));

                    // Ending the fade mirrors the stop button: the animation is cleared and the
                    // player is stopped and prepared again from the start.
                    animationTarget.clearAnimation();
                    player.setPlayWhenReady(false);
                    player.stop(true);
                    player.prepare(multiplleMedia, true, true);
                    player.setVolume((float) progressVol / 100);

                    isPlaying = false;
                    ((Button) findViewById(R.id.buttonplaystop)).setText("PLAY");
                    handler.removeMessages(0);
                } else {
                    handler.postDelayed(this, 10);
                }
            }
        };
        handler.postDelayed(runnable, 10);
    }

    /**
     * Stops playback and closes the screen directly, without the default back handling.
     */
    @Override
    public void onBackPressed() {
        player.setPlayWhenReady(false);
        player.stop(true);
        finish();
    }

    /**
     * Releases the player's resources; no call on player is valid after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    /**
     * Auto-repeat step: each run shortens the next delay by 50 ms down to 100, so steps come after
     * 700, 650 ms and so on, reaching ten per second after thirteen runs. Once both flags are
     * cleared, the pending run does nothing and the chain ends.
     */
    class RptUpdater implements Runnable {
        public void run() {
            timeDelayCounter = timeDelayCounter - 50;
            if (timeDelayCounter < 100)
                timeDelayCounter = 100;

            if (mAutoIncrement) {
                increment();
                repeatUpdateHandler.postDelayed(new RptUpdater(), timeDelayCounter);
            } else if (mAutoDecrement) {
                decrement();
                repeatUpdateHandler.postDelayed(new RptUpdater(), timeDelayCounter);
            }
        }
    }

    /**
     * Only track changes are acted on; the other callbacks are empty.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Tracks change when playback moves to a new item. If a variant is queued at that
            // point, the item that just ended is removed, leaving the variant alone at index 0 for
            // repeat-all to loop.
            if (multiplleMedia.getSize() == 2)
                multiplleMedia.removeMediaSource(0);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    }
}
