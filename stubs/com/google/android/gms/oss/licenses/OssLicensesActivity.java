// Stand-in for the licence page of play-services-oss-licenses
// (com.google.android.gms.oss.licenses.OssLicensesActivity), which no registry serves: shows the
// library it was opened for, with the licence it is published under.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class OssLicensesActivity extends AppCompatActivity {
    static final String EXTRA_LIBRARY = "library";
    static final String EXTRA_LICENCE = "licence";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String library = getIntent().getStringExtra(EXTRA_LIBRARY);
        setTitle(library);
        TextView text = new TextView(this);
        text.setText(library + "\n\n" + getIntent().getStringExtra(EXTRA_LICENCE));
        setContentView(text);
    }
}
