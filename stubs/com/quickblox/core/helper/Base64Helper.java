// Stand-in for QuickBlox core's Base64Helper: Base64 of a text's UTF-8 bytes (java.util.Base64 works on the
// JVM and under Robolectric alike).
package com.quickblox.core.helper;

import java.nio.charset.Charset;
import java.util.Base64;

public class Base64Helper {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(Charset.forName("UTF-8")));
    }
}
