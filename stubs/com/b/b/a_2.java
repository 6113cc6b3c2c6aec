// Stand-in for the vendor's analytics opt-in setting (the phone's own settings library, shrunk to
// com.b.b.a_2): the user is opted out until a test itself opts in.
package com.b.b;

import android.content.Context;

public class a_2 {
    private static volatile boolean optedIn;

    /**
     * Whether the user opted in to analytics.
     */
    public static boolean a(Context context) {
        return optedIn;
    }

    /**
     * Only tests call this, to play the user opting in or out.
     */
    public static void setOptIn(boolean optIn) {
        optedIn = optIn;
    }
}
