/*
 * Cordova entry activity that runs the base setup, then loads the configured launch URL.
 */
package au.com.valsara.alvoto;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
