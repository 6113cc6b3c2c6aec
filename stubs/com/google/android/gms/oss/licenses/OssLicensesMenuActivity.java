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
    private static final String APACHE_2 = "Apache License, Version 2.0";
    private static final String[][] LIBRARIES = {
            {"Android Support Library", APACHE_2},
            {"Android Architecture Components", APACHE_2},
            {"Gson", APACHE_2},
            {"LeakCanary", APACHE_2},
            {"RxAndroid", APACHE_2},
            {"RxJava", APACHE_2},
            {"Segment Analytics", "The MIT License"},
            {"Timber", APACHE_2},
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
        String[] names = new String[LIBRARIES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = LIBRARIES[i][0];
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, OssLicensesActivity.class)
                        .putExtra(OssLicensesActivity.EXTRA_LIBRARY, LIBRARIES[position][0])
                        .putExtra(OssLicensesActivity.EXTRA_LICENCE, LIBRARIES[position][1])));
        setContentView(list);
    }
}
