/*
 * Plays one playlist entry as an endlessly looping track through ExoPlayer and lets the user
 * change its tempo, volume and loop variant. The entry comes from the static json field and the
 * playlist from jsonArr, both of which must be set before onCreate runs.
 * setTempoAndMultiLoopVisibility reads the base BPM and the variant count from the title and must
 * run before openFileWithName, which builds the sources. The player is then prepared and the
 * stored tempo factor applied. Tempo edits change the playback speed and the spin of the center
 * image, and are saved back into the entry and playlistdata.json.
 */
package app.fennotro.com.loopsbyxme;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.Toast;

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
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerPlaylistActivityExo extends AppCompatActivity {

    /**
     * Playlist that the previous and next buttons walk through. It is indexed by Global's
     * selectedSongIndexPlayList and wraps at both ends.
     */
    public static JSONArray jsonArr = null;
    /**
     * Array serialized by saveData after a tempo change. The new tempo written into json reaches
     * the file only if json is one of the objects this array holds.
     */
    public static JSONArray jsonMasterArr = null;
    /**
     * Entry for the song on screen. Its tempo, displayname, title and loop strings are read, and
     * calculateAndApplyNewTempo writes tempo back into it.
     */
    public static JSONObject json = null;
    /**
     * Name of the file that saveData overwrites inside the app's files directory.
     */
    String fileName = "playlistdata.json";
    Button playButton;
    ImageButton btnFade;
    /**
     * Number of loop variants of the current song, 1 to 4. setTempoAndMultiLoopVisibility sets it,
     * and openFileWithName reads it to decide whether variant sources are built.
     */
    int countMultiLoop;
    /**
     * Taps counted since the tap sequence last restarted. Reaching 3, or 2 when firstTabTemboDone
     * is set, runs computeBPM and starts the count again at 0.
     */
    int beatNumber;
    /**
     * animationTarget is the center image that spins while playing; ib1 to ib4 pick which loop
     * variant is queued next.
     */
    ImageButton animationTarget, ib1, ib2, ib3, ib4;
    LinearLayout layoutMulti;
    FrameLayout frame1, frame2, frame3, frame4;
    TextView txtViewTempo, txtPlayBackRate;
    RelativeLayout viewTempo;
    private SimpleExoPlayer player;
    private Context mContext = null;
    private int mCounter = 1;
    /**
     * Set by the two play/stop controls and cleared by stop or the end of a fade. The tempo
     * methods read it to decide whether to retime the spin, and the previous/next handlers read it
     * to choose their branch.
     */
    boolean isPlaying = false;
    /**
     * progressRate sets the spin period as 5000 - progressRate * 100 ms, so 25 gives 2500 ms per
     * turn. progressVol is the volume bar position in percent, 0 to 100.
     */
    int progressRate = 25, progressVol = 100;
    byte[] byteData = null;
    AudioTrack myAT = null;
    int bufSize;
    int soundId;
    Thread playThread = null;
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
    boolean firstTabTemboDone;
    /**
     * Spin animation made by startAnimation. It is null until the first play, and the tempo
     * methods retime it in place while playing.
     */
    RotateAnimation animation;
    SeekBar seekBarVol;
    /**
     * True while fadeVolume is lowering the volume. Play, stop, previous and next ignore input
     * until it clears.
     */
    boolean fade = false;
    /**
     * Volume percent being counted down by the fade.
     */
    int progress;
    /**
     * Base BPM parsed from the title, and the limits at half and one and a half times it. Tap,
     * step and auto-repeat changes are clamped to those limits.
     */
    double selectedSongBPM, selectedSongBPMMax, selectedSongBPMMin;
    /**
     * Times of the taps in the current sequence, at most three. computeBPM averages the gaps
     * between them.
     */
    ArrayList<Date> tapTimeArray = new ArrayList<>();
    /**
     * Sources for the base loop and its variants {2}, {3} and {4}, rebuilt by openFileWithName for
     * each song.
     */
    MediaSource mAudioSource1, mAudioSource2, mAudioSource3, mAudioSource4;
    /**
     * Concatenation the player is prepared with and repeats. Index 0 is what plays, and index 1
     * holds a queued variant.
     */
    ConcatenatingMediaSource multiplleMedia;
    /**
     * Current target tempo in BPM. calculateAndApplyNewTempo turns it into the playback speed.
     */
    double bpm;
    /**
     * Divisor from speed percent to progressRate, so a speed of +50 percent maps to about 25 + 22
     * = 47.
     */
    float SPEEDANIMDUR = 2.25f;
    /**
     * Main-thread handler that runs RptUpdater while a tempo button is held.
     */
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Direction a held tempo button is repeating in. Each long press clears the other flag, and a
     * release skips its single step when its own flag is set.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Delay in ms before the next auto-repeat step. It is reset to 750 on each press and shortened
     * by RptUpdater down to 100.
     */
    int timeDelayCounter = 750;
    boolean IsTimerRunning;




    /**
     * Sets up the player, reads the current entry, wires every control and loads the song.
     * setTempoAndMultiLoopVisibility already sets speed 1.0 through
     * calculateAndApplyNewTempo(false), and the stored factor applied afterwards replaces it. If
     * no source was built, the method returns before the title text, layout sizing and the
     * listeners registered below it are set.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_playlistplayer_new);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player = ExoPlayerFactory.newSimpleInstance(this);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // The listener drops index 0 once tracks change while two items are queued; this is how a
        // chosen variant takes over.
        player.addListener(new PlayerEventListener());
        String songName = null;
        TextView txtViewFinal = findViewById(R.id.textView4);

        try {
            try {
                // Stored tempo factor 1.0 gives 25 and 1.1 gives 35. calculateAndApplyNewTempo
                // uses speed / 2.25 + 25 instead (29 for 1.1) and overwrites this value when the
                // title carries a BPM. The stored tempo itself is applied once the title's BPM is
                // known, below.
                progressRate = (int) (Float.parseFloat(json.getString("tempo")) * 100) - 75;

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Display name is displayname when non-empty, else title, with .mp3 and .m4a removed, so
        // "Groove.m4a" gives "Groove". A missing displayname key throws and falls back to title.
        // Unlike the previous/next handlers, this fallback leaves "[music]" and "3:4" untouched.
        try {
            if (json.getString("displayname").length() > 0)
                songName = json.getString("displayname").replace(".mp3", "");
            else
                songName = json.getString("title").replace(".mp3", "");
            songName = songName.replace(".m4a", "");

        } catch (JSONException e) {
            e.printStackTrace();
            try {

                songName = json.getString("title").replace(".mp3", "");
            } catch (JSONException ee) {
                ee.printStackTrace();
            }
            songName = songName.replace(".m4a", "");

        }


        txtViewTempo = findViewById(R.id.textViewtempo);
        final Button btnPlayStop = findViewById(R.id.buttonplaystop);
        viewTempo = findViewById(R.id.viewTempo);

        final Button btnupTempo = findViewById(R.id.buttonupTempo);

        // A press shows the pressed image and resets the repeat delay to 750 ms. Release or cancel
        // steps once unless a long press already started auto-repeat, then clears the flag, which
        // makes the pending RptUpdater do nothing. Returning false leaves the button's own
        // handling running, so its long-click still fires.
        btnupTempo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnupTempo.setBackgroundResource(R.drawable.curvebuttonuppressed);
                    timeDelayCounter = 750;


                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {

                    btnupTempo.setBackgroundResource(R.drawable.curvebuttonup);
                    if (!mAutoIncrement) {
                        increment();
                    }
                    mAutoIncrement = false;
                }
                return false;
            }
        });

        // A long press starts auto-repeat at once. The downward flag is cleared so only one
        // direction runs.
        btnupTempo.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = true;
                        mAutoDecrement = false;
                        repeatUpdateHandler.post(new RptUpdater());

                        return false;
                    }
                }
        );

        final Button btndownTempo = findViewById(R.id.buttondownTempo);
        // Same as the up button, with decrement and its own pressed image.
        btndownTempo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btndownTempo.setBackgroundResource(R.drawable.curvebuttondownpressed);
                    timeDelayCounter = 750;

                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {

                    btndownTempo.setBackgroundResource(R.drawable.curvebuttondown);
                    if (!mAutoDecrement) {
                        decrement();
                    }
                    mAutoDecrement = false;
                }
                return false;
            }
        });

        // Starts repeating downward, clearing the upward flag first.
        btndownTempo.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = false;
                        mAutoDecrement = true;

                        repeatUpdateHandler.post(new RptUpdater());

                        return false;
                    }
                }
        );

        // Returns to the title's BPM. With bpm equal to the base, calculateAndApplyNewTempo sets
        // speed 1.0 and saves tempo "1.0".
        Button btnReset = findViewById(R.id.buttonreset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                bpm = selectedSongBPM;
                // Whole values show without decimals, so 120.0 shows "120" and 97.5 shows "97.5".
                // The same rule is used wherever the tempo is shown.
                if (bpm == Math.round(bpm)) {
                    txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                } else {
                    txtViewTempo.setText(String.format("%.1f", bpm));
                }
                calculateAndApplyNewTempo(true);


            }
        });

        // Toggles on press, not on release, and does nothing while a fade runs. Stopping calls
        // stop(true), which resets the player, then prepares the same concatenation again from the
        // start, so the next press only has to set play-when-ready.
        btnPlayStop.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (fade)
                            return false;

                        if (isPlaying) {
                            player.setPlayWhenReady(false);
                            player.stop(true);
                            player.prepare(multiplleMedia, true, true);
                            animationTarget.clearAnimation();
                            isPlaying = false;
                            btnPlayStop.setText("PLAY");


                        } else {
                            // Starting builds a new spin animation, timed from progressRate,
                            // before playback begins.
                            btnPlayStop.setText("STOP");
                            startAnimation();
                            player.setPlayWhenReady(true);
                            isPlaying = true;


                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;

                }
                return false;
            }
        });

        Button btnDoneTempo = findViewById(R.id.buttonDone);
        btnDoneTempo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                viewTempo.setVisibility(View.GONE);

            }
        });

        // Toggles between full and half volume; any value other than exactly 1.0 goes to full.
        // Setting the bar runs its change listener, which sets the same volume again and updates
        // progressVol.
        ImageButton imageViewVol = findViewById(R.id.imageViewVol);
        imageViewVol.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (player.getVolume() != 1f)
                    player.setVolume(1f);
                else
                    player.setVolume(0.5f);

                seekBarVol.setProgress((int) (player.getVolume() * 100));

            }
        });

        // Tap tempo: each press stores its time, and a sequence of three taps sets a new BPM.
        Button btnTapTempo = findViewById(R.id.buttontaptempo);
        btnTapTempo.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnTapTempo.setBackgroundResource(R.drawable.curvebuttonpressed);

                        Date currTime = Calendar.getInstance().getTime();
                        Date prevTime = null;
                        long duration = 0;
                        if (tapTimeArray.size() > 0) {
                            prevTime = tapTimeArray.get(tapTimeArray.size() - 1);
                        }
                        if (prevTime != null)
                            duration = currTime.getTime() - prevTime.getTime();
                        // Integer division cuts the gap to whole seconds, so 1999 ms counts as 1.
                        // Only a gap of 2000 ms or more restarts the sequence.
                        duration = duration / 1000;
                        // With three taps already stored, the list is cleared first, so a fourth
                        // tap always begins a new sequence.
                        if (duration >= 2.0f || tapTimeArray.size() == 3) {
                            beatNumber = 0;
                            tapTimeArray.clear();
                        }



                        tapTimeArray.add(currTime);
                        beatNumber++;
                        if (beatNumber == 1) {
                            // first tap only records the time


                        } else if (beatNumber == 2 && firstTabTemboDone) {
                            // With firstTabTemboDone set, two taps are enough, but the result only
                            // goes into bpm; the text and the playback speed are not changed here.
                            beatNumber = 0;
                            bpm = computeBPM();



                        }else if (beatNumber == 3) {
                            // Taps at 0, 500 and 1000 ms give gaps of 0.5 s, so computeBPM returns
                            // 60 / 0.5 = 120 before clamping. The result is shown, applied and
                            // saved.
                            beatNumber = 0;
                            bpm = computeBPM();

                            if (bpm == Math.round(bpm)) {
                                txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                            } else {

                                txtViewTempo.setText(String.format("%.1f", bpm));
                            }
                            calculateAndApplyNewTempo(true);

                        }

                        // Dimmed while held. Returning false keeps the button's long-click
                        // detection working.
                        v.setAlpha(0.3f);
                        return false;



                    case MotionEvent.ACTION_UP:
                        btnTapTempo.setBackgroundResource(R.drawable.curvebutton);
                        v.setAlpha(1f);
                        return false;


                    default:
                        return false;
                }
            }
        });

        btnTapTempo.setLongClickable(true);

        // A long press restores the title's BPM like the reset button and returns true to consume
        // the press. Its ACTION_DOWN has already been recorded as a tap.
        btnTapTempo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                bpm = selectedSongBPM;
                if (bpm == Math.round(bpm)) {
                    txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                } else {

                    txtViewTempo.setText(String.format("%.1f", bpm));
                }
                calculateAndApplyNewTempo(true);


                return true;


            }
        });


        // Loop variant buttons and their frames. setTempoAndMultiLoopVisibility shows frames 3 and
        // 4 only when those variants exist.
        ib1 = findViewById(R.id.imageButtonloop1);
        ib2 = findViewById(R.id.imageButtonloop2);
        ib3 = findViewById(R.id.imageButtonloop3);
        ib4 = findViewById(R.id.imageButtonloop4);
        frame1 = findViewById(R.id.frame_loop1);
        frame2 = findViewById(R.id.frame_loop2);
        frame3 = findViewById(R.id.frame_loop3);
        frame4 = findViewById(R.id.frame_loop4);
        layoutMulti = findViewById(R.id.multiLooplayout);

        // The BPM fields set here are what calculateAndApplyNewTempoReverse turns the stored
        // factor back into. For example, factor 1.1 on a 120 BPM title shows 132.
        try {
            setTempoAndMultiLoopVisibility(json.getString("title"));
            openFileWithName(json.getString("title"), json.getString("loop"));
            player.setPlaybackParameters(new PlaybackParameters(Float.parseFloat(json.getString("tempo"))));
            calculateAndApplyNewTempoReverse(Float.parseFloat(json.getString("tempo")));
        } catch (
                JSONException e) {
            e.printStackTrace();

        }

        if (multiplleMedia == null) {
            return;
        }

        // Prepared with position and state reset. Play-when-ready is still false, so sound starts
        // only with a play control.
        player.prepare(multiplleMedia, true, true);

        txtViewFinal.setText(songName);
        // The same view is the spin target and a second play/stop control.
        animationTarget = findViewById(R.id.imageButton);
        final ImageButton rotateTarget = findViewById(R.id.imageButton);

        // On phones, the center image size and margins are chosen by the diagonal from
        // getScreenSize: up to 4 inches gives 175 dp, up to 4.5 gives 200 dp, up to 5 gives 220
        // dp, up to 6 gives 240 dp and below 6.5 gives 265 dp. At 6.5 and above the layout's own
        // sizes stay. Margins change only above 4 inches.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            final RelativeLayout layoutVolTempo = findViewById(R.id.layoutVolTempo);

            if (getScreenSize() <= 4) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotateTarget.getLayoutParams();
                params.width = dpToPx(175);
                params.height = dpToPx(175);
                rotateTarget.setLayoutParams(params);

            }

            if (getScreenSize() > 4 && getScreenSize() <= 4.5) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotateTarget.getLayoutParams();
                params.width = dpToPx(200);
                params.height = dpToPx(200);
                rotateTarget.setLayoutParams(params);
                RelativeLayout.LayoutParams rules = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                rules.topMargin = dpToPx(10);

                layoutVolTempo.setLayoutParams(rules);

                RelativeLayout.LayoutParams rulesMulti = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                rulesMulti.bottomMargin = dpToPx(25);

                layoutMulti.setLayoutParams(rulesMulti);
            }

            if (getScreenSize() > 4.5 && getScreenSize() <= 5) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotateTarget.getLayoutParams();
                params.width = dpToPx(220);
                params.height = dpToPx(220);
                rotateTarget.setLayoutParams(params);
                RelativeLayout.LayoutParams rules = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                rules.topMargin = dpToPx(10);

                layoutVolTempo.setLayoutParams(rules);

                RelativeLayout.LayoutParams rulesMulti = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                rulesMulti.bottomMargin = dpToPx(25);

                layoutMulti.setLayoutParams(rulesMulti);
            }

            if (getScreenSize() > 5 && getScreenSize() <= 6) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotateTarget.getLayoutParams();
                params.width = dpToPx(240);
                params.height = dpToPx(240);
                rotateTarget.setLayoutParams(params);
                RelativeLayout.LayoutParams rules = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                rules.topMargin = dpToPx(20);

                layoutVolTempo.setLayoutParams(rules);

                RelativeLayout.LayoutParams rulesMulti = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                rulesMulti.bottomMargin = dpToPx(35);

                layoutMulti.setLayoutParams(rulesMulti);
            }

            if (getScreenSize() > 5 && getScreenSize() <= 6) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotateTarget.getLayoutParams();
                params.width = dpToPx(240);
                params.height = dpToPx(240);
                rotateTarget.setLayoutParams(params);
                RelativeLayout.LayoutParams rules = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                rules.topMargin = dpToPx(20);

                layoutVolTempo.setLayoutParams(rules);

                RelativeLayout.LayoutParams rulesMulti = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                rulesMulti.bottomMargin = dpToPx(35);

                layoutMulti.setLayoutParams(rulesMulti);
            }

            if (getScreenSize() > 6 && getScreenSize() < 6.5) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotateTarget.getLayoutParams();
                params.width = dpToPx(265);
                params.height = dpToPx(265);
                rotateTarget.setLayoutParams(params);
                RelativeLayout.LayoutParams rules = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                rules.topMargin = dpToPx(20);

                layoutVolTempo.setLayoutParams(rules);

                RelativeLayout.LayoutParams rulesMulti = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                rulesMulti.bottomMargin = dpToPx(35);

                layoutMulti.setLayoutParams(rulesMulti);
            }


        } else {
            // On tablets, only diagonals above 8.5 inches get wider margins around layoutVolTempo
            // and the loop layout.
            if (getScreenSize() > 8.5) {
                final RelativeLayout layoutVolTempo = findViewById(R.id.layoutVolTempo);
                RelativeLayout.LayoutParams rulesVolTempo = (RelativeLayout.LayoutParams) layoutVolTempo.getLayoutParams();
                rulesVolTempo.topMargin = dpToPx(80);
                layoutVolTempo.setLayoutParams(rulesVolTempo);

                RelativeLayout.LayoutParams rulesMulti = (RelativeLayout.LayoutParams) layoutMulti.getLayoutParams();
                rulesMulti.bottomMargin = dpToPx(80);

                layoutMulti.setLayoutParams(rulesMulti);
            }
        }



        // Same toggle as the play/stop button, with the same fade guard and re-prepare on stop.
        rotateTarget.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (fade)
                            return false;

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
                            isPlaying = true;
                            btnPlayStop.setText("STOP");


                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;

                }
                return false;
            }
        });

        // Bar position 0 to 100 becomes player volume 0.0 to 1.0. It is kept in progressVol, which
        // the fade starts from and restores.
        seekBarVol = findViewById(R.id.seekBar2);
        seekBarVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                progressVol = progress;
                player.setVolume(progressVol / 100f);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btnFade = findViewById(R.id.imageButton5);
        btnFade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                fadeVolume();

            }
        });

        // Stops and re-prepares before finishing; the player is released in onDestroy.
        ImageButton btnBack = findViewById(R.id.imageButtonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                player.setPlayWhenReady(false);
                player.stop(true);
                player.prepare(multiplleMedia, true, true);
                finish();


            }
        });

        // Moves to the previous entry, wrapping from 0 to the last. While playing, play-when-ready
        // stays true, so the re-prepared song starts at once and calculateAndApplyNewTempoReverse
        // retimes the running spin. When stopped, the song is only loaded. Both branches load the
        // same way and differ only in when the name is shown.
        ImageButton btnPrev = findViewById(R.id.imageButtonPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                String songName = null;
                if (fade)
                    return;

                if (isPlaying) {

                    Global.getInstance().selectedSongIndexPlayList--;
                    if (Global.getInstance().selectedSongIndexPlayList == -1)
                        Global.getInstance().selectedSongIndexPlayList = jsonArr.length() - 1;
                    try {
                        json = jsonArr.getJSONObject(Global.getInstance().selectedSongIndexPlayList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        progressRate = (int) (Float.parseFloat(json.getString("tempo")) * 100) - 75;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Same name rule as in onCreate, but the fallback path also removes "[music]"
                    // and "[Music]" and writes "3:4" and "6:8" as "3/4" and "6/8". For example,
                    // "Waltz[Music] 3:4.mp3" shows "Waltz 3/4".
                    try {
                        if (json.getString("displayname").length() > 0)
                            songName = json.getString("displayname").replace(".mp3", "");
                        else
                            songName = json.getString("title").replace(".mp3", "");
                        songName = songName.replace(".m4a", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {

                            songName = json.getString("title").replace(".mp3", "");
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                        songName = songName.replace(".m4a", "").replace("[music]", "");
                        songName = songName.replace("[Music]", "");
                        songName = songName.replace("3:4", "3/4");
                        songName = songName.replace("6:8", "6/8");


                    }


                    txtViewFinal.setText(songName);


                    try {
                        setTempoAndMultiLoopVisibility(json.getString("title"));
                        openFileWithName(json.getString("title"), json.getString("loop"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (multiplleMedia == null) {
                        return;
                    }

                    // Reset position and state so the new song starts at its beginning.
                    player.prepare(multiplleMedia, true, true);



                    try {
                        // Loading a song writes nothing to the file: neither
                        // calculateAndApplyNewTempo(false) nor the reverse method saves, so only
                        // tempo edits do.
                        player.setPlaybackParameters(new PlaybackParameters(Float.parseFloat(json.getString("tempo"))));
                        calculateAndApplyNewTempoReverse(Float.parseFloat(json.getString("tempo")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // Stopped branch. The spin is not retimed here because isPlaying is false.
                    Global.getInstance().selectedSongIndexPlayList--;
                    if (Global.getInstance().selectedSongIndexPlayList == -1)
                        Global.getInstance().selectedSongIndexPlayList = jsonArr.length() - 1;
                    try {
                        json = jsonArr.getJSONObject(Global.getInstance().selectedSongIndexPlayList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        progressRate = (int) (Float.parseFloat(json.getString("tempo")) * 100) - 75;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (json.getString("displayname").length() > 0)
                            songName = json.getString("displayname").replace(".mp3", "");
                        else
                            songName = json.getString("title").replace(".mp3", "");
                        songName = songName.replace(".m4a", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {

                            songName = json.getString("title").replace(".mp3", "");
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                        songName = songName.replace(".m4a", "").replace("[music]", "");
                        songName = songName.replace("[Music]", "");
                        songName = songName.replace("3:4", "3/4");
                        songName = songName.replace("6:8", "6/8");


                    }




                    try {
                        setTempoAndMultiLoopVisibility(json.getString("title"));
                        openFileWithName(json.getString("title"), json.getString("loop"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (multiplleMedia == null) {
                        return;
                    }

                    player.prepare(multiplleMedia, true, true);



                    try {
                        player.setPlaybackParameters(new PlaybackParameters(Float.parseFloat(json.getString("tempo"))));
                        calculateAndApplyNewTempoReverse(Float.parseFloat(json.getString("tempo")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    txtViewFinal.setText(songName);

                }


            }
        });

        // Mirror of the previous button, moving forward and wrapping from the last entry to 0.
        ImageButton btnNext = findViewById(R.id.imageButtonNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                    String songName = null;
                if (fade)
                    return;

                if (isPlaying) {
                    Global.getInstance().selectedSongIndexPlayList++;
                    if (Global.getInstance().selectedSongIndexPlayList == jsonArr.length())
                        Global.getInstance().selectedSongIndexPlayList = 0;
                    try {
                        json = jsonArr.getJSONObject(Global.getInstance().selectedSongIndexPlayList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        progressRate = (int) (Float.parseFloat(json.getString("tempo")) * 100) - 75;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (json.getString("displayname").length() > 0)
                            songName = json.getString("displayname").replace(".mp3", "");
                        else
                            songName = json.getString("title").replace(".mp3", "");
                        songName = songName.replace(".m4a", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {

                            songName = json.getString("title").replace(".mp3", "");
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                        songName = songName.replace(".m4a", "").replace("[music]", "");
                        songName = songName.replace("[Music]", "");
                        songName = songName.replace("3:4", "3/4");
                        songName = songName.replace("6:8", "6/8");


                    }
                    txtViewFinal.setText(songName);
                    try {
                        setTempoAndMultiLoopVisibility(json.getString("title"));
                        openFileWithName(json.getString("title"), json.getString("loop"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (multiplleMedia == null) {
                        return;
                    }

                    player.prepare(multiplleMedia, true, true);


                    try {
                        player.setPlaybackParameters(new PlaybackParameters(Float.parseFloat(json.getString("tempo"))));
                        calculateAndApplyNewTempoReverse(Float.parseFloat(json.getString("tempo")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Global.getInstance().selectedSongIndexPlayList++;
                    if (Global.getInstance().selectedSongIndexPlayList == jsonArr.length())
                        Global.getInstance().selectedSongIndexPlayList = 0;
                    try {
                        json = jsonArr.getJSONObject(Global.getInstance().selectedSongIndexPlayList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        progressRate = (int) (Float.parseFloat(json.getString("tempo")) * 100) - 75;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (json.getString("displayname").length() > 0)
                            songName = json.getString("displayname").replace(".mp3", "");
                        else
                            songName = json.getString("title").replace(".mp3", "");
                        songName = songName.replace(".m4a", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {

                            songName = json.getString("title").replace(".mp3", "");
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                        songName = songName.replace(".m4a", "").replace("[music]", "");
                        songName = songName.replace("[Music]", "");
                        songName = songName.replace("3:4", "3/4");
                        songName = songName.replace("6:8", "6/8");


                    }

                    try {
                        setTempoAndMultiLoopVisibility(json.getString("title"));
                        openFileWithName(json.getString("title"), json.getString("loop"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (multiplleMedia == null) {
                        return;
                    }

                    player.prepare(multiplleMedia, true, true);


                    try {
                        player.setPlaybackParameters(new PlaybackParameters(Float.parseFloat(json.getString("tempo"))));
                        calculateAndApplyNewTempoReverse(Float.parseFloat(json.getString("tempo")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    txtViewFinal.setText(songName);

                }

            }
        });


        // Queues the base loop as item 1, behind the item now playing. With more than a second
        // left, any queued item is removed and the choice is inserted at once. The listener drops
        // item 0 when tracks change with two items present, so once playback reaches the queued
        // item it becomes the only one and repeats.
        ib1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {


                ib2.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);
                ib1.setImageResource(R.drawable.loopbuttonselected);

                // For example, with duration 8000 ms, position 7200 ms is not below 7000, so the
                // swap waits 1500 ms and runs on the timer's own thread.
                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);
                    multiplleMedia.addMediaSource(1, mAudioSource1);
                } else {

                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                            if (multiplleMedia.getSize() > 1)
                                                    multiplleMedia.removeMediaSource(1);
                                            multiplleMedia.addMediaSource(1, mAudioSource1);


                                   }
                               },

                            1500);

                }
            }
        });

        // Same as the first button, queuing variant {2}.
        ib2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {


                ib1.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbuttonselected);
                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);

                    multiplleMedia.addMediaSource(1, mAudioSource2);
                } else {
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                            if (multiplleMedia.getSize() > 1)
                                                    multiplleMedia.removeMediaSource(1);

                                            multiplleMedia.addMediaSource(1, mAudioSource2);

                                   }
                               },

                            1500);

                }
            }
        });

        // Same as the first button, queuing variant {3}.
        ib3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {


                ib1.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbuttonselected);
                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);
                    multiplleMedia.addMediaSource(1, mAudioSource3);
                } else {
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                            if (multiplleMedia.getSize() > 1)
                                                    multiplleMedia.removeMediaSource(1);
                                            multiplleMedia.addMediaSource(1, mAudioSource3);

                                   }
                               },

                            1500);

                }
            }
        });

        // Same as the first button, queuing variant {4}.
        ib4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {


                ib1.setImageResource(R.drawable.loopbutton);
                ib2.setImageResource(R.drawable.loopbutton);
                ib3.setImageResource(R.drawable.loopbutton);
                ib4.setImageResource(R.drawable.loopbuttonselected);
                if (player.getCurrentPosition() < player.getDuration() - 1000) {
                    if (multiplleMedia.getSize() > 1)
                        multiplleMedia.removeMediaSource(1);
                    multiplleMedia.addMediaSource(1, mAudioSource4);
                } else {

                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                            if (multiplleMedia.getSize() > 1)
                                                    multiplleMedia.removeMediaSource(1);
                                            multiplleMedia.addMediaSource(1, mAudioSource4);
                                   }
                               },

                            1500);

                }
            }
        });
    }

    /**
     * Steps up to the next whole BPM: 97.5 gives 98 and 120 gives 121. The result is clamped to
     * the title's range, which is 60 to 180 for a 120 BPM title.
     */
    public void increment() {
        bpm = Math.floor(bpm) + 1;
        if (bpm < selectedSongBPMMin)
            bpm = selectedSongBPMMin;
        if (bpm > selectedSongBPMMax)
            bpm = selectedSongBPMMax;
        // Applied before the text is updated. This saves the file on every step, including each
        // auto-repeat step.
        calculateAndApplyNewTempo(true);
        if (bpm == Math.round(bpm)) {
            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
        } else {

            txtViewTempo.setText(String.format("%.1f", bpm));
        }
    }

    /**
     * Steps down to the previous whole BPM: 97.5 gives 97 and 120 gives 119. The same clamp,
     * apply, save and display follow.
     */
    public void decrement() {
        bpm = Math.ceil(bpm) - 1;
        if (bpm < selectedSongBPMMin)
            bpm = selectedSongBPMMin;
        if (bpm > selectedSongBPMMax)
            bpm = selectedSongBPMMax;
        calculateAndApplyNewTempo(true);
        if (bpm == Math.round(bpm)) {
            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
        } else {

            txtViewTempo.setText(String.format("%.1f", bpm));
        }
    }

    /**
     * Diagonal in inches from pixel size over physical dpi on each axis. For example, 1080 x 1920
     * at 440 dpi gives about 2.45 and 4.36 inches, so just over 5.0, which picks the 240 dp size.
     */
    public double getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        double wi = (double) width / dm.xdpi;
        double hi = (double) height / dm.ydpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        return Math.sqrt(x + y);
    }


    /**
     * Scales by the display density and rounds; 175 dp at density 2.75 is 481.25, so 481 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Reads the base BPM from the title and sets up the loop-variant controls for it.
     */
    public void setTempoAndMultiLoopVisibility(String filename) {


        // Variant titles such as "Groove {2}.mp3" are reduced to the base name before parsing.
        if (filename.contains(" {2}") || filename.contains(" {3}") || filename.contains(" {4}"))
            filename = filename.replace(" {2}", "").replace(" {3}", "").replace(" {4}", "");

        // A BPM is taken only when the name has exactly one ')' with text after it. That text
        // loses the extension and "3:4" and "6:8", then every digit and dot left is kept. "Groove
        // (Funk) 96 3:4.m4a" gives 96, and removing "3:4" first keeps its digits out. "Song
        // (120).mp3" yields none, since only ".mp3" follows the ')'.
        String[] array = filename.split(Pattern.quote(")"));

        String secondString = "";




        if (array.length == 2) {

            secondString = array[1].replace(".mp3", "").replace(".m4a", "").replace("3:4", "").replace("6:8", "");
            String s = secondString.replaceAll("[^0-9.]", "");

            final LinearLayout tempoLayout = findViewById(R.id.layoutTempo);
            // With no digits, the tempo row is hidden, and bpm and the range keep the previous
            // song's values.
            if (s.length() > 0) {
                tempoLayout.setVisibility(View.VISIBLE);
                bpm = Double.parseDouble(s);
                if (bpm == Math.round(bpm)) {
                    txtViewTempo.setText(String.format("%d", Math.round(bpm)));
                } else {

                    txtViewTempo.setText(String.format("%.1f", bpm));
                }
                // The range is half to one and a half times the base, so 120 gives 60 to 180,
                // matching the plus or minus 50 percent speed clamp. With bpm equal to the base,
                // calculateAndApplyNewTempo(false) sets speed 1.0 and progressRate 25 without
                // saving.
                selectedSongBPM = bpm;
                selectedSongBPMMin = selectedSongBPM - (selectedSongBPM / 2);
                selectedSongBPMMax = selectedSongBPM + (selectedSongBPM / 2);
                calculateAndApplyNewTempo(false);
            } else {

                tempoLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // Without a single ")" no BPM is read, so the last song's tempo row is hidden too.
            findViewById(R.id.layoutTempo).setVisibility(View.INVISIBLE);
        }





        // Variant entries in Global's list are matched as the base name without extension plus the
        // marker, such as "Groove (Funk) 96 {2}". Each check stands alone and the last one found
        // sets countMultiLoop, so {2}, {3} and {4} give 4. The loop row shows only when {2}
        // exists, with the first button selected.
        String fname = filename.substring(0, filename.lastIndexOf("."));
        String check = fname + " {2}";

        if (Global.getInstance().stringArrayListAllPlaylist.contains(check)) {
            ib1.setImageResource(R.drawable.loopbuttonselected);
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
        check = fname + " {3}";

        if (Global.getInstance().stringArrayListAllPlaylist.contains(check)) {
            frame3.setVisibility(View.VISIBLE);
            countMultiLoop = 3;
        } else frame3.setVisibility(View.GONE);
        check = fname + " {4}";

        if (Global.getInstance().stringArrayListAllPlaylist.contains(check)) {
            frame4.setVisibility(View.VISIBLE);
            countMultiLoop = 4;
        } else frame4.setVisibility(View.GONE);


    }

    /**
     * Builds the sources for the title filename from the folder named newName. Lookup order is a
     * downloaded .m4a under files/<newName without spaces>/, then a bundled .m4a in Global's asset
     * list, then a downloaded .mp3, then an asset entry matching the title as given. So loop "Rock
     * Pack" downloads to "RockPack/", while asset paths keep the space. If nothing matches, a
     * fixed file name is used and a toast asks the user to wait for the download.
     */
    public void openFileWithName(String filename, String newName) {

        if (filename.contains(" {2}") || filename.contains(" {3}") || filename.contains(" {4}"))
            filename = filename.replace(" {2}", "").replace(" {3}", "").replace(" {4}", "");
        boolean doesExist1 = false;
        // extn is the title's own extension with its dot, such as ".mp3". Replacing it yields both
        // the .m4a and the .mp3 names.
        String extn = filename.substring(filename.lastIndexOf("."));

        // With one loop, only slot 0 is set. With more, slot 0 is set the same way and the three
        // variant sources are built for the loop buttons but not queued.
        if (countMultiLoop == 1) {
            String filePathStr = getFilesDir() + "/" + newName.replace(" ", "") + "/";

            File inputFile = new File(filePathStr + filename.replace(extn, ".mp3"));
            File inputFileM4a = new File(filePathStr + filename.replace(extn, ".m4a"));

            if (inputFileM4a.exists()) {
                Log.w("myApp", "1" + filename);
                inputFile = inputFileM4a;
                doesExist1 = true;
            } else if (Global.getInstance().stringArrayListAsset.contains(filename.replace(extn, ".m4a"))) {
                inputFile = new File("//android_asset/" + newName + "/" + filename.replace(extn, ".m4a"));
                doesExist1 = true;
                Log.w("myApp", "2" + filename);
            } else if (inputFile.exists()) {
                Log.w("myApp", "3" + filename);

                doesExist1 = true;
            } else if (Global.getInstance().stringArrayListAsset.contains(filename)) {
                Log.w("myApp", "4" + filename);
                doesExist1 = true;
                inputFile = new File("//android_asset/" + newName + "/" + filename.replace(extn, ".mp3"));
            }


            if (doesExist1) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else {
                inputFile = new File("//android_asset/" + "notexist.mp3");

                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
                Toast.makeText(this, "Please wait for loops to download", Toast.LENGTH_LONG).show();

            }
            // Slot 0 is replaced in place, so the concatenation the player was prepared with stays
            // the same instance, and a variant still queued in slot 1 for the old song goes.
            // Callers prepare it again afterwards.
            if (multiplleMedia == null) {
                multiplleMedia = new ConcatenatingMediaSource(mAudioSource1);

            } else {
                if (multiplleMedia.getSize() > 1)
                    multiplleMedia.removeMediaSource(1);
                multiplleMedia.removeMediaSource(0);
                multiplleMedia.addMediaSource(0, mAudioSource1);

            }
        } else {
            String filePathStr = getFilesDir() + "/" + newName.replace(" ", "") + "/";

            File inputFile = new File(filePathStr + filename.replace(extn, ".mp3"));
            File inputFileM4a = new File(filePathStr + filename.replace(extn, ".m4a"));
            if (inputFileM4a.exists()) {
                inputFile = inputFileM4a;
                doesExist1 = true;
            } else if (Global.getInstance().stringArrayListAsset.contains(filename.replace(extn, ".m4a"))) {
                inputFile = new File("//android_asset/" + newName + "/" + filename.replace(extn, ".m4a"));
                doesExist1 = true;
            } else if (inputFile.exists()) {
                doesExist1 = true;
            } else if (Global.getInstance().stringArrayListAsset.contains(filename)) {
                doesExist1 = true;
                inputFile = new File("//android_asset/" + newName + "/" + filename.replace(extn, ".mp3"));
            }


            if (doesExist1) {
                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else {
                inputFile = new File("//android_asset/" + "notexist.mp3");

                mAudioSource1 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
                Toast.makeText(this, "Please wait for loops to download", Toast.LENGTH_LONG).show();

            }
            if (multiplleMedia == null) {
                multiplleMedia = new ConcatenatingMediaSource(mAudioSource1);

            } else {
                if (multiplleMedia.getSize() > 1)
                    multiplleMedia.removeMediaSource(1);
                multiplleMedia.removeMediaSource(0);
                multiplleMedia.addMediaSource(0, mAudioSource1);

            }

            // Variants 2 to 4 use the same lookup order. If none of the four places has a variant,
            // its field gets a source at the variant's download path, never another song's loop.
            String variantName = filename.substring(0, filename.lastIndexOf("."));
            // For example, "Groove.mp3" gives "Groove {2}.mp3", which is looked up in the same
            // folder with both extensions.
            variantName = variantName + " {2}" + extn;
            inputFile = new File(filePathStr + variantName.replace(extn, ".mp3"));
            inputFileM4a = new File(filePathStr + variantName.replace(extn, ".m4a"));
            if (inputFileM4a.exists()) {
                mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(inputFileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else if (Global.getInstance().stringArrayListAsset.contains(variantName.replace(extn, ".m4a"))) {
                inputFileM4a = new File("//android_asset/" + newName + "/" + variantName.replace(extn, ".m4a"));
                mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(inputFileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else if (inputFile.exists()) mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                    new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);

            else  if (Global.getInstance().stringArrayListAsset.contains(variantName)) {
                    inputFile = new File("//android_asset/" + newName + "/" + variantName.replace(extn, ".mp3"));
                    mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                            new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
                } else {
                    mAudioSource2 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                            new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
                }



            variantName = filename.substring(0, filename.lastIndexOf("."));
            variantName = variantName + " {3}" + extn;
            inputFile = new File(filePathStr + variantName.replace(extn, ".mp3"));
            inputFileM4a = new File(filePathStr + variantName.replace(extn, ".m4a"));
            if (inputFileM4a.exists()) {
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(inputFileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else if (Global.getInstance().stringArrayListAsset.contains(variantName.replace(extn, ".m4a"))) {
                inputFileM4a = new File("//android_asset/" + newName + "/" + variantName.replace(extn, ".m4a"));
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(inputFileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else if (inputFile.exists()) mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                    new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            else  if (Global.getInstance().stringArrayListAsset.contains(variantName)) {
                inputFile = new File("//android_asset/" + newName + "/" + variantName.replace(extn, ".mp3"));
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else {
                mAudioSource3 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            }

            variantName = filename.substring(0, filename.lastIndexOf("."));
            variantName = variantName + " {4}" + extn;
            inputFile = new File(filePathStr + variantName.replace(extn, ".mp3"));
            inputFileM4a = new File(filePathStr + variantName.replace(extn, ".m4a"));
            if (inputFileM4a.exists()) {
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(inputFileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else if (Global.getInstance().stringArrayListAsset.contains(variantName.replace(extn, ".m4a"))) {
                inputFileM4a = new File("//android_asset/" + newName + "/" + variantName.replace(extn, ".m4a"));
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(inputFileM4a),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else if (inputFile.exists()) mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                    new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            else  if (Global.getInstance().stringArrayListAsset.contains(variantName)) {
                inputFile = new File("//android_asset/" + newName + "/" + variantName.replace(extn, ".mp3"));
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            } else {
                mAudioSource4 = new ExtractorMediaSource(Uri.fromFile(inputFile),
                        new DefaultDataSourceFactory(getApplicationContext(), "app.fennotro.com.loopsbyxme"), new DefaultExtractorsFactory(), null, null);
            }
        }


    }

    /**
     * Averages the gaps between stored taps and converts them to beats per minute. The first tap
     * adds 0, so the sum is divided by one less than the count. Callers run this only after two or
     * more taps, so that divisor is at least 1. Taps at 0, 600 and 1300 ms give (0.6 + 0.7) / 2 =
     * 0.65 s, and 60 / 0.65 is about 92.3, which is then clamped to the song's range.
     */
    public double computeBPM() {
        Date prevTime = null;
        Date currTime;
        double avFreq = 0;
        for (int j = 0; j < tapTimeArray.size(); j++) {
            currTime = tapTimeArray.get(j);
            long duration = 0;
            if (prevTime != null)
                duration = currTime.getTime() - prevTime.getTime();
            double durationD = 0;
            if (prevTime != null)
                durationD = (double) duration / 1000;

            avFreq = avFreq + durationD;
            prevTime = currTime;


        }
        int avSize = tapTimeArray.size() - 1;
        avFreq = avFreq / avSize;
        double dbpm = 60 / avFreq;

        if (dbpm < selectedSongBPMMin)
            dbpm = selectedSongBPMMin;
        if (dbpm > selectedSongBPMMax)
            dbpm = selectedSongBPMMax;

        return dbpm;
    }

    /**
     * Turns bpm into a speed percent of the base, held to plus or minus 50, and applies it as a
     * playback factor. For example, 132 on a 120 base gives 10 and factor 1.1. progressRate
     * becomes 10 / 2.25 + 25 = 29.4, cut to 29, and the spin period 5000 - 2944 = 2055 ms.
     * startAnimation later uses the truncated 29 and gives 2100 ms. With saveNewValue, the factor
     * is stored as the tempo string and the whole master array is written.
     */
    public void calculateAndApplyNewTempo(boolean saveNewValue) {
        float speed = (float) ((bpm * 100 / selectedSongBPM) - 100);

        if (speed > 50)
            speed = 50;

        if (speed < -50)
            speed = -50;

        player.setPlaybackParameters(new PlaybackParameters(speed / 100f + 1));

        progressRate = (int) (speed / SPEEDANIMDUR + 25);
        // Retimes the running spin. Across plus or minus 50 percent the period runs from about
        // 4722 ms down to 278 ms, so the 100 ms floor only guards smaller results.
        if (isPlaying && animation != null) {

            if ((long) (5000 - ((speed / SPEEDANIMDUR + 25) * 100)) < 100)
                animation.setDuration(100);
            else
                animation.setDuration((long) (5000 - ((speed / SPEEDANIMDUR + 25) * 100)));
        }

        if (saveNewValue) {
            try {
                json.put("tempo", Float.toString(speed / 100f + 1));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveData(jsonMasterArr);
        }

    }

    /**
     * Inverse of calculateAndApplyNewTempo for a stored factor: 1.1 becomes +10 percent, clamped
     * to plus or minus 50, and bpm = base × 1.1, which is 132 for 120. It retimes the spin when
     * playing and updates the text, but sets neither the playback speed nor progressRate and does
     * not save. Callers set the speed just before. isPlaying is set only after startAnimation has
     * run, so animation exists here.
     */
    public void calculateAndApplyNewTempoReverse(float speed) {


        speed = speed * 100 - 100;


        if (speed > 50)
            speed = 50;

        if (speed < -50)
            speed = -50;


        bpm = selectedSongBPM + speed * selectedSongBPM / 100;
        if (isPlaying) {

            if ((long) (5000 - ((speed / SPEEDANIMDUR + 25) * 100)) < 100)
                animation.setDuration(100);
            else
                animation.setDuration((long) (5000 - ((speed / SPEEDANIMDUR + 25) * 100)));
        }

        if (bpm == Math.round(bpm)) {
            txtViewTempo.setText(String.format("%d", Math.round(bpm)));
        } else {

            txtViewTempo.setText(String.format("%.1f", bpm));
        }


    }







    /**
     * Overwrites playlistdata.json with the array's full JSON text. A write failure is only
     * logged.
     */
    public void saveData(JSONArray jarray) {


        String dataString = jarray.toString();

        FileWriter file = null;
        try {
            file = new FileWriter(getFilesDir().getPath() + "/" + fileName);
            file.write(dataString);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }





    /**
     * Creates a new full-turn rotation about the image center, repeated forever at a constant
     * rate. Its period is 5000 - progressRate × 100 ms, so 2500 ms at 25.
     */
    public void startAnimation() {

        animation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(5000 - (progressRate * 100));
        animation.setInterpolator(new LinearInterpolator());

        animation.setRepeatCount(Animation.INFINITE);
        animationTarget.startAnimation(animation);

    }
    /**
     * Lowers the volume every 10 ms until it reaches zero. Each step subtracts progressVol / 100
     * and truncates to int, which removes one point for any bar position up to 100. The fade
     * therefore lasts about progressVol × 10 ms: 1 s from 100 and 0.5 s from 50. At 0, the first
     * tick already ends it.
     */
    public void fadeVolume() {
        fade = true;
        btnFade.setBackgroundDrawable(getResources().getDrawable(R.drawable.fadebuttonon));

        progress = progressVol;


        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                progress = (int) (progress - progressVol / 100f);


                player.setVolume(progress / 100f);

                // At the end of the fade, playback stops, the media is re-prepared and the bar's
                // volume is restored, so the next play starts from the top at the old level. The
                // fade does not move the seek bar.
                if (progress <= 0) {
                    fade = false;
                    btnFade.setBackgroundDrawable(getResources().getDrawable(R.drawable.fadebutton));
                    animationTarget.clearAnimation();
                    player.setPlayWhenReady(false);
                    player.stop(true);
                    player.prepare(multiplleMedia, true, true);
                    player.setVolume(progressVol / 100f);
                    isPlaying = false;
                    ((Button) findViewById(R.id.buttonplaystop)).setText("PLAY");
                    handler.removeMessages(0);

                } else
                    handler.postDelayed(this, 10);
            }

        }, 10);

    }

    /**
     * Stops without re-preparing. The player is released in onDestroy.
     */
    @Override
    public void onBackPressed() {


        player.setPlayWhenReady(false);
        player.stop(true);
        finish();


    }

    /**
     * Releases the player after the activity is torn down; the player must not be used after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    /**
     * Only track changes are handled. With two items, index 0 is dropped, so the queued variant is
     * left as the one looping item.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            if (multiplleMedia.getSize() == 2) {
                multiplleMedia.removeMediaSource(0);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {


        }
    }

    /**
     * Runs one auto-repeat step and schedules the next while its flag holds. The delay drops by 50
     * ms per step from 750 (700, 650 and so on) and reaches the 100 ms floor on the 13th step.
     * After release both flags are false, so the run already posted does nothing and the chain
     * ends.
     */
    class RptUpdater implements Runnable {
        public void run() {
            timeDelayCounter = timeDelayCounter - 50 ;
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

}
