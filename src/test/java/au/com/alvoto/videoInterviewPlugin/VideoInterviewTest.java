/*
 * Robolectric tests that drive the whole flow: launch MainActivity, take its Cordova web view and
 * the VideoInterviewPlugin, send a "start" exec as the page would, then run the started
 * VideoInterviewActivity and feed a result back to the plugin. The helpers build on each other.
 * start() issues the exec and returns the intent the plugin launched. interview() builds the
 * activity from that intent and fires the preview callbacks so recording starts. result() executes
 * "start" with a capturing callback and delivers a chosen result code. Each test gets a fresh
 * MainActivity from launch().
 */
package au.com.alvoto.videoInterviewPlugin;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;
import au.com.valsara.alvoto.MainActivity;
import java.io.File;
import java.nio.file.Files;
import org.apache.cordova.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class VideoInterviewTest {
    private MainActivity main;
    private CordovaWebView webView;

    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100
        webView = ((CordovaWebViewEngine.EngineView) main.findViewById(100)).getCordovaWebView();
    }

    private CordovaPlugin plugin() {
        // launchLoadsPageAndPlugin checks that the object registered under this name is a
        // VideoInterviewPlugin.
        return webView.getPluginManager().getPlugin("VideoInterviewPlugin");
    }

    @Test
    public void launchLoadsPageAndPlugin() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        // open throws if the asset is missing, so this line asserts that cordova.js is bundled;
        // close frees the stream.
        main.getAssets().open("www/cordova.js").close();
        assertTrue(plugin() instanceof VideoInterviewPlugin);
    }

    // The page's cordova.exec call as it reaches the plugin manager
    private Intent start() {
        // The arguments are a JSON array of two questions with callback id "cb"; the shadow
        // records the intent the plugin starts instead of running it.
        webView.getPluginManager().exec("VideoInterviewPlugin", "start", "cb", "[\"Q1\",\"Q2\"]");
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startOpensInterviewAndRefusesOtherActions() throws Exception {
        Intent started = start();
        assertEquals(VideoInterviewActivity.class.getName(), started.getComponent().getClassName());
        // Every question, the last included, ends in a newline; split drops the trailing empty
        // string, so the activity sees exactly two questions.
        assertEquals("Q1\nQ2\n", started.getStringExtra(VideoInterviewPlugin.INTERVIEW_QUESTIONS));
        // An unknown action returns false, and the null check below shows it started no activity.
        assertFalse(plugin().execute("stop", new JSONArray(), null));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private ActivityController<VideoInterviewActivity> interview() {
        ActivityController<VideoInterviewActivity> c = Robolectric.buildActivity(VideoInterviewActivity.class, start()).setup();
        SurfaceView preview = c.get().findViewById(Res.id("preview"));
        // The callbacks are invoked by hand here, so recording starts only through this loop.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(c.get().recorder).getState());
        return c;
    }

    @Test
    public void interviewShowsQuestionsAndReturnsVideo() {
        VideoInterviewActivity activity = interview().get();
        TextView question = activity.findViewById(Res.id("question"));
        TextView next = activity.findViewById(Res.id("next"));
        assertEquals("Q1", question.getText().toString());
        next.performClick();
        assertEquals("Q2", question.getText().toString());
        // The label switches once the last question is shown.
        assertEquals("Finish interview", next.getText().toString());
        next.performClick();
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        Uri video = shadowOf(activity).getResultIntent().getData();
        assertEquals(new File(activity.getFilesDir(), "interview.mp4"), new File(video.getPath()));
        assertEquals("file", video.getScheme());

        // A second interview covers the cancel path: back finishes without setting a result, and
        // pause releases the recorder.
        ActivityController<VideoInterviewActivity> c = interview();
        // Kept because release() nulls the activity's field.
        MediaRecorder recorder = c.get().recorder;
        c.get().onBackPressed();
        c.pause();
        assertEquals(RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    private PluginResult result(int resultCode, Intent data) throws Exception {
        // One-element array so the anonymous callback can hand the result out.
        PluginResult[] result = new PluginResult[1];
        plugin().execute("start", new JSONArray(), new CallbackContext("cb", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        });
        // Delivers the code and data to MainActivity as if the started interview had returned,
        // which is how the plugin receives them.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), resultCode, data);
        return result[0];
    }

    @Test
    public void resultReachesCallbacks() throws Exception {
        File clip = new File(main.getFilesDir(), "clip.MP4");
        // Three zero bytes, so the expected size is 3.
        Files.write(clip.toPath(), new byte[3]);
        JSONObject video = new JSONObject(result(RESULT_OK, new Intent().setData(Uri.fromFile(clip))).getMessage());
        assertEquals("clip.MP4", video.getString("videoFileName"));
        assertEquals(clip.toURI().toString(), video.getString("videoUrl"));
        // The extension is upper case, yet the type is still expected to be video/mp4.
        assertEquals("video/mp4", video.getString("type"));
        assertEquals(3, video.getLong("size"));
        assertEquals(clip.lastModified(), video.getLong("lastModifiedDate"));
        // A cancelled result with no data yields an error message sent as a JSON string, hence the
        // quotes.
        assertEquals("\"Video interview has failed unexpectedly\"", result(RESULT_CANCELED, null).getMessage());
    }
}
