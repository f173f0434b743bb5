/*
 * Drives PlayerActivity under Robolectric through intents built by start, using local A-law WAV
 * files from media as the video, and checks its views, its ExoPlayer and the shared stores it
 * touches. Before each test, defaults turns SSL and automatic episodes off, clears
 * KinoItemPage.playNextEpisode and restarts App with an empty timeMachine. After each test,
 * signOut clears the account so the next App starts without one. Waits go through Host.idleUntil
 * or readyAt, which advance the main looper until a view or player state is reached, so the times
 * asserted follow Robolectric's clock.
 */
package com.example.getstv;

import static com.example.getstv.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Holds the WAV files that media writes; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call to start replaces both fields without destroying the previous activity.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    /** The next test's App starts with this account. */
    @After
    public void signOut() {
        // Sets no device key and status "0" everywhere, so a VIP account set by remembered does
        // not carry over.
        User.setAccountForTest(null, "0", "0", "0");
    }

    @Before
    public void defaults() {
        // Settings are static and outlive a test, so they are reset before App is restarted.
        Settings.setSsl(false);
        Settings.setAutoEpisode(false);
        KinoItemPage.playNextEpisode = false;
        // The restart stores an empty JSON object under timeMachine, so TimeMachine.initSaver
        // loads no positions.
        Host.restart("timeMachine", "{}");
    }

    /**
     * A WAV file of the given length in A-law, which no renderer here plays, so that playback time
     * follows Robolectric's clock.
     */
    private String media(String name, int seconds) throws Exception {
        // The file holds 8000 one-byte samples per second, so 20 seconds gives a 160000-byte data
        // chunk after the 44-byte header.
        int size = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 plus data), a 16-byte fmt chunk, format code 6,
        // one channel, 8000 Hz, 8000 bytes per second, block align 1, 8 bits per sample, then the
        // data size. The samples stay zero as allocated.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        File file = folder.newFile(name);
        Files.write(file.toPath(), wav.array());
        // Returns a file: URI, which tests compare with the player's current media item.
        return Uri.fromFile(file).toString();
    }

    /**
     * Extras come as name/value pairs. Only tmCurrentTime, season and episode are parsed into int
     * extras; every other value goes in as a String.
     */
    private void start(String... extras) {
        Intent intent = new Intent(Host.app(), PlayerActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (Arrays.asList("tmCurrentTime", "season", "episode").contains(extras[i])) {
                intent.putExtra(extras[i], Integer.parseInt(extras[i + 1]));
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        // setup() takes the activity through create, start, resume and visible before returning.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private Player player() {
        return ((PlayerView) view(R.id.player)).getPlayer();
    }

    /**
     * Fails with a NullPointerException when the player has no current media item.
     */
    private String playing() {
        return player().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void back() {
        // Sends only a key-down to the activity, so its own key handling decides what Back closes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void idleUntilGone(int id) throws InterruptedException {
        idleUntil(() -> view(id).getVisibility() == View.GONE);
    }

    private int icon(int id) {
        // Gives the resource id the drawable was created from, which tells the play and pause
        // icons apart.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void readyAt(int seconds) throws InterruptedException {
        // The bar counts whole seconds (its max is the length, 20 for a 20-second file), so this
        // waits until playback passes the given second.
        idleUntil(() -> ((SeekBar) view(R.id.progressBar)).getProgress() >= seconds);
    }

    @Test
    public void playsOneVideoShowingItsLengthAndTitle() throws Exception {
        start("videoPath", media("film.wav", 20), "title_ru", "Фильм");
        idleUntil(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        assertEquals("0:00:20", ((TextView) view(R.id.pTimeFull)).getText().toString());
        assertEquals(20, ((SeekBar) view(R.id.progressBar)).getMax());
        // Robolectric has no video decoder, so width and height are empty.
        assertEquals("xpx", ((TextView) view(R.id.videoInfo)).getText().toString());
        assertEquals("Фильм", ((TextView) view(R.id.titleItem)).getText().toString());
        // With a single videoPath and no quality map, the quality button is hidden.
        assertEquals(View.GONE, view(R.id.playerQuality).getVisibility());
    }

    @Test
    public void schemeFollowsSslAndTitleIsGoneWithoutOne() {
        // The scheme of videoPath is swapped for Settings.getProtocol in both directions: http
        // becomes https with SSL on, and https becomes http with it off.
        Settings.setSsl(true);
        start("videoPath", "http://localhost/film.mp4");
        assertEquals("https://localhost/film.mp4", playing());
        // Nothing answers there, so the spinner stays.
        assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
        assertEquals(View.GONE, view(R.id.titleItem).getVisibility());
        Settings.setSsl(false);
        start("videoPath", "https://localhost/film.mp4");
        assertEquals("http://localhost/film.mp4", playing());
    }

    @Test
    public void choosesQualityKeepingThePosition() throws Exception {
        String low = media("360.wav", 20);
        String high = media("1080.wav", 20);
        // The map has three keys. The 1080 entry is expected to play first, not 360 and not Авто.
        start("videoObj", "{\"360\":\"" + low + "\",\"1080\":\"" + high + "\",\"Авто\":\"" + low + "\"}");
        assertEquals(high, playing());
        readyAt(3);

        click(R.id.playerQuality);
        RadioGroup qualities = view(R.id.playerQuaRG);
        assertEquals(View.VISIBLE, view(R.id.playerQualityBlock).getVisibility());
        // There is one radio button per key, Авто included, each tagged with its key; the playing
        // one is checked.
        assertEquals(3, qualities.getChildCount());
        assertEquals("1080", activity.findViewById(qualities.getCheckedRadioButtonId()).getTag());

        // Switching to 360 must reload the new URI at the same position, within 100 ms.
        long position = player().getCurrentPosition();
        ((RadioButton) qualities.findViewWithTag("360")).setChecked(true);
        click(R.id.acceptQuaChange);
        assertEquals(low, playing());
        assertEquals(position, player().getCurrentPosition(), 100);

        click(R.id.cancelQuaChange);
        idleUntilGone(R.id.playerQualityBlock);

        // A map that is not JSON, or holds no URL, closes the player.
        for (String broken : new String[] {"{", "{}"}) {
            start("videoObj", broken);
            // isFinishing is true because the activity called finish() during setup.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void controlsPauseOpenTheMenuAndSeek() throws Exception {
        start("videoPath", media("film.wav", 60));
        readyAt(3);
        SeekBar bar = view(R.id.progressBar);
        // Secondary progress marks the buffered point, which is never behind the played one.
        assertTrue(bar.getSecondaryProgress() >= bar.getProgress());
        // The current-time label must match the activity's own msToTime for the bar position.
        assertEquals(activity.msToTime(bar.getProgress() * 1000), ((TextView) view(R.id.pTimeNow)).getText().toString());

        click(R.id.playerPause);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play, icon(R.id.playerPause));
        click(R.id.playerPause);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause, icon(R.id.playerPause));

        // A click on the body area opens the control menu.
        click(R.id.body);
        assertEquals(View.VISIBLE, view(R.id.playerMenu).getVisibility());

        int progress = bar.getProgress();
        // Right, right, left nets one step, and the assert expects +10, so each press moves the
        // bar 10 seconds. Playback is expected to be paused by now, and the player is not yet
        // seeked.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(progress + 10, bar.getProgress());
        assertFalse(player().isPlaying());
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // ENTER applies the bar to the player: (progress + 10) * 1000 ms, within 100 ms.
        assertEquals((progress + 10) * 1000, player().getCurrentPosition(), 100);

        bar.setProgress(40);
        // Touch seeking goes through the listener's onStopTrackingTouch: a bar value of 40 gives
        // 40000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40000, player().getCurrentPosition(), 100);
    }

    @Test
    public void formatDialogResizesThePlayer() throws Exception {
        start("videoPath", media("film.wav", 20));
        click(R.id.playerFormat);
        assertEquals(View.VISIBLE, view(R.id.playerFormatBlock).getVisibility());
        // Each row holds the radio button, then the expected width and height of the player view.
        // Horizontal keeps the full height, vertical keeps the full width, and auto fills both.
        int[][] formats = {
                {R.id.horizontalFormat, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT},
                {R.id.verticalFormat, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT},
                {R.id.autoFormat, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT}};
        for (int[] format : formats) {
            ((RadioButton) view(format[0])).setChecked(true);
            click(R.id.acceptFormatChange);
            assertEquals(format[1], view(R.id.player).getLayoutParams().width);
            assertEquals(format[2], view(R.id.player).getLayoutParams().height);
        }
        click(R.id.cancelFormatChange);
        idleUntilGone(R.id.playerFormatBlock);
    }

    @Test
    public void backClosesDialogsThenMenuThenLeaves() throws Exception {
        String film = media("film.wav", 20);
        start("videoObj", "{\"720\":\"" + film + "\"}");
        // Clicking the player shows the menu, and the hide button hides it again.
        click(R.id.player);
        click(R.id.playerHideMenu);
        idleUntilGone(R.id.playerMenu);

        click(R.id.player);
        click(R.id.playerQuality);
        click(R.id.playerFormat);
        // With the menu, quality and format all open, Back closes quality, then format, then the
        // menu. Only the fourth Back finishes the activity.
        back();
        idleUntilGone(R.id.playerQualityBlock);
        assertEquals(View.VISIBLE, view(R.id.playerFormatBlock).getVisibility());
        back();
        idleUntilGone(R.id.playerFormatBlock);
        assertEquals(View.VISIBLE, view(R.id.playerMenu).getVisibility());
        back();
        idleUntilGone(R.id.playerMenu);
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());

        start("videoPath", film);
        click(R.id.returnButton);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After the full teardown, the player is expected to be left in STATE_IDLE.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test
    public void resumesAtTheSavedTimeAndDropsTheEntry() throws Exception {
        String film = media("film.wav", 20);
        // Two stored entries: Фильм at 7000 ms and Другой at 0 ms.
        Host.restart("timeMachine", "{\"Фильм\":{\"tmCurrentTime\":7000},\"Другой\":{\"tmCurrentTime\":0}}");
        start("videoPath", film, "type", "kino", "tmName", "Фильм", "tmCurrentTime", "7000");
        // The entry is dropped as soon as the activity starts with it, and playback starts from
        // the given tmCurrentTime.
        assertFalse(TimeMachine.has("Фильм"));
        idleUntil(() -> player().getCurrentPosition() >= 7000);

        start("videoPath", film, "type", "kino", "tmName", "Другой", "tmCurrentTime", "0");
        // An entry at zero is dropped too, and the saved JSON no longer names it, which shows the
        // removal was persisted.
        assertFalse(TimeMachine.has("Другой"));
        assertFalse(Host.prefs().getString("timeMachine", "").contains("Другой"));
    }

    /** Plays the video to the given second as the given user, then leaves; true when it was remembered. */
    private boolean remembered(String vipKino, String type, int seconds) throws Exception {
        User.setAccountForTest("device-1", vipKino, "0", "0");
        // The file name differs per call because TemporaryFolder.newFile throws when the name
        // already exists. Each file is 40 seconds long.
        start("videoPath", media(type + vipKino + seconds + ".wav", 40), "type", type, "tmName", "Друзья",
                "sourceType", "hd", "season", "2", "episode", "3");
        readyAt(seconds);
        // Only the activity's pause runs before the check, so any saved position must be written
        // by onPause at the latest.
        controller.pause();
        return TimeMachine.has("Друзья");
    }

    @Test
    public void remembersPartlyWatchedVideosOfVipUsersOnly() throws Exception {
        // Only a VIP serial stopped at 20 of 40 seconds is kept. A kino near its end at 38
        // seconds, a trailer, and a user with kino status 0 leave no entry.
        assertTrue(remembered("1", "serial", 20));
        // The key order matches TimeMachine.append, which puts season and episode into the entry
        // before sourceType and tmCurrentTime.
        assertTrue(Host.prefs().getString("timeMachine", "").contains("\"Друзья\":{\"season\":2,\"episode\":3,\"sourceType\":\"hd\""));
        // Removed because every remembered call reuses the name Друзья.
        TimeMachine.remove("Друзья");
        assertFalse(remembered("1", "kino", 38));
        assertFalse(remembered("1", "trailer", 20));
        assertFalse(remembered("0", "kino", 20));
    }

    @Test
    public void endOfSerialRaisesNextEpisodeOnlyWithAutoEpisode() throws Exception {
        // A two-second file, so the end comes quickly.
        String film = media("film.wav", 2);
        start("videoPath", film, "type", "serial");
        idleUntil(() -> player().getPlaybackState() == Player.STATE_ENDED);
        // Without auto-episode, the end leaves the flag down, shows the menu and switches to the
        // play icon.
        assertFalse(KinoItemPage.playNextEpisode);
        assertEquals(View.VISIBLE, view(R.id.playerMenu).getVisibility());
        assertEquals(R.drawable.play, icon(R.id.playerPause));

        Settings.setAutoEpisode(true);
        start("videoPath", film, "type", "serial");
        // With auto-episode, the activity finishes itself and raises KinoItemPage.playNextEpisode.
        idleUntil(() -> activity.isFinishing());
        assertTrue(KinoItemPage.playNextEpisode);
    }
}
