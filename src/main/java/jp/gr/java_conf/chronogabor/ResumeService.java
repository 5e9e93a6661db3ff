package jp.gr.java_conf.chronogabor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by TestService's notification: brings back the Gabor screen, whose onCreate stops the
 * service.
 */
public class ResumeService extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SubActivity.class));
        finish();
    }
}
