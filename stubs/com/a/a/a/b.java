// Stand-in for an unknown SDK call (shrunk to com.a.a.a.b.a(String[])) that the app makes once at
// start with its own package names: keeps the names it was given.
package com.a.a.a;

public class b {
    private static String[] packages = new String[0];

    public static void a(String[] packageNames) {
        packages = packageNames.clone();
    }
}
