/*
 * Cordova plugin that handles the JavaScript "start" action by joining its question array into one
 * string and opening VideoInterviewActivity for a result. The caller's callback is kept in a field
 * until onActivityResult fires. On RESULT_OK the returned Uri becomes a JSON description of the
 * recorded file (name, file URL, MIME type, modified time, size) passed to success. Any other
 * result sends an error. Every execute call also hands the app's package name and resources to
 * Res.
 */
package au.com.alvoto.videoInterviewPlugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoInterviewPlugin extends CordovaPlugin {
    
    private static final String TAG = VideoInterviewPlugin.class.getSimpleName();
    
    public static final String INTERVIEW_QUESTIONS = "au.com.alvoto.videoInterviewPlugin.INTERVIEW_QUESTIONS";
    public static final String INTERVIEW_RESULT = "au.com.alvoto.videoInterviewPlugin.INTERVIEW_RESULT";
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int VIDEO_INTERVIEW = 0;

    //callback to the caller of start()
    private CallbackContext callbackContext;
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Stays false for unknown actions and when start throws JSONException, so the plugin
        // reports true only for a start that launched.
        boolean isExecuted = false;
        
        // Pass the application's package name and resources to the resource class
        Res.setPkgName(cordova.getActivity().getApplication().getPackageName());
        Res.setResources(cordova.getActivity().getApplication().getResources());
        
        // Only process the start() call
        if ("start".equals(action)) {
            
            Log.d(TAG, "Plugin Execute: " + action);
            Log.d(TAG, "JSONArray: " + args.toString());
            
            try {
                start(args, callbackContext);
                isExecuted = true;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            
        } else {
            Log.d(TAG, "Invalid action: " + action);
        }

        return isExecuted;
    }
    
    // Convert JSONArray to String and start the interview
    private void start(JSONArray questionsArray, CallbackContext cb) throws JSONException {
        // For ["Why?", "Goals?"] this builds "Why?\nGoals?\n", with a trailing newline after the
        // last question; an empty array leaves an empty string.
        String questionsStr = "";
        
        // Join the questions into one string, each followed by a newline
        for (int i = 0; i < questionsArray.length(); i++) {
            questionsStr += questionsArray.get(i) + "\n";
        }
        
        Intent intent = new Intent(cordova.getActivity(), VideoInterviewActivity.class);
        intent.putExtra(INTERVIEW_QUESTIONS, questionsStr);
        cordova.startActivityForResult(this, intent, VIDEO_INTERVIEW);
        
        // onActivityResult answers through this field, so a second start before the first result
        // replaces the earlier callback.
        callbackContext = cb;
    }
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        switch (reqCode) {
        case VIDEO_INTERVIEW:
            // Any code other than RESULT_OK, including a cancelled activity, is reported as an
            // error.
            if (resultCode == Activity.RESULT_OK) {
                Uri data = intent.getData();
                callbackContext.success(createMediaFile(data));
            } else {
                callbackContext.error("Video interview has failed unexpectedly");
            }
            break;
        }
    }
    
    private JSONObject createMediaFile(Uri data) {
        Log.d(TAG, "data " + data);
        // Only the Uri's path is used; File.lastModified and length return 0 when no file exists
        // there.
        File fp = new File(data.getPath());
        JSONObject obj = new JSONObject();
        try {
            // File properties
            obj.put("videoFileName", fp.getName());
            obj.put("videoUrl", fp.toURI().toString());
            // Uri.fromFile always yields a file scheme, so the type comes from the extension
            // branch of getMimeType.
            obj.put("type", getMimeType(Uri.fromFile(fp), cordova));
            obj.put("lastModifiedDate", fp.lastModified());
            obj.put("size", fp.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private static String getMimeType(Uri uri, CordovaInterface cordova) {
        String mimeType = null;
        
        // Content Uris ask the ContentResolver; every other scheme falls back to the extension.
        if ("content".equals(uri.getScheme())) {
            ContentResolver cr = cordova.getActivity().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            mimeType = getMimeTypeForExtension(uri.getPath());
        }
        
        return mimeType;
    }
    
    private static String getMimeTypeForExtension(String path) {
        String extension = path;
        // Takes the text after the last dot. With no dot the whole path is used, so "/a/clip.MP4"
        // gives "mp4".
        int lastDot = extension.lastIndexOf('.');
        if (lastDot != -1) {
            extension = extension.substring(lastDot + 1);
        }
        // Convert the extension to lower case to ensure compatibility with
        // MimeTypeMap.
        extension = extension.toLowerCase(Locale.getDefault());
        // 3ga is mapped by hand before MimeTypeMap, which returns null for extensions it does not
        // know.
        if (extension.equals("3ga")) {
            return "audio/3gpp";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
