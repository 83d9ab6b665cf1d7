/*
 * Immutable launcher tile that is a single app when it holds one package and a folder when it
 * holds two or more; the two factories build each kind.
 */
package app.mdm;

import java.util.List;

public final class LauncherItem {

    public final String itemId;

    public final String label;

    public final List<String> packages;

    public LauncherItem(String itemId, String label, List<String> packages) {

        this.itemId = itemId;

        this.label = label;

        // List.copyOf takes an unmodifiable copy and throws on null elements.
        this.packages = List.copyOf(packages);

    }

    public static LauncherItem ofApp(String packageName) {

        return new LauncherItem("app:" + packageName, "", List.of(packageName));

    }

    public static LauncherItem ofFolder(

            String itemId,

            String requestedLabel,

            List<String> packages

    ) {

        if (packages.size() < 2) {

            throw new IllegalArgumentException("FOLDER_REQUIRES_TWO_APPS");

        }

        String label =

                requestedLabel == null

                        ? "Carpeta"

                        : requestedLabel.trim();

        // Labels must be 1 to 40 characters with no control characters; e.g. a blank name trims to
        // empty and becomes Carpeta.
        if (!label.matches("^[^\\p{Cntrl}]{1,40}$")) {

            label = "Carpeta";

        }

        return new LauncherItem(itemId, label, packages);

    }

    public final boolean isFolder() {

        return packages.size() > 1;

    }

}
