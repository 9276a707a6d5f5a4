/*
 * Starts MainActivity under Robolectric and checks the media picker and the local audio player
 * through it. The picker is driven as a script would drive it: chooseMedia starts a picker or
 * camera activity for a result, and the test feeds a result back through the activity. The answer
 * then arrives asynchronously as a ConchJNI log line made of the handle and JSON. Audio plays from
 * a completed download folder or from APK assets, and the test advances the main looper by hand to
 * move playback time.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import eldetia.game.browser.LayaMediaPicker;

/** The game screen as Robolectric starts it: media results and audio release go through it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowSpeedMediaPlayer.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The device's decoder, which also keeps the playback params that Robolectric drops. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts as default params and then holds whatever was last set, so getPlaybackParams
         * returns it.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /** The gallery's part: serves images from the app's gallery folder. */
    public static class GalleryProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only names ending in .mp4 are typed as video, and everything else reads as PNG.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/png"; }
        /**
         * Answers any query with a single row that holds only the display name, taken from the
         * last path segment.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getFilesDir(), "gallery/" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's metadata reader, given a video file that it cannot parse; counts its releases. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowUnreadableRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static, so releases from every retriever the code creates add up in one count.
         */
        static int released;

        @Implementation
        protected void setDataSource(String path) {
            // Every data source fails, the way a file the decoder cannot parse would.
            throw new IllegalArgumentException("cannot parse " + path);
        }

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Before
    public void startScreen() {
        // Every MediaPlayer source reports 10,000 ms with no preparation delay, so audio duration
        // reads as 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void png(OutputStream output, int width, int height) throws Exception {
        // try (output) closes the stream passed in, including the content resolver stream in the
        // camera test.
        try (output) {
            // A blank RGB image is enough, because only its dimensions are checked later.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", output);
        }
    }

    private static JSONObject answer(long handle) throws Exception {
        // Waits up to 500 polls of 20 ms, 10 s in all, for the first ConchJNI line, since the
        // answer is produced off the test thread; after that exactly one line must exist.
        for (int wait = 0; wait < 500 && ShadowLog.getLogsForTag("ConchJNI").isEmpty(); wait++) Thread.sleep(20);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ConchJNI");
        assertEquals(1, logs.size());
        // The line is the handle, a space, then the JSON; splitting only at the first space keeps
        // any spaces inside the JSON.
        String[] message = logs.get(0).msg.split(" ", 2);
        assertEquals(Long.toString(handle), message[0]);
        return new JSONObject(message[1]);
    }

    /** Asks for images as the engine's script would, and returns the activity it starts. */
    private IntentForResult choose(int count, String source, long handle, String action, int requestCode) {
        // The handle passed last is the one the answer line must start with.
        LayaMediaPicker.chooseMedia(activity, count, "image", source, 0, "", handle);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // Album picks use request code 21 and camera captures use 23, and the result must come
        // back under the same code.
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Serves the gallery with one.png (30x20) and two.png (8x12), and returns its folder. */
    private File gallery() throws Exception {
        // Registers the provider under authority test.gallery, which matches the URIs in
        // bothChosen.
        Robolectric.setupContentProvider(GalleryProvider.class, "test.gallery");
        File gallery = new File(activity.getFilesDir(), "gallery");
        assertTrue(gallery.mkdirs());
        png(new FileOutputStream(new File(gallery, "one.png")), 30, 20);
        png(new FileOutputStream(new File(gallery, "two.png")), 8, 12);
        return gallery;
    }

    /** The picker's answer when both gallery images are chosen. */
    private static Intent bothChosen() {
        // Puts two URIs in ClipData, the way a multiple-image pick comes back; a single choice
        // uses setData instead, as the later tests do.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://test.gallery/one.png"));
        clip.addItem(new ClipData.Item(Uri.parse("content://test.gallery/two.png")));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    @Test
    public void albumCopiesTheChosenImages() throws Exception {
        // A count of 2 from album starts the system photo picker with code 21.
        IntentForResult started = choose(2, "album", 31L, MediaStore.ACTION_PICK_IMAGES, 21);

        // The gallery is filled after the picker starts but before the result comes in, which is
        // when the copy reads from it.
        File gallery = gallery();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, bothChosen());

        JSONObject answer = answer(31L);
        assertEquals("success", answer.getString("status"));
        assertEquals("image", answer.getString("type"));
        JSONArray files = answer.getJSONArray("files");
        assertEquals(2, files.length());
        int[][] sizes = {{30, 20}, {8, 12}};
        for (int i = 0; i < 2; i++) {
            JSONObject file = files.getJSONObject(i);
            File copy = new File(file.getString("tempFilePath"));
            // Copies land in cacheDir/LayaChooseMedia, and the reported size must equal both the
            // source file and the copy.
            assertEquals(new File(activity.getCacheDir(), "LayaChooseMedia"), copy.getParentFile());
            assertEquals(new File(gallery, i == 0 ? "one.png" : "two.png").length(), file.getLong("size"));
            assertEquals(copy.length(), file.getLong("size"));
            // Dimensions come out in the order chosen: 30x20 for one.png, then 8x12 for two.png.
            assertEquals(sizes[i][0], file.getInt("width"));
            assertEquals(sizes[i][1], file.getInt("height"));
        }
    }

    @Test
    public void requestMadeWhileCopyingGetsItsOwnAnswer() throws Exception {
        IntentForResult first = choose(2, "album", 35L, MediaStore.ACTION_PICK_IMAGES, 21);
        File gallery = gallery();
        // The latch blocks the copy of one.png at its first read, so the second request is made
        // while the first is still copying.
        CountDownLatch copying = new CountDownLatch(1);
        // registerInputStream makes the content resolver return this stream for one.png instead of
        // the provider's file.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://test.gallery/one.png"),
                new FilterInputStream(new FileInputStream(new File(gallery, "one.png"))) {
                    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                        try {
                            copying.await();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return super.read(buffer, offset, length);
                    }
                });
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, bothChosen());

        // Reuses code 21 while the first request is unfinished, and each answer must still reach
        // its own handle.
        IntentForResult second = choose(1, "album", 36L, MediaStore.ACTION_PICK_IMAGES, 21);
        // Lets the copy go on, so the first answer, with two files under handle 35, can arrive.
        copying.countDown();
        assertEquals(2, answer(35L).getJSONArray("files").length());
        // Clears the log so that answer sees only the second request's line.
        ShadowLog.clear();
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/two.png")));
        assertEquals(1, answer(36L).getJSONArray("files").length());
    }

    @Test
    @Config(shadows = ShadowUnreadableRetriever.class)
    public void unreadableVideoIsReportedAndItsReaderReleased() throws Exception {
        LayaMediaPicker.chooseMedia(activity, 1, "video", "album", 0, "", 34L);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The content does not matter, because the shadow rejects every source.
        try (OutputStream video = new FileOutputStream(new File(gallery(), "clip.mp4"))) {
            video.write(new byte[] {1, 2, 3});
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/clip.mp4")));

        JSONObject file = answer(34L).getJSONArray("files").getJSONObject(0);
        assertEquals("video", file.getString("mediaType"));
        // A video that cannot be read is still reported, with width 0, and its retriever is
        // released exactly once.
        assertEquals(0, file.getInt("width"));
        assertEquals(1, ShadowUnreadableRetriever.released);
    }

    @Test
    public void cameraReportsThePhotoWrittenThroughTheFileProvider() throws Exception {
        // The camera path uses ACTION_IMAGE_CAPTURE with code 23 and hands the camera an output
        // URI.
        IntentForResult started = choose(1, "camera", 32L, MediaStore.ACTION_IMAGE_CAPTURE, 23);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's FileProvider under this authority, so the test can
        // write to it through the content resolver.
        assertEquals("com.selnevel.extension.laya.fileprovider", output.getAuthority());

        // Writes a 16x9 PNG as the camera would; the result intent is null, so the answer can only
        // come from the file at the URI it named.
        png(activity.getContentResolver().openOutputStream(output), 16, 9);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);

        JSONObject answer = answer(32L);
        assertEquals("success", answer.getString("status"));
        JSONObject file = answer.getJSONArray("files").getJSONObject(0);
        assertEquals("image", file.getString("mediaType"));
        assertEquals(16, file.getInt("width"));
        assertEquals(9, file.getInt("height"));
        assertEquals(new File(file.getString("tempFilePath")).length(), file.getLong("size"));
    }

    @Test
    public void cancelAnswersOnceWithFail() throws Exception {
        IntentForResult started = choose(1, "album", 33L, MediaStore.ACTION_PICK_IMAGES, 21);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        JSONObject answer = answer(33L);
        assertEquals("fail", answer.getString("status"));
        assertEquals("chooseMedia:fail cancel", answer.getString("errMsg"));
        // Once answered, a later result under code 21 is not claimed, and no second line is
        // logged.
        assertFalse(LayaMediaPicker.handleActivityResult(activity, 21, Activity.RESULT_OK, new Intent()));
        assertEquals(1, ShadowLog.getLogsForTag("ConchJNI").size());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, and playback time here follows that
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsDownloadedAudioAndFollowsItsControls() throws Exception {
        // The version folder is named by 64 hex characters, "ab" repeated 32 times, under game
        // 30001.
        File version = new File(activity.getFilesDir(), "fishjoy-v2-games/30001/" + "ab".repeat(32));
        File audio = new File(version, "sound/shot.mp3");
        assertTrue(audio.getParentFile().mkdirs());
        assertTrue(audio.createNewFile());
        // Before .complete exists the file is refused, and play gives an empty id.
        assertEquals("", FishjoyLocalAudio.play(audio.getPath(), "0", "0", "1", "1", "0"));
        assertTrue(new File(version, ".complete").createNewFile());

        String id = FishjoyLocalAudio.play(audio.getPath(), "0", "0", "1", "1", "0");
        idle(0);
        // states is a JSON object mapping each id to its state, and idle(0) first runs the start
        // that was posted.
        assertEquals("{\"" + id + "\":\"playing\"}", FishjoyLocalAudio.states());
        // 10,000 ms reads as 10.0, so durations and positions are in seconds.
        assertEquals(10.0, FishjoyLocalAudio.duration(id), 0);
        idle(1000);
        assertEquals(1.0, FishjoyLocalAudio.position(id), 0.001);

        FishjoyLocalAudio.pause(id);
        idle(500);
        assertEquals("{\"" + id + "\":\"paused\"}", FishjoyLocalAudio.states());
        // After 500 ms paused, the position is still 1.0.
        assertEquals(1.0, FishjoyLocalAudio.position(id), 0.001);

        FishjoyLocalAudio.resume(id);
        FishjoyLocalAudio.volume(id, "0.5");
        FishjoyLocalAudio.speed(id, "2");
        idle(1000);
        assertEquals("{\"" + id + "\":\"playing\"}", FishjoyLocalAudio.states());
        // At speed 2, 1000 ms of looper time moves 2 s, so 1.0 + 2.0 = 3.0.
        assertEquals(3.0, FishjoyLocalAudio.position(id), 0.001);

        FishjoyLocalAudio.stop(id);
        // A stopped player drops out of states, and the position of an unknown id is 0.
        assertEquals("{}", FishjoyLocalAudio.states());
        assertEquals(0, FishjoyLocalAudio.position(id), 0);
    }

    @Test
    public void playsApkAssetUntilTheScreenGoes() {
        // Only assets under fishjoy-games/files/ are played, and any other path gives an empty id.
        assertEquals("", FishjoyLocalAudio.playAsset("other/beep.wav", "1", "0", "1", "1", "0"));
        String id = FishjoyLocalAudio.playAsset("fishjoy-games/files/test/beep.wav", "1", "0", "1", "1", "0");
        idle(0);
        assertEquals("{\"" + id + "\":\"playing\"}", FishjoyLocalAudio.states());
        // Destroying the screen runs stopAll, which empties states.
        controller.pause().stop().destroy();
        assertEquals("{}", FishjoyLocalAudio.states());
    }
}
