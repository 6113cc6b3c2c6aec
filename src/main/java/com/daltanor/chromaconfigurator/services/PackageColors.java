/*
 * Maps app package names to six-digit hexadecimal RGB strings with no alpha digits. The
 * notification service matches these keys by lowercase prefix and parses the values with
 * Long.parseLong in base 16. The map is a mutable HashMap filled in an instance initializer, so
 * its iteration order is unspecified.
 */
package com.daltanor.chromaconfigurator.services;

import java.util.HashMap;
import java.util.Map;

public class PackageColors {
    public static final Map<String, String> packageColors = new HashMap<String, String>() {
        {
            put("com.whatsapp", "25d366");
            put("com.viber.voip", "8f5db7");
            put("com.facebook.katana", "3B5998");
            put("com.facebook.orca", "0084ff");
            put("com.Slack", "6ecadc");
            put("com.microsoft.teams", "5558AF");
            put("org.telegram.messenger", "0088cc");
            put("com.tencent.mm", "7bb32e");
            put("jp.naver.line.android", "00c300");
            put("com.discord", "7289da");

            put("com.snapchat.android", "fffc00");
            put("com.skype.raider", "00aff0");
            put("kik.android", "82bc23");
            put("com.instagram.android", "8a3ab9");
            put("com.twitter.android", "00C6FF");
        }
    };
}
