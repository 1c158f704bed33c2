/*
 * Plays a short preview of an audio loop whose tempo is written in its file name, using ExoPlayer,
 * and lets the user change its speed, volume and variation. onCreate reads the tempo from the
 * static strAudio name and looks for the loop's variations in Global's playlist and asset lists.
 * It then builds a ConcatenatingMediaSource whose item 0 is the loop playing now and whose item 1
 * is a queued variation, starts playback with a spinning image, and closes the screen after five
 * seconds. The arrow buttons, tap tempo and reset all go through bpm, which
 * calculateAndApplyNewTempo turns into a playback speed and into the spin period shared through
 * progressRate. Play, stop and the end of a fade all stop the player and prepare the same source
 * again, so the next start begins from the top of item 0.
 */
package app.fennotro.com.loopsbyxme;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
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

public class PreviewPlayerActivityNew extends AppCompatActivity {

    /**
     * frame3 and frame4 hold the third and fourth variation buttons;
     * setTempoAndMultiLoopVisibility shows each one only when the matching " {3}" or " {4}" name
     * is in the playlist.
     */
    FrameLayout frame1,frame2,frame3,frame4;
    /**
     * True while fadeVolume is lowering the volume; both play/stop touch handlers ignore presses
     * until the fade clears it.
     */
    boolean fade = false;
    SeekBar seekBar;
    SeekBar seekBarVol;
    private Context mContext = null;
    Button playButton;
    private int mCounter = 1;
    /**
     * Tracks whether this screen has the player running; it starts as the opposite of the static
     * isOpen, and the play/stop handlers and the end of a fade flip it.
     */
    boolean isPlaying = true;

    TextView txtPlayBackRate;
    TextView txtViewTempo;
    RotateAnimation animation;
    ImageButton ib1,ib2,ib3,ib4,animationTarget;
    LinearLayout layoutMulti;
    /**
     * progressRate runs from 0 to 50, and 25 means normal speed; the spin period is 5000 -
     * progressRate*100 ms, so 25 gives 2500 ms. progressVol is the volume slider's percent, which
     * is restored after a fade.
     */
    int progressRate = 25,progressVol = 100;
    byte[] byteData = null;
    AudioTrack myAT = null;
    Thread playThread = null;
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;


    /**
     * Timestamps of the current group of tempo taps; the tap handler clears the list before it
     * would hold a fourth entry.
     */
    ArrayList<Date> tapTimeArray = new ArrayList<Date>();

    RelativeLayout viewTempo;
    /**
     * selectedSongBPM is the tempo parsed from the file name, and the other two bound bpm to
     * between half and one and a half times it, e.g. 100 gives 50 to 150.
     */
    double selectedSongBPMMin,selectedSongBPMMax,selectedSongBPM;
    double bpm;
    /**
     * beatNumber counts taps in the current tap group; progress is the working volume percent
     * while fadeVolume runs.
     */
    int beatNumber,progress,soundId;
    boolean IsTimerRunning,firstTabTemboDone;
    /**
     * Bounds that computeBPM applies to a tap-tempo result.
     */
    int kMaxBPM=225;
    int kMinBPM=1;
    int bufSize;
    ImageButton btnFade;
    public static String strAudio;
    public static boolean isOpen;

    /**
     * Item 0 is the loop now playing and item 1 the variation queued to follow it; the loop
     * buttons write index 1 and onTracksChanged trims index 0.
     */
    ConcatenatingMediaSource multiplleMedia;
    MediaSource mAudioSource1,mAudioSource2,mAudioSource3,mAudioSource4;

    /**
     * 1 for a single loop, otherwise the highest variation number found by
     * setTempoAndMultiLoopVisibility; it decides how much openFileWithName loads.
     */
    int countMultiLoop;

    /**
     * Runs RptUpdater steps on the main thread while a tempo arrow is held; the two flags below
     * say which direction, if any, is repeating.
     */
    private Handler repeatUpdateHandler = new Handler();
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Delay in ms before the next repeated tempo step; each new press resets it to 750, and
     * RptUpdater shortens it.
     */
    int timeDelayCounter = 750;

