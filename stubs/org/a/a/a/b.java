/*
 * Stand-in for a library class that the app calls under an obfuscated name: b.a is a
 * contains-ignoring-case test, handed on to commons-lang3.
 */
package org.a.a.a;

import org.apache.commons.lang3.StringUtils;

public class b {

    public static boolean a(CharSequence str, CharSequence searchStr) {
        return StringUtils.containsIgnoreCase(str, searchStr);
    }
}
