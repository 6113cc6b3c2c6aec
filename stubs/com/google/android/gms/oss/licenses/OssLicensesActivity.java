// Stand-in for the licence page of play-services-oss-licenses
// (com.google.android.gms.oss.licenses.OssLicensesActivity), which no registry serves: shows the
// library it was opened for, with the licence it is published under.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class OssLicensesActivity extends AppCompatActivity {
    static final String EXTRA_LIBRARY = "library";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String library = getIntent().getStringExtra(EXTRA_LIBRARY);
        setTitle(library);
        TextView text = new TextView(this);
        text.setText(library + "\n\nApache License, Version 2.0\nhttps://www.apache.org/licenses/LICENSE-2.0");
        setContentView(text);
    }
}