    /**
     * The single player for this screen; onCreate creates and configures it, and onDestroy
     * releases it.
     */
    private SimpleExoPlayer player;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previewplayernew);

        // Create the player
        player = ExoPlayerFactory.newSimpleInstance(this);

        // REPEAT_MODE_ALL makes the concatenated list wrap around, so when only one item is left
        // it plays over and over as a loop.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);

        // The listener trims the concatenation when tracks change; see onTracksChanged.
        player.addListener(new PlayerEventListener());


        txtViewTempo = findViewById(R.id.textViewtempo);
        // isOpen is static state that other code sets before this screen opens.
        isPlaying = !isOpen;
        final Button btnPlayStop = findViewById(R.id.buttonplaystop);
        viewTempo = findViewById(R.id.viewTempo);

        final Button btnupTempo = findViewById(R.id.buttonupTempo);
        btnupTempo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every new press restarts the repeat delay at 750 ms, so each hold begins slowly
                // no matter how fast the last one ended.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnupTempo.setBackgroundResource(R.drawable.curvebuttonuppressed);
                    timeDelayCounter = 750;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    btnupTempo.setBackgroundResource(R.drawable.curvebuttonup);

                    // After a long press, RptUpdater has already been stepping the tempo, so
                    // release skips the single step and clears the flag, which ends the repeat
                    // chain.
                    if(!mAutoIncrement){
                        increment();
                    }
                    mAutoIncrement = false;
                }
                // Returning false leaves the button's own touch handling in place, which is what
                // lets the long-click listener below fire at all.
                return false;
            }
        });
        btnupTempo.setOnLongClickListener(
                new View.OnLongClickListener() {

                    public boolean onLongClick(View arg0) {
                        // Sets the direction and runs the first step at once; RptUpdater then
                        // reposts itself for as long as mAutoIncrement stays true.
                        mAutoIncrement = true;
                        mAutoDecrement = false;
                        repeatUpdateHandler.post( new RptUpdater());
                        return false;
                    }
                }
        );


        final Button btndownTempo = findViewById(R.id.buttondownTempo);
        btndownTempo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btndownTempo.setBackgroundResource(R.drawable.curvebuttondownpressed);
                    timeDelayCounter = 750;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    btndownTempo.setBackgroundResource(R.drawable.curvebuttondown);

                    if(!mAutoDecrement){
                        decrement();
                    }
                    mAutoDecrement = false;
                }

                return false;
            }
        });
        btndownTempo.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        // Same as the up arrow's long press, with the direction reversed so only
                        // decrement repeats.
                        mAutoIncrement = false;
                        mAutoDecrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        return false;
                    }
                }
        );

        findViewById(R.id.buttonreset)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Returns the speed to 1.0, bpm to the loop's own tempo and the spin to
                        // 2500 ms.

                        bpm = selectedSongBPM;
                        // 25 is the middle of the 0–50 progressRate range and matches a speed of
                        // 1.0, so the spin goes back to 5000 - 2500 = 2500 ms.
                        progressRate = 25;
                        final PlaybackParameters param = new PlaybackParameters(1f);
                        player.setPlaybackParameters(param);

                        // Whole tempos print without decimals and others with one, e.g. 120.0
                        // shows as "120" and 96.5 as "96.5"; the same formatting appears wherever
                        // bpm is shown.
                        if(bpm==Math.round(bpm))
                        {
                            txtViewTempo.setText(String.format("%d", Math.round(bpm)));

                        }
                        else
                        {
                            txtViewTempo.setText(String.format("%.1f", bpm));
                        }

                        animation.setDuration(2500);
                    }
                });

        btnPlayStop.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {


                        // Presses during a fade are ignored, because fadeVolume stops playback
                        // itself when the volume reaches zero.
                        if (fade)
                            return false;

                        if (isPlaying)
                        {
                            // stop(true) clears the player, and preparing the same concatenation
                            // again with position and state reset leaves it ready, so the next
                            // PLAY starts from the beginning instead of resuming.
                            player.setPlayWhenReady(false);
                            player.stop(true);
                            player.prepare(multiplleMedia,true,true);

                            animationTarget.clearAnimation();

                            isPlaying = false;
                            btnPlayStop.setText("PLAY");
                        } else {

                            // A new rotation is built from the current progressRate, so the
                            // restarted spin matches the tempo chosen while stopped.
                            startAnimation();
                            player.setPlayWhenReady(true);

                            isPlaying = true;
                            btnPlayStop.setText("STOP");
                        }
                        // Returning true consumes the press, so the button gets no further click
                        // handling from this touch.
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {



                        return true;
                    }
                }

                return false;
            }
        });


        findViewById(R.id.buttonDone)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        viewTempo.setVisibility(View.GONE);
                    }
                });

        findViewById(R.id.imageViewVol)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Toggles between full and half volume, and any level other than exactly 1
                        // goes to 1. Moving the slider fires its listener, which stores
                        // progressVol and sets the same volume again.
                        if(player.getVolume()!=1)
                            player.setVolume(1);
                        else
                            player.setVolume(0.5f);

                        seekBarVol.setProgress((int)(player.getVolume()*100));
                    }
                });


        final Button btnTapTempo = findViewById(R.id.buttontaptempo);
        btnTapTempo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        btnTapTempo.setBackgroundResource(R.drawable.curvebuttonpressed);
                        // Each tap is timed against the previous stored tap; the first tap of a
                        // group has no predecessor, so diff stays 0.
                        Date dNow = Calendar.getInstance().getTime();
                        Date dLast = null;

                        if (tapTimeArray.size() > 0)
                        {
                            dLast = tapTimeArray.get(tapTimeArray.size() - 1);
                        }

                        long diff = 0;
                        if (dLast != null) {
                            diff = dNow.getTime() - dLast.getTime();
                        }

                        // whole seconds since the previous tap
                        double elapsedSeconds = diff / 1000;

                        // A pause of two or more whole seconds, or a list that already holds three
                        // taps, starts a new group. This keeps the stored taps limited to the taps
                        // currently being counted.
                        if (elapsedSeconds >= 2
                                || tapTimeArray.size() == 3) {
                            beatNumber = 0;
                            tapTimeArray.clear();
                        }
                        tapTimeArray.add(dNow);
                        beatNumber = beatNumber + 1;
                        if (beatNumber == 1) {

                        } else if (beatNumber == 2 && firstTabTemboDone) {
                            // This two-tap branch runs only while firstTabTemboDone is true; it
                            // updates bpm but leaves the label and playback speed unchanged.
                            beatNumber = 0;
                            bpm = computeBPM();
                        } else if (beatNumber == 3) {
                            beatNumber = 0;
                            // On the third tap of a group computeBPM averages the two gaps between
                            // taps, e.g. taps 500 ms apart give 120, and the result is shown and
                            // applied to playback.
                            bpm = computeBPM();

                            if(bpm==Math.round(bpm))
                            {
                                txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                            }
                            else
                            {
                                txtViewTempo.setText(String.format("%.1f", bpm));
                            }

                            calculateAndApplyNewTempo();
                        }
                        // The button is dimmed while held, and returning false keeps the long
                        // press below working.
                        v.setAlpha(0.3f);
                        return false;

                    }
                    case MotionEvent.ACTION_UP:
                        btnTapTempo.setBackgroundResource(R.drawable.curvebutton);
                        v.setAlpha(1);
                        return false;
                }

                return false;

            }
        });

        btnTapTempo.setLongClickable(true);
        btnTapTempo.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        // A long press on tap tempo discards tapped values and restores the loop's
                        // own tempo and normal speed.
                        bpm = selectedSongBPM;

                        if(bpm==Math.round(bpm))
                        {
                            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                        }
                        else
                        {
                            txtViewTempo.setText(String.format("%.1f", bpm));
                        }
                        calculateAndApplyNewTempo();
                        return true;
                    }
                }
        );


        ib1 = findViewById(R.id.imageButtonloop1);
        ib2 = findViewById(R.id.imageButtonloop2);
        ib3 = findViewById(R.id.imageButtonloop3);
        ib4 = findViewById(R.id.imageButtonloop4);

        frame1 = findViewById(R.id.frame_loop1);
        frame2 = findViewById(R.id.frame_loop2);
        frame3 = findViewById(R.id.frame_loop3);
        frame4  = findViewById(R.id.frame_loop4);

        layoutMulti = findViewById(R.id.multiLooplayout);

        // Must run before openFileWithName, because it sets countMultiLoop, which decides whether
        // variations are loaded, and the bpm fields used by every tempo control.
        setTempoAndMultiLoopVisibility(strAudio);


        String strAudioNoExt = strAudio.replace(".mp3","");
        strAudioNoExt = strAudioNoExt.replace(".m4a","");

        animationTarget = findViewById(R.id.imageButton);

        // Builds mAudioSource1 to mAudioSource4 and the concatenation; the early return below
        // leaves the screen with no playback or layout adjustments.
        openFileWithName(strAudio);
        if(multiplleMedia==null)
        {
            return;
        }

        // Prepares with position and state reset, the same call the stop paths use.
        player.prepare(multiplleMedia, true, true);
        // The screen is a timed preview: five seconds after preparing, playback stops and the
        // activity finishes, whatever the user is doing.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                player.stop();
                finish();
            }
        }, 5000);

        startAnimation();

        player.setPlayWhenReady(true);

        final ImageButton imageButton = findViewById(R.id.imageButton);
        // isTablet is a boolean resource, so which branch runs is chosen by resource qualifiers
        // rather than by measured size.
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);

        if(!tabletSize) {
            RelativeLayout layoutVolTempo = findViewById(R.id.layoutVolTempo);
            // The bands are in inches from getScreenSize; phones between 4.0 and 4.5 inches or
            // above 6.5 inches match no band and keep the XML sizes.
            if (getScreenSize() <= 4.0) {

                FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) imageButton.getLayoutParams();


                // Sizes are given in dp and converted, so the control has the same physical size
                // at any density, e.g. 175 dp at density 3.0 is 525 px.
                llp.width = dpToPx(175);
                llp.height = dpToPx(175);
                imageButton.setLayoutParams(llp);

            }

            if (getScreenSize() > 4.5 && getScreenSize() <= 5.0) {

                FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) imageButton.getLayoutParams();


                llp.width = dpToPx(220);
                llp.height = dpToPx(220);
                imageButton.setLayoutParams(llp);

                RelativeLayout.LayoutParams volTempoparams = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                volTempoparams.topMargin = dpToPx(10);
                layoutVolTempo.setLayoutParams(volTempoparams);

                RelativeLayout.LayoutParams multiLayout = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                multiLayout.bottomMargin = dpToPx(25);
                layoutMulti.setLayoutParams(multiLayout);

            }

            if (getScreenSize() > 5.0 && getScreenSize() <= 6.0) {

                FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) imageButton.getLayoutParams();

                llp.width = dpToPx(240);
                llp.height = dpToPx(240);
                imageButton.setLayoutParams(llp);

                RelativeLayout.LayoutParams volTempoparams = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                volTempoparams.topMargin = dpToPx(20);
                layoutVolTempo.setLayoutParams(volTempoparams);

                RelativeLayout.LayoutParams multiLayout = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                multiLayout.bottomMargin = dpToPx(35);
                layoutMulti.setLayoutParams(multiLayout);


            }

            if (getScreenSize() > 6.0 && getScreenSize() <= 6.5) {

                FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) imageButton.getLayoutParams();

                llp.width = dpToPx(265);
                llp.height = dpToPx(265);
                imageButton.setLayoutParams(llp);

                RelativeLayout.LayoutParams volTempoparams = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                volTempoparams.topMargin = dpToPx(20);
                layoutVolTempo.setLayoutParams(volTempoparams);

                RelativeLayout.LayoutParams multiLayout = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                multiLayout.bottomMargin = dpToPx(35);
                layoutMulti.setLayoutParams(multiLayout);
            }

        }else
        {
            // On tablets only screens larger than 8.5 inches get wider margins.
            if(getScreenSize() > 8.5) {

                RelativeLayout layoutVolTempo = findViewById(R.id.layoutVolTempo);


                RelativeLayout.LayoutParams volTempoparams = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                volTempoparams.topMargin = dpToPx(80);
                layoutVolTempo.setLayoutParams(volTempoparams);

                RelativeLayout.LayoutParams multiLayout = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                multiLayout.bottomMargin = dpToPx(80);
                layoutMulti.setLayoutParams(multiLayout);

            }
        }

        // The central spinning image is a second play/stop control, with the same steps and flags
        // as btnPlayStop, including the fade guard.
        imageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        if (fade)
                            return false;

                        if (isPlaying)
                        {

                            player.setPlayWhenReady(false);
                            player.stop(true);
                            player.prepare(multiplleMedia,true,true);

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
                    }
                    case MotionEvent.ACTION_UP: {



                        return true;
                    }
                }

                return false;
            }

        });

        seekBarVol = findViewById(R.id.seekBar2);
        seekBarVol
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {


                        // Stored so fadeVolume knows which level to fade from and which to restore
                        // afterwards.
                        progressVol = progress;

                        // The slider's 0–100 maps onto the player's 0.0–1.0 volume, e.g. 75 gives
                        // 0.75.
                        player.setVolume((float)progress/100);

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

        findViewById(R.id.imageButtonBack)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Stops and prepares again, like the stop button, before the activity
                        // closes.
                        player.setPlayWhenReady(false);
                        player.stop(true);
                        player.prepare(multiplleMedia,true,true);

                        finish();
                    }
                });


        ib1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tapped button shows the selected image.
                ib2.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);
                ib1.setImageResource(R.drawable.loopbuttonselected);

                // Puts the base loop at index 1 of the concatenation, replacing any queued
                // variation, so it follows item 0. With more than a second left, the swap happens
                // at once. Otherwise it is put off by 1500 ms, e.g. with an 8000 ms item, position
                // 7500 takes the delayed path.
                if(player.getCurrentPosition()<(player.getDuration()-1000))
                {
                    if(multiplleMedia.getSize()>1)
                        multiplleMedia.removeMediaSource(1);

                    multiplleMedia.addMediaSource(1, mAudioSource1);
                }else {

                    Timer timer = new Timer();
                    // java.util.Timer runs the task on its own background thread 1500 ms later,
                    // not on the main thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(multiplleMedia.getSize()>1)
                                multiplleMedia.removeMediaSource(1);

                            multiplleMedia.addMediaSource(1, mAudioSource1);
                        }
                        //Set how long before to start calling the TimerTask (in milliseconds)
                    }, 1500);
                }



            }
        });

        ib2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib1.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbuttonselected);

                // Same queueing as the first button, using variation 2.
                if(player.getCurrentPosition()<(player.getDuration()-1000))
                {
                    if(multiplleMedia.getSize()>1)
                        multiplleMedia.removeMediaSource(1);

                    multiplleMedia.addMediaSource(1, mAudioSource2);
                }else {

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(multiplleMedia.getSize()>1)
                                multiplleMedia.removeMediaSource(1);

                            multiplleMedia.addMediaSource(1, mAudioSource2);
                        }
                        //Set how long before to start calling the TimerTask (in milliseconds)
                    }, 1500);
                }



            }
        });

        ib3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib1.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbuttonselected);

                // Same queueing as the first button, using variation 3.
                if(player.getCurrentPosition()<(player.getDuration()-1000))
                {
                    if(multiplleMedia.getSize()>1)
                        multiplleMedia.removeMediaSource(1);

                    multiplleMedia.addMediaSource(1, mAudioSource3);
                }else {

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(multiplleMedia.getSize()>1)
                                multiplleMedia.removeMediaSource(1);

                            multiplleMedia.addMediaSource(1, mAudioSource3);
                        }
                        //Set how long before to start calling the TimerTask (in milliseconds)
                    }, 1500);
                }



            }
        });

        ib4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib1.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbuttonselected);

                // Same queueing as the first button, using variation 4.
                if(player.getCurrentPosition()<(player.getDuration()-1000))
                {
                    if(multiplleMedia.getSize()>1)
                        multiplleMedia.removeMediaSource(1);

                    multiplleMedia.addMediaSource(1, mAudioSource4);
                }else {

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(multiplleMedia.getSize()>1)
                                multiplleMedia.removeMediaSource(1);

                            multiplleMedia.addMediaSource(1, mAudioSource4);
                        }
                        //Set how long before to start calling the TimerTask (in milliseconds)
                    }, 1500);
                }



            }
        });

    }


    public void increment(){

        // Steps to the next whole number above, e.g. 96.5 becomes 97 and 120 becomes 121, then
        // clamps to the loop's range before speed and label are updated.
        bpm =   Math.floor(bpm) +1;
        if(bpm < selectedSongBPMMin)
            bpm = selectedSongBPMMin;
        if(bpm > selectedSongBPMMax)
            bpm = selectedSongBPMMax;

        calculateAndApplyNewTempo();

        if(bpm==Math.round(bpm))
        {
            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
        }
        else
        {
            txtViewTempo.setText(String.format("%.1f", bpm));
        }

    }

    public void decrement(){

        // Steps to the next whole number below, e.g. 96.5 becomes 96 and 120 becomes 119, then
        // clamps to the loop's range.
        bpm =   Math.ceil(bpm) - 1;
        if(bpm < selectedSongBPMMin)
            bpm = selectedSongBPMMin;
        if(bpm > selectedSongBPMMax)
            bpm = selectedSongBPMMax;

        calculateAndApplyNewTempo();

        if(bpm==Math.round(bpm))
        {
            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
        }
        else
        {
            txtViewTempo.setText(String.format("%.1f", bpm));
        }

    }

    // Repeats increment/decrement while a tempo button is held, speeding up each step
    class RptUpdater implements Runnable {
        public void run() {


            // Each run shortens the delay by 50 ms, with a floor of 100 ms; starting from 750 the
            // gaps are 700, 650 and so on, and they reach 100 after 13 runs.
            timeDelayCounter=timeDelayCounter-50;
            if(timeDelayCounter < 100){
                timeDelayCounter=100;
            }
            // The runnable reposts only while a direction flag is set; once release clears the
            // flag, any run still pending does nothing and the chain ends.
            if( mAutoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RptUpdater(), timeDelayCounter );
            } else if( mAutoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RptUpdater(), timeDelayCounter );
            }
        }
    }

    /**
     * Returns the physical diagonal in inches, dividing pixel counts by the horizontal and
     * vertical dpi. For example, 1080×1920 at 440 dpi is about 2.45 by 4.36 inches, a diagonal of
     * about 5.0.
     */
    public double getScreenSize() {

        // Compute screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return Math.sqrt(Math.pow((double) screenWidth / dm.xdpi, 2)
                + Math.pow((double) screenHeight / dm.ydpi, 2));
    }
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Multiplies by the display density and rounds, e.g. 220 dp at density 2.75 gives 605 px.
        return Math.round(dp * displayMetrics.density);
    }
    public void setTempoAndMultiLoopVisibility(String audioName){

        // audioName must contain a "." or the substring call throws. A tempo is read only when
        // splitting on ")" gives exactly two parts, and the second part holds the tempo.
        String[] arr= audioName.split(Pattern.quote(")"));
        String extention = audioName.substring(audioName.lastIndexOf("."));
        if(arr.length==2)
        {
            String tempo = arr[1];

            // Extensions and the 3:4 and 6:8 markers are removed before only digits and dots are
            // kept, so their digits don't join the tempo, e.g. " 6:8 120.mp3" becomes "120". If
            // nothing numeric remains, parseDouble throws NumberFormatException.
            tempo = tempo.replace(".mp3","");
            tempo = tempo.replace(".m4a","");
            tempo = tempo.replace("3:4","");
            tempo = tempo.replace("6:8","");
            tempo = tempo.replaceAll("[^0-9.]","");
            bpm = Double.parseDouble(tempo);
            if(bpm==Math.round(bpm))
            {
                txtViewTempo.setText(String.format("%d", Math.round(bpm)));
            }
            else
            {
                txtViewTempo.setText(String.format("%.1f", bpm));
            }
            selectedSongBPM = bpm;
            // The range is plus or minus half the loop's tempo, e.g. 120 gives 60 to 180, which
            // matches the ±50% speed clamp in calculateAndApplyNewTempo.
            selectedSongBPMMin = selectedSongBPM-selectedSongBPM/2;
            selectedSongBPMMax = selectedSongBPM+selectedSongBPM/2;
        }

        String audioNameWithoutExt = audioName.substring(0,audioName.lastIndexOf("."));

        // Variations are recognised by names ending in " {2}", " {3}" or " {4}" in the playlist.
        // The checks run in that order and each match overwrites countMultiLoop, so {2} plus {3}
        // gives 3.
        if(Global.getInstance().stringArrayListAllPlaylist.contains(audioNameWithoutExt+" {2}"))
        {
            ib1.setImageResource(R.drawable.loopbuttonselected);
            layoutMulti.setVisibility(View.VISIBLE);
            countMultiLoop=2;

            ib2.setImageResource(R.drawable.loopbutton);
            ib3.setImageResource(R.drawable.loopbutton);
            ib4.setImageResource(R.drawable.loopbutton);
            ib1.setImageResource(R.drawable.loopbuttonselected);
        }
        else
        {
            layoutMulti.setVisibility(View.GONE);
            countMultiLoop=1;
        }

        if(Global.getInstance().stringArrayListAllPlaylist.contains(audioNameWithoutExt+" {3}"))
        {
            frame3.setVisibility(View.VISIBLE);

            countMultiLoop=3;
        }
        else
        {
            frame3.setVisibility(View.GONE);
        }

        if(Global.getInstance().stringArrayListAllPlaylist.contains(audioNameWithoutExt+" {4}"))
        {
            frame4.setVisibility(View.VISIBLE);
            countMultiLoop=4;

        }
        else
        {
            frame4.setVisibility(View.GONE);
        }
    }

    public void openFileWithName(String audioName)
    {
        // extention includes the dot, e.g. ".mp3", and String.replace swaps every occurrence in
        // the name, not only the ending.
        String extention = audioName.substring(audioName.lastIndexOf("."));
        if(countMultiLoop==1)
        {
            // Downloaded files are looked for under the app's files directory, in a folder named
            // after selectedStrLoops with its spaces removed; asset paths below keep the name as
            // it is.
            File fileInner = new File(this.getFilesDir(),Global.getInstance().selectedStrLoops.replace(" ",""));

            File file = fileInner.getAbsoluteFile();
            File audiopath = new File(file + "/" + audioName.replace(extention,".mp3"));
            File audiopathM4a = new File(file + "/" + audioName.replace(extention,".m4a"));

            // The lookup order is .m4a in the files directory, .m4a in the asset list, .mp3 in the
            // files directory, then the name itself in the asset list, which is loaded as .mp3. If
            // nothing matches, mAudioSource1 keeps whatever it held before.
            if (audiopathM4a.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(audiopathM4a),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);



            } else if(Global.getInstance().stringArrayListAsset.contains(audioName.replace(extention,".m4a")))
            {

                File asset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName.replace(extention,".m4a"));

                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(asset),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);


            }else if (audiopath.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(audiopath),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);



            } else if(Global.getInstance().stringArrayListAsset.contains(audioName))
            {

                File asset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName.replace(extention,".mp3"));

                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(asset),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);


            }

            // The first call creates the concatenation with the base loop as item 0; later calls
            // swap item 0 in place so a queued item 1 stays.
            if(multiplleMedia == null )
            {
                multiplleMedia = new ConcatenatingMediaSource(mAudioSource1);

            }else
            {
                multiplleMedia.removeMediaSource(0);
                multiplleMedia.addMediaSource(0, mAudioSource1);
            }

        }else {
            // Multi-loop case: the base loop is found with the same lookup order, and then
            // variations 2 to 4 are built from names carrying " {n}" before the extension.
            File fileInner = new File(this.getFilesDir(),Global.getInstance().selectedStrLoops.replace(" ",""));

            File file = fileInner.getAbsoluteFile();
            File audiopath = new File(file + "/" + audioName.replace(extention,".mp3"));
            File audiopathM4a = new File(file + "/" + audioName.replace(extention,".m4a"));

            if (audiopathM4a.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(audiopathM4a),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);



            } else if(Global.getInstance().stringArrayListAsset.contains(audioName.replace(extention,".m4a")))
            {

                File asset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName.replace(extention,".m4a"));

                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(asset),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);


            }else if (audiopath.exists()) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(audiopath),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            } else if(Global.getInstance().stringArrayListAsset.contains(audioName))
            {

                File asset = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName.replace(extention,".mp3"));

                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(asset),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);


            }

            if(multiplleMedia == null )
            {
                multiplleMedia = new ConcatenatingMediaSource(mAudioSource1);

            }else
            {
                multiplleMedia.removeMediaSource(0);
                multiplleMedia.addMediaSource(0, mAudioSource1);
            }

            String audioNameWithoutExt = audioName.substring(0,audioName.lastIndexOf("."));
            // loop {2}
            File audio2path;
            File audio2pathM4a;
            ExtractorMediaSource audioSource2Mp3;
            ExtractorMediaSource audioSource2M4a;

            String audioName2 = audioNameWithoutExt+" {2}"+extention;

            audio2path = new File(file + "/" + audioName2.replace(extention,".mp3"));
            audio2pathM4a = new File(file + "/" + audioName2.replace(extention,".m4a"));

            // Both asset-backed sources for variation 2 are built up front, and one is used below
            // only when the asset list names that file.
            File asset2Mp3 = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName2.replace(extention,".mp3"));
            audioSource2Mp3 = new ExtractorMediaSource(Uri.fromFile(asset2Mp3),
                    new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            File asset2M4a = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName2.replace(extention,".m4a"));
            audioSource2M4a = new ExtractorMediaSource(Uri.fromFile(asset2M4a),
                    new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);


            if (audio2pathM4a.exists()) {
                mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(audio2pathM4a),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            }else if(Global.getInstance().stringArrayListAsset.contains(audioName2.replace(extention,".m4a")))
            {
                mAudioSource2 = audioSource2M4a;

            }else if (audio2path.exists()) {
                mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(audio2path),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            } else if(Global.getInstance().stringArrayListAsset.contains(audioName2))
            {
                mAudioSource2 = audioSource2Mp3;


            }
            // loop {3}
            File audio3path;
            File audio3pathM4a;

            String audioName3 = audioNameWithoutExt+" {3}"+extention;
            audio3path = new File(file + "/" + audioName3.replace(extention,".mp3"));
            audio3pathM4a = new File(file + "/" + audioName3.replace(extention,".m4a"));

            // Variation 3 uses the same four-step lookup as the base loop; with no match,
            // mAudioSource3 keeps its previous value.
            if (audio3pathM4a.exists()) {
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(audio3pathM4a),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            }else if(Global.getInstance().stringArrayListAsset.contains(audioName3.replace(extention,".m4a")))
            {
                File asset3 = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName3.replace(extention,".m4a"));
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(asset3),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            }else if (audio3path.exists()) {
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(audio3path),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            } else if(Global.getInstance().stringArrayListAsset.contains(audioName3))
            {
                File asset3 = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName3.replace(extention,".mp3"));
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(asset3),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            }

            // loop {4}
            File audio4path;
            File audio4pathM4a;
            String audioName4 = audioNameWithoutExt+" {4}"+extention;
            audio4path = new File(file + "/" + audioName4.replace(extention,".mp3"));
            audio4pathM4a = new File(file + "/" + audioName4.replace(extention,".m4a"));

            // Variation 4 follows the same lookup; its button is shown only when
            // setTempoAndMultiLoopVisibility found the " {4}" name.
            if (audio4pathM4a.exists()) {
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(audio4pathM4a),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            }else if(Global.getInstance().stringArrayListAsset.contains(audioName4.replace(extention,".m4a")))
            {
                File asset4 = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName4.replace(extention,".m4a"));
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(asset4),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            }else if (audio4path.exists()) {
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(audio4path),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            } else if(Global.getInstance().stringArrayListAsset.contains(audioName4))
            {
                File asset4 = new File("//android_asset/" + Global.getInstance().selectedStrLoops + "/" + audioName4.replace(extention,".mp3"));
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(asset4),
                        new DefaultDataSourceFactory(this.getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            }

        }
    }

    /**
     * Of the callbacks here, only onTracksChanged changes any state.
     */
    private class PlayerEventListener implements Player.EventListener {


        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {



        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            // Whenever the tracks change while two items are queued, item 0 is removed. The
            // concatenation shrinks back to one item, and the next loop button press fills index 1
            // again.
            if(multiplleMedia.getSize()==2)
            {
                multiplleMedia.removeMediaSource(0);
            }


        }
    }


    /**
     * Averages the gaps between consecutive stored taps in seconds, converts the mean to beats per
     * minute as 60/mean, and clamps it to kMinBPM..kMaxBPM. For example, taps at 0, 500 and 1000
     * ms give gaps of 0.5 and 0.5 s, a mean of 0.5, and 120 BPM.
     */
    public double computeBPM() {


        Date lastItem = null;
        double mean = 0;

        for (Date i : tapTimeArray) {

            long diff = 0;
            if (lastItem != null) {
                diff = i.getTime() - lastItem.getTime();
            }
            double seconds = 0;

            if (lastItem != null) {
                seconds = diff / 1000.0;
            }
            mean = mean + seconds;

            lastItem = i;
        }

        // The first tap adds 0 because it has no predecessor, so the sum is divided by the number
        // of gaps, size - 1, rather than by the number of taps.
        mean = mean / (tapTimeArray.size() - 1);

        mean = 60 / mean;
        if (mean < kMinBPM)
            return kMinBPM;

        // Very fast tapping is capped, e.g. gaps of 0.2 s give 300, which is returned as 225.
        if (mean > kMaxBPM) {
            return kMaxBPM;
        } else {
            return mean;
        }
    }
    public void calculateAndApplyNewTempo() {


        // Turns bpm into a percent change from the loop's own tempo, clamped to ±50. For example,
        // a loop at 100 set to 120 gives +20, a speed of 1.2, a progressRate of 35 and a spin of
        // 1500 ms.
        double ratio = (bpm * 100) / selectedSongBPM;
        ratio = ratio - 100;
        if (ratio > 50)
            ratio = 50;
        if (ratio < -50)
            ratio = -50;

        float newTempo = ((float) ratio / 100) + 1 ;



        final PlaybackParameters param = new PlaybackParameters(newTempo);
        player.setPlaybackParameters(param);

        // Maps the −50..50 change onto progressRate's 0..50 by halving it and adding 25, so no
        // change stays at 25.
        float ratio2 = (float) (ratio / 2) ;
        ratio2 = ratio2 + 25;

        int finalProgress = (int) ratio2;
        progressRate = finalProgress;

        // Only a running spin is retuned here; when stopped, the next startAnimation reads
        // progressRate instead.
        if (isPlaying && animation != null)
        {
            long duration =(long)( 5000 - (ratio2 * 100));
            // At +50% ratio2 is 50 and the computed duration is 0, so the period is held at 100
            // ms.
            if(duration < 100)
            {
                animation.setDuration(100);
            }else {

                animation.setDuration(duration);
            }
        }
    }



    public void startAnimation()
    {

        // One full turn around the view's centre per duration, repeated without end at a constant
        // rate.
        animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // Unlike calculateAndApplyNewTempo, this sets the duration with no 100 ms floor;
        // progressRate 25 gives 2500 ms.
        animation.setDuration(5000 - (progressRate * 100));

        animation.setInterpolator(new LinearInterpolator());

        animation.setRepeatCount(Animation.INFINITE);

        animationTarget.startAnimation(animation);
    }

    public void initAnimation()
    {

        // Builds the same rotation as startAnimation without attaching it to a view.
        animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(5000 - (progressRate * 100));

        animation.setInterpolator(new LinearInterpolator());

        animation.setRepeatCount(Animation.INFINITE);

    }


    public void fadeVolume() {
        fade = true;
        btnFade.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.fadebuttonon));

        // Every 10 ms the volume drops by progressVol/100 percent, and the int cast truncates, so
        // each tick lowers it by at least 1. For example, from 100 the fade takes 100 ticks, about
        // one second, and 50 goes to 49.5 and then to 49. From 0 it ends on the first tick.
        progress = progressVol;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                progress = (int) (progress - progressVol / 100.0f);
                player.setVolume((float) progress / 100);

                if (progress <= 0) {
                    fade = false;
                    btnFade.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.fadebutton));
                    animationTarget.clearAnimation();
                    player.setPlayWhenReady(false);
                    player.stop(true);
                    player.prepare(multiplleMedia,true,true);
                    // After stopping, the slider's level is restored, so the next PLAY is not
                    // silent.
                    player.setVolume((float) (progressVol) / 100);
                    isPlaying = false;
                    ((Button) findViewById(R.id.buttonplaystop)).setText("PLAY");
                    handler.removeMessages(0);
                } else {
                    // The runnable reposts itself until the volume reaches zero; nothing else
                    // cancels it while it runs.
                    handler.postDelayed(this, 10);
                }
            }
        }, 10);

    }

    @Override
    public void onBackPressed() {

        // Stops playback and finishes directly instead of calling the superclass method.
        player.setPlayWhenReady(false);
        player.stop(true);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released when the activity is destroyed; it must not be used after this
        // point.
        player.release();
    }
}
