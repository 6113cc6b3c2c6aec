// Stand-in for the open source licences menu of play-services-oss-licenses
// (com.google.android.gms.oss.licenses.OssLicensesMenuActivity), which no registry serves: lists the
// libraries the app ships, under the title set with setActivityTitle; a tap opens OssLicensesActivity.
package com.google.android.gms.oss.licenses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends AppCompatActivity {
    private static final String[] LIBRARIES = {
            "Android Support Library",
            "Android Architecture Components",
            "Gson",
            "LeakCanary",
            "RxAndroid",
            "RxJava",
            "Segment Analytics",
            "Timber",
    };

    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, OssLicensesActivity.class)
                        .putExtra(OssLicensesActivity.EXTRA_LIBRARY, LIBRARIES[position])));
        setContentView(list);
    }
}
