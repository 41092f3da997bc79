/*
 * Records one video answer to a list of questions: onCreate splits the newline-separated question
 * extra, shows the first and registers for the preview surface, and once that surface exists
 * surfaceCreated opens the camera and starts recording into interview.mp4 in the app's files
 * directory. The button steps through the questions and, on the last one, stops the recorder,
 * frees camera and recorder and returns the file's URI with RESULT_OK. Pausing frees both without
 * setting a result. The camera and recorder fields are shared by these paths, and release nulls
 * them so a second call does nothing.
 */
package au.com.alvoto.videoInterviewPlugin;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class VideoInterviewActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = VideoInterviewActivity.class.getSimpleName();

    private String[] questions;
    /**
     * Index into questions; starts at 0, only next() raises it, and it never passes
     * questions.length - 1.
     */
    private int current;
    private TextView questionView;
    private Button nextButton;
    private File videoFile;
    private Camera camera;
    /**
     * Package-visible; the test reads it to check the recorder's state.
     */
    MediaRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("video_interview"));
        // The plugin follows each question with a newline
        questions = getIntent().getStringExtra(VideoInterviewPlugin.INTERVIEW_QUESTIONS).split("\n");
        questionView = findViewById(Res.id("question"));
        nextButton = findViewById(Res.id("next"));
        nextButton.setOnClickListener(v -> next());
        ((SurfaceView) findViewById(Res.id("preview"))).getHolder().addCallback(this);
        // Fixed name, so every interview writes to the same path and replaces the previous
        // recording.
        videoFile = new File(getFilesDir(), "interview.mp4");
        showQuestion();
    }

    private void showQuestion() {
        questionView.setText(questions[current]);
        // With two questions, index 1 equals length - 1 and gets the "finish" label, which the
        // test sees as "Finish interview".
        nextButton.setText(Res.string(current == questions.length - 1 ? "finish" : "next"));
    }

    private void next() {
        // Before the last question a click only advances; only a click on the last question ends
        // the recording.
        if (current < questions.length - 1) {
            current++;
            showQuestion();
            return;
        }
        // recorder is null when surfaceCreated never ran, failed, or onPause already released it;
        // stop comes before release so the recorder finishes writing the file.
        if (recorder != null) {
            recorder.stop();
        }
        release();
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(videoFile)));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The camera must be unlocked before setCamera; sources go before the output format,
            // encoders and output after it, and prepare before start, or MediaRecorder throws
            // IllegalStateException.
            camera = Camera.open();
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(videoFile.getPath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // Frees whatever was opened before the failure and leaves without RESULT_OK, so the
            // caller gets the default RESULT_CANCELED.
            release();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    // Frees the camera when the interview is left; back ends it with the default RESULT_CANCELED
    @Override
    protected void onPause() {
        super.onPause();
        release();
    }

    /**
     * Each field is nulled after release, so next(), the failure path and onPause can call this in
     * any order without releasing twice.
     */
    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
