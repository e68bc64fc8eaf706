// Stand-in for play-services-oss-licenses (not served): the screen that lists the open source
// licences of the libraries in the app; here the libraries' names from the app's class path.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
    static final String[] LIBRARIES = {
            "AndroidX (Apache License 2.0)",
            "Material Components for Android (Apache License 2.0)",
            "Lottie for Android (Apache License 2.0)",
            "Firebase and Google Play services (Android Software Development Kit License)",
            "ML Kit (ML Kit Terms of Service)",
            "Kotlin standard library (Apache License 2.0)",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(String.join("\n\n", LIBRARIES));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
