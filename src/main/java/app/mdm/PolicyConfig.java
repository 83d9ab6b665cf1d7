/*
 * Holds a parsed device policy along with the checks used when reading one: regexes for package
 * names and account addresses, and a strict key check for JSON objects.
 */
package app.mdm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class PolicyConfig {
    /**
     * Requires at least two dot-separated parts, with the first starting with a letter:
     * "com.example" passes, while "example" and "1app.x" fail.
     */
    public static final Pattern packageNamePattern = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+$");
    /**
     * Accepts a local part of 1 to 64 allowed characters and one fixed domain, and the flag also
     * accepts the domain in upper case.
     */
    public static final Pattern capressoEmailPattern = Pattern.compile(
            "^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]{1,64}@acme\\.example$", Pattern.CASE_INSENSITIVE);

    public final boolean enabled;
    public final String[] allowedPackages;
    public final boolean secure;
    public final String account;
    public final String minimumPasswordComplexity;
    public final boolean recoveryEnabled;

    public PolicyConfig(
            int version,
            boolean enabled,
            String[] allowed,
            boolean secure,
            String account,
            String minimumPasswordComplexity,
            boolean recoveryEnabled
    ) {
        this.enabled = enabled;
        // The array is copied so later changes to the caller's array do not reach this object.
        this.allowedPackages = allowed.clone();
        this.secure = secure;
        this.account = account;
        this.minimumPasswordComplexity = minimumPasswordComplexity;
        this.recoveryEnabled = recoveryEnabled;
    }

    // Rejects the object unless its keys are exactly the allowed ones
    public static void checkExactKeys(JSONObject json, HashSet allowedKeys) {
        HashSet<String> fields = new HashSet<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            fields.add(iterator.next());
        }
        // Set equality ignores order, so a missing key and an extra key both fail, and an object
        // with no keys passes only against an empty set.
        if (!fields.equals(allowedKeys)) {
            throw new IllegalArgumentException("Campos de política no permitidos");
        }
    }

    /**
     * Duplicates collapse, so setOf("a", "a") gives a one-element set.
     */
    public static HashSet setOf(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
