/*
 * Plays one video URL full screen with ExoPlayer and wraps it in an overlay menu for pause,
 * seeking, quality and picture shape, driven by D-pad keys or taps. onCreate reads the intent
 * extras and picks a source URL, either from a JSON map of quality keys to URLs or from a plain
 * path. It then builds the player and wires every listener, and playerPlay loads the current
 * videoPath again whenever the quality changes. The nested listener reacts to buffering, readiness
 * and end of media, and starts a one-second Handler loop that copies position and buffer into the
 * seek bar in whole seconds. onPause stores a resume point through TimeMachine and pauses
 * playback, and onStart resumes it through the pausedOnPause flag.
 */
package com.example.getstv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the pause button and the return button share the onClick
 * method below.
 */
public class PlayerActivity extends Activity implements View.OnClickListener {

    /**
     * URL that playerPlay loads; accepting a new quality replaces it and reloads.
     */
    private String videoPath;
    /**
     * The intent's extras bundle, read again in onPause to build the TimeMachine record.
     */
    private Bundle item;
    /**
     * Null unless the intent carried a "type" extra; a non-null value enables resume saving in
     * onPause, "serial" enables auto next episode at STATE_ENDED, and "trailer" is never saved.
     */
    private String type = null;

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private RelativeLayout loading;
    private SeekBar progressBar;
    private TextView pTimeNow;
    private TextView pTimeFull;

    /**
     * duration, currentPosition and bufferPosition are in milliseconds; starting duration at 1
     * keeps the percent division in onPause defined before STATE_READY sets the real length.
     */
    private int duration = 1;
    private int currentPosition = 1;
    private int bufferPosition = 1;

    /**
     * Map from quality key to URL; it stays null when the intent gave a plain videoPath, and then
     * the quality menu is hidden.
     */
    private JSONObject videoObj = null;
    /**
     * Key of the quality now playing; it pre-checks the matching radio button and prefixes the
     * info label.
     */
    private String videoQuality = null;

    /**
     * Pending start position in milliseconds; onPlayWhenReadyChanged seeks to it once and resets
     * it to 0, so 0 means no seek is pending.
     */
    private int timeMachine = 0;

    private RelativeLayout playerMenu;

    /**
     * Non-null exactly while the one-second refresh loop is scheduled; setting it back to null
     * lets the next onPlayWhenReadyChanged start a fresh loop.
     */
    private Handler progressBarHandler = null;
    private Runnable progressBarRunnable = null;

    private TextView videoInfo;

    /**
     * True when onPause paused a playing video, so that onStart resumes only that one.
     */
    private boolean pausedOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        loading = findViewById(R.id.loading);

