/*
 * Holds two fixed groups of package names, a set and an ordered list. Both are unmodifiable
 * wrappers, so any attempt to change them throws UnsupportedOperationException.
 */
package app.mdm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class KnownAppPackages {
    public static final Set<String> systemDialerPackages = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("com.samsung.android.incallui",
                    "com.samsung.android.app.contacts")));
    public static final List<String> chatPackages = Collections.unmodifiableList(
            Arrays.asList("com.samsung.android.dialer",
                    "com.whatsapp", "com.zalneza.chatinterno"));
}
