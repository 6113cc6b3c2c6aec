// Stand-in for the open source licences menu of play-services-oss-licenses
// (com.google.android.gms.oss.licenses.OssLicensesMenuActivity), which no registry serves: lists the
// libraries named in the app's raw resource third_party_licenses, one "library: licence" line each,
// under the title set with setActivityTitle; a tap opens OssLicensesActivity with that line's licence.
package com.google.android.gms.oss.licenses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class OssLicensesMenuActivity extends AppCompatActivity {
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
        List<String[]> libraries = new ArrayList<>();
        int resource = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        try (Scanner lines = new Scanner(getResources().openRawResource(resource), "UTF-8")) {
            while (lines.hasNextLine()) {
                libraries.add(lines.nextLine().split(": ", 2));
            }
        }
        ListView list = new ListView(this);
        String[] names = new String[libraries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = libraries.get(i)[0];
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, OssLicensesActivity.class)
                        .putExtra(OssLicensesActivity.EXTRA_LIBRARY, libraries.get(position)[0])
                        .putExtra(OssLicensesActivity.EXTRA_LICENCE, libraries.get(position)[1])));
        setContentView(list);
    }
}