        // From API 28 the window may draw into the short-edge display cutout, so the video can
        // fill the whole screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        RelativeLayout body = findViewById(R.id.body);
        // A tap anywhere on the body is forwarded to the player view, whose click listener opens
        // the menu.
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerView.callOnClick();
            }
        });

        playerMenu = findViewById(R.id.playerMenu);

        item = getIntent().getExtras();

        // A positive tmCurrentTime becomes the start position and its TimeMachine entry is
        // removed; otherwise any leftover entry for tmName is removed, so each stored entry is
        // used at most once.
        if(getIntent().hasExtra("type")) {
            type = item.getString("type");

            if(item.getInt("tmCurrentTime") > 0) {
                timeMachine = item.getInt("tmCurrentTime");
                TimeMachine.remove(item.getString("tmName"));
            } else if(TimeMachine.has(item.getString("tmName"))) {
                TimeMachine.remove(item.getString("tmName"));
            }
        }

        if(getIntent().hasExtra("title_ru")) {
            ((TextView)findViewById(R.id.titleItem)).setText(item.getString("title_ru"));
        } else {
            findViewById(R.id.titleItem).setVisibility(View.GONE);
        }

        // Picks the highest quality from the fixed list 2160, 1080, 720, 480, 360. For example,
        // keys "480" and "720" give "720". If none of these keys exists, the loop below falls back
        // to the last key the iterator yields.
        if(getIntent().hasExtra("videoObj")) {
            try {
                log(getIntent().getStringExtra("videoObj"));
                videoObj = new JSONObject(getIntent().getStringExtra("videoObj"));

                String qua = "";

                if(videoObj.has("2160")) {
                    qua = "2160";
                } else if(videoObj.has("1080")) {
                    qua = "1080";
                } else if(videoObj.has("720")) {
                    qua = "720";
                } else if(videoObj.has("480")) {
                    qua = "480";
                } else if(videoObj.has("360")) {
                    qua = "360";
                } else {
                    Iterator<String> keys = videoObj.keys();
                    while (keys.hasNext()) {
                        // take the last key
                        qua = keys.next();
                    }
                }

                videoQuality = qua;
                // getString throws JSONException when the key is missing, and the catch below then
                // closes the activity.
                videoPath = videoObj.getString(qua);
            } catch (JSONException e) {
                // Without a playable URL there is nothing to show, so the player closes.
                e.printStackTrace();
                finish();
                return;
            }
        } else {
            videoPath = item.getString("videoPath");
        }

        log("******* videoPath - " + videoPath);

        playerView = findViewById(R.id.player);
        // One player serves the whole activity; playerPlay swaps its media item rather than
        // building a new player.
        player = new SimpleExoPlayer.Builder(this).build();
        PlaybackStateListener playbackStateListener = new PlaybackStateListener();
        player.addListener(playbackStateListener);

        playerView.setPlayer(player);

        // Playback starts here because playerPlay sets playWhenReady before prepare.
        playerPlay();

        // Opening the menu moves focus to the pause button, so D-pad navigation starts from a
        // visible control.
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("PLAYER CLICK");
                setVisible(playerMenu);

                ImageView playerPause = findViewById(R.id.playerPause);
                playerPause.requestFocus();
            }
        });

        videoInfo = findViewById(R.id.videoInfo);

        ImageView playerPause = findViewById(R.id.playerPause);
        playerPause.setOnClickListener(this);

        pTimeNow = findViewById(R.id.pTimeNow);
        pTimeFull = findViewById(R.id.pTimeFull);

        progressBar = findViewById(R.id.progressBar);
        // The seek bar counts whole seconds, since STATE_READY sets max to duration / 1000, so the
        // value is multiplied by 1000 before seekTo. Left and Right pause playback first, so the
        // refresh loop, which only writes while playing, cannot overwrite the thumb, and they move
        // it by 10 seconds without seeking. Enter or centre then seeks and toggles playback
        // through playerPause. Example: progress 125, Right gives 135, Enter calls seekTo(135000)
        // and resumes. Returning true consumes the key so the SeekBar does not also move.
        progressBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            player.seekTo(progressBar.getProgress() * 1000 );
                            playerPause();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            player.seekTo(progressBar.getProgress() * 1000 );
                            playerPause();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if(player.isPlaying()) {
                                playerPause();
                            }
                            progressBar.setProgress(progressBar.getProgress() - 10);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if(player.isPlaying()) {
                                playerPause();
                            }
                            progressBar.incrementProgressBy(10);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both user moves and refresh-loop updates, so the elapsed-time label
                // always tracks the thumb.
                pTimeNow.setText(msToTime(progressBar.getProgress() * 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Touch drags seek only when released, not on each intermediate change.
                player.seekTo(progressBar.getProgress() * 1000);
            }
        });

        ImageView returnButton = findViewById(R.id.returnButton);
        returnButton.setOnClickListener(this);

        if(videoObj != null) {

            RelativeLayout playerQuality = findViewById(R.id.playerQuality);
            playerQuality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVisible(findViewById(R.id.playerQualityBlock));

                    RadioGroup rgQua = findViewById(R.id.playerQuaRG);
                    rgQua.requestFocus();

                    // findViewWithTag compares tags with equals, so this finds the button whose
                    // tag is the key of the quality now playing.
                    RadioButton rb = findViewById(R.id.playerQuaRG).findViewWithTag(videoQuality);
                    rb.setChecked(true);
                }
            });

            RadioGroup rgQua = findViewById(R.id.playerQuaRG);
            LinearLayout.LayoutParams lpRB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lpRB.leftMargin = (int) getResources().getDimension(R.dimen.marginM);
            lpRB.rightMargin = (int) getResources().getDimension(R.dimen.marginM);

            // Adds one radio button per JSON key, tagged with the key and labelled key + "p".
            // Button IDs are the loop indices 0 to n-1 so focus links can name them: the first
            // button's left goes to the last, the last button's right goes to the first, and up or
            // down lead to the accept button, whose up and down return to the first button.
            // Example with three keys: IDs 0, 1 and 2, where 0 goes left to 2 and 2 goes right to
            // 0.
            for (int i = 0; i < videoObj.length();i++){
                try {

                    String qua = videoObj.names().getString(i);

                    RadioButton rbQua = new RadioButton(this);
                    rbQua.setLayoutParams(lpRB);
                    rbQua.setTag(qua);
                    rbQua.setText(qua + "p");
                    rbQua.setNextFocusDownId(R.id.acceptQuaChange);
                    rbQua.setNextFocusUpId(R.id.acceptQuaChange);
                    rbQua.setId(i);

                    if(i == 0) {
                        findViewById(R.id.acceptQuaChange).setNextFocusUpId(i);
                        findViewById(R.id.cancelQuaChange).setNextFocusUpId(i);
                        findViewById(R.id.acceptQuaChange).setNextFocusDownId(i);
                        findViewById(R.id.cancelQuaChange).setNextFocusDownId(i);

                        rbQua.setNextFocusLeftId(videoObj.length() - 1);
                    }

                    if(i == videoObj.length() - 1) {
                        rbQua.setNextFocusRightId(0);
                    }

                    rgQua.addView(rbQua);

                    // Reassigned on each pass, so only the last listener remains, and it only logs
                    // the checked ID.
                    rgQua.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            log("Checked - " + checkedId);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            findViewById(R.id.acceptQuaChange).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accepting pauses playback, shows the loading overlay and reads the tag of
                    // the checked button as the new key. It then loads that URL through playerPlay
                    // and seeks back to the position read before the reload. Example: at 95,000
                    // ms, a switch from 1080 to 720 loads the 720 URL and seeks to 95000.
                    player.pause();
                    loading.setVisibility(View.VISIBLE);

                    RadioGroup rgQua = findViewById(R.id.playerQuaRG);

                    int selectedId = rgQua.getCheckedRadioButtonId();
                    RadioButton checkedRadioButton = findViewById(selectedId);

                    String selectedTag = checkedRadioButton.getTag().toString();

                    log(selectedTag);

                    videoQuality = selectedTag;
                    try {
                        videoPath = videoObj.getString(selectedTag);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    int pos = (int) player.getCurrentPosition();

                    playerPlay();
                    player.seekTo(pos);
                }
            });

            findViewById(R.id.cancelQuaChange).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Focus returns to the menu entry that opened the block, so it does not stay
                    // on a view that is fading out.
                    setInvisible(findViewById(R.id.playerQualityBlock));
                    findViewById(R.id.playerQuality).requestFocus();
                }
            });
        } else {
            // Without a quality map there is nothing to choose, so the menu entry is removed from
            // the layout.
            findViewById(R.id.playerQuality).setVisibility(View.GONE);
        }

        RelativeLayout playerFormat = findViewById(R.id.playerFormat);
        playerFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisible(findViewById(R.id.playerFormatBlock));

                RadioGroup rgFormat = findViewById(R.id.playerFormatRG);
                rgFormat.requestFocus();
            }
        });


        TextView acceptFormatChange = findViewById(R.id.acceptFormatChange);
        acceptFormatChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioGroup rgFormat = findViewById(R.id.playerFormatRG);
                // Maps the checked radio button ID to one of three layout changes; an ID matching
                // no case changes nothing.
                int id = rgFormat.getCheckedRadioButtonId();

                log(String.valueOf(id));
                switch(id) {
                    case R.id.autoFormat:
                        setAutoFormatVideo();
                        break;
                    case R.id.horizontalFormat:
                        setHorizontalFormatVideo();
                        break;
                    case R.id.verticalFormat:
                        setVerticalFormatVideo();
                        break;
                }
            }
        });

        TextView cancelFormatChange = findViewById(R.id.cancelFormatChange);
        cancelFormatChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setInvisible(findViewById(R.id.playerFormatBlock));
                findViewById(R.id.playerFormat).requestFocus();
            }
        });

        RelativeLayout playerHideMenu = findViewById(R.id.playerHideMenu);
        playerHideMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus goes back to the player view so it does not remain inside the hidden menu.
                setInvisible(playerMenu);
                playerView.requestFocus();
            }
        });
    }

    /**
     * Writes to standard output, which Android routes to the system log.
     */
    public void log(String text){
        System.out.println(text);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.playerPause:
                playerPause();
                break;
            case R.id.returnButton:
                // Goes straight to the default back handling and skips onKeyDown's panel checks;
                // onDestroy then releases the player.
                super.onBackPressed();

                break;
        }
    }

    private class PlaybackStateListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {
            String stateString;
            switch (state) {
                case Player.STATE_IDLE:
                    stateString = "STATE_IDLE -";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "STATE_BUFFERING -";
                    loading.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_READY:
                    stateString = "STATE_READY     -";
                    loading.setVisibility(View.GONE);
                    duration = (int) player.getDuration();
                    progressBar.setMax(duration / 1000);
                    pTimeFull.setText(msToTime(duration));

                    log("duration "+ duration);

                    String mediaInfo = "";

                    String width = "";
                    String height = "";

                    // getVideoFormat can return null, for example for audio-only media, and then
                    // the label reads just "xpx".
                    if(player.getVideoFormat() != null) {
                        width = Integer.toString(player.getVideoFormat().width);
                    }
                    if(player.getVideoFormat() != null) {
                        height = Integer.toString(player.getVideoFormat().height);
                    }

                    mediaInfo = width + "x" + height + "px";

                    if(videoQuality != null) {
                        if(videoQuality.equals("Авто")) {
                            mediaInfo = videoQuality + " " + mediaInfo;
                        } else {
                            mediaInfo = videoQuality + "p " + mediaInfo;
                        }

                    }

                    videoInfo.setText(mediaInfo);

                    break;
                case Player.STATE_ENDED:
                    stateString = "STATE_ENDED -";
                    ImageView playerPause = findViewById(R.id.playerPause);
                    playerPause.setImageResource(R.drawable.play);

                    setVisible(playerMenu);

                    log("type - " + type + " Settings.isAutoEpisode() - " + Settings.isAutoEpisode());

                    if(type != null && type.equals("serial") && Settings.isAutoEpisode()) {
                        log("PLAY AUTO NEXT EPISODE");
                        KinoItemPage.playNextEpisode = true;
                        finish();
                    } else {
                        if(progressBarHandler != null) {
                            progressBarHandler.removeCallbacks(progressBarRunnable);
                            progressBarHandler = null;
                        }
                    }

                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            log( "PLAYER CHANGE STATE TO " + stateString);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            log("onPlayWhenReadyChanged");
            log("TIMEMACHINE "+ timeMachine);
            // Applies a pending start position only once; this callback also fires on every later
            // play or pause toggle, and those calls leave the position alone because the value is
            // reset to 0.
            if(timeMachine > 0) {
                player.seekTo(timeMachine);
                timeMachine = 0;
            }

            // Update the progress bar once per second
            if(progressBarHandler == null) {
                // A Handler built with no argument posts to the current thread's Looper, the main
                // thread here, so the runnable may touch views. The runnable posts itself again
                // every 1000 ms while the player exists, but writes progress only while playing.
                // Example: a position of 65,432 ms sets progress to 65. onPause and STATE_ENDED
                // remove the callbacks and clear the handler to stop the loop.
                progressBarHandler = new Handler();
                progressBarRunnable = new Runnable() {
                  @Override
                  public void run() {
                      if(player != null) {
                          log("**********   progressBarRunnable   ************");
                          if(player.isPlaying()) {
                              currentPosition = (int)player.getCurrentPosition();
                              progressBar.setProgress(currentPosition / 1000);

                              bufferPosition = (int)player.getBufferedPosition();
                              progressBar.setSecondaryProgress(bufferPosition / 1000);

                              log("currentPosition - " + currentPosition / 1000);
                              log("bufferPosition - " + bufferPosition / 1000);
                          }

                          progressBarHandler.postDelayed(progressBarRunnable, 1000);
                      }
                  }
                };
                progressBarHandler.postDelayed(progressBarRunnable, 0);
            }
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            log("onMediaMetadataChanged");
        }

        @Override
        public void onMetadata(Metadata metadata) {

        }

        @Override
        public void onStaticMetadataChanged(List<Metadata> metadataList) {
            log("onStaticMetadataChanged" + metadataList);

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            log("onPlaybackParametersChanged");
        }

        @Override
        public void onCues(List<Cue> cues) {

        }

    }

    /**
     * Forces the scheme from Settings.isSsl: the first "http:" becomes "https:", or the reverse,
     * so a URL that starts with http: plays as https: when SSL is on. Then it sets the media item,
     * asks to play once ready and calls prepare, which drives the state callbacks above. videoPath
     * must be non-null here.
     */
    public void playerPlay() {
        String url = videoPath;

        if (Settings.isSsl()) {
            url = url.replaceFirst("http:","https:");
        } else {
            url = url.replaceFirst("https:","http:");
        }

        log("playerPlay() " + url);

        MediaItem mediaItem = MediaItem.fromUri(url);

        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * Toggles on isPlaying and swaps the icon to match. isPlaying is also false while buffering or
     * paused, so a press in either state calls play.
     */
    public void playerPause(){
        ImageView playerPause = findViewById(R.id.playerPause);
        if(player.isPlaying()) {
            log("PAUSE");
            player.pause();
            playerPause.setImageResource(R.drawable.play);
        } else {
            log("PLAY");
            player.play();
            playerPause.setImageResource(R.drawable.pause);
        }
    }

    public void setAutoFormatVideo() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The view is centred, and here it fills both dimensions.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        playerView.setLayoutParams(lp);
    }

    /**
     * Height fills the parent while width wraps the video; the vertical variant below does the
     * reverse, and both stay centred.
     */
    public void setHorizontalFormatVideo() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        playerView.setLayoutParams(lp);
    }

    public void setVerticalFormatVideo() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        playerView.setLayoutParams(lp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Applied again each time the window regains focus, because the system can reveal the
            // bars after dialogs or edge swipes.
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the innermost open layer first: the quality block, then the format block,
        // then the menu. Only when none of them is visible does it stop and release the player and
        // leave. setInvisible keeps a view VISIBLE until its fade ends, so a second Back pressed
        // during the fade closes that same layer again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById(R.id.playerQualityBlock).getVisibility() == View.VISIBLE) {
                setInvisible(findViewById(R.id.playerQualityBlock));
                findViewById(R.id.playerQuality).requestFocus();
            } else if (findViewById(R.id.playerFormatBlock).getVisibility() == View.VISIBLE) {
                setInvisible(findViewById(R.id.playerFormatBlock));
                findViewById(R.id.playerFormat).requestFocus();
            } else {
                if(playerMenu.getVisibility() == View.VISIBLE) {
                    playerView.requestFocus();
                    setInvisible(playerMenu);
                } else {
                    player.stop();
                    player.release();
                    super.onBackPressed();
                }
            }
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");

        // The overlay is shown on every start; the next STATE_READY callback hides it.
        loading.setVisibility(View.VISIBLE);

        // playerPause() toggles, so on return it restarts only a player that onPause paused.
        if(player != null && pausedOnPause) {
            pausedOnPause = false;
            playerPause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("onPause");

        // Remember the position of a partly watched video for VIP users
        if(type != null) {
            if(User.statusVipKino().equals("1")) {

                // Integer percent of the last sampled position. Example: 1,800,000 of 5,400,000 ms
                // gives 33, which is saved. Only values from 11 to 89 are stored, and a serial
                // also records season and episode. The product stays within int while
                // currentPosition is at most 21,474,836 ms.
                int percent = (currentPosition * 100) / duration;
                log("PERCENT - " + percent);

                if (type != null && !type.equals("trailer")) {

                    if (percent > 10 && percent < 90) {
                        if (item.getString("type").equals("serial")) {
                            TimeMachine.append(item, item.getInt("season"), item.getInt("episode"), item.getString("sourceType"), currentPosition);
                        } else {
                            TimeMachine.append(item, item.getString("sourceType"), currentPosition);
                        }
                    }
                }
            }
        }

        // Stores the last sampled position, up to one second old, in timeMachine, so that the next
        // onPlayWhenReadyChanged seeks back to it on return.
        pausedOnPause = player.isPlaying();
        if(pausedOnPause) {
            playerPause();
            timeMachine = currentPosition;
        }

        // Stops the refresh loop while in the background; clearing the handler lets
        // onPlayWhenReadyChanged create a new one later.
        if(progressBarHandler != null) {
            progressBarHandler.removeCallbacks(progressBarRunnable);
            progressBarHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by the return button or after the last episode also frees the player.
        if(player != null) {
            player.release();
        }
    }

    /**
     * Formats milliseconds as H:MM:SS, with hours unpadded and the remaining milliseconds
     * truncated by integer division. Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds,
     * shown as "1:02:05".
     */
    public String msToTime(int ms) {
        int hours = ms / (60 * 60 * 1000);
        int min = (ms - (hours * 60 * 60 * 1000)) /  (60 * 1000);
        int sec = (ms - ( hours * 60 * 60 * 1000) - (min * 60 * 1000)) / (1000);

        String minOut = String.valueOf(min);
        String secOut = String.valueOf(sec);

        if(min < 10) {
            minOut = "0" + minOut;
        }

        if(sec < 10) {
            secOut = "0" + secOut;
        }

        return hours + ":" + minOut + ":" + secOut;
    }

    /**
     * Shows the view at once, then fades alpha to 1 over 300 ms. Clearing the listener removes any
     * end callback left by setInvisible on the view's shared animator, so an interrupted fade-out
     * cannot hide the view afterwards.
     */
    private void setVisible(View v) {
        v.setVisibility(View.VISIBLE);
        v.animate().setDuration(300).alpha(1).setListener(null);
    }

    /**
     * Fades alpha to 0 over 300 ms and sets GONE only when the animation ends, so the view stays
     * VISIBLE and can keep focus until then.
     */
    private void setInvisible(View v) {
        v.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }
        });
    }


}
