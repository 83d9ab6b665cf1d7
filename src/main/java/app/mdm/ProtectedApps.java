/*
 * Holds a fixed set of two package names and a linear lookup that returns the index of the first
 * launcher item with the given id, or -1 if none matches.
 */
package app.mdm;

import java.util.ArrayList;
import java.util.Set;

public abstract class ProtectedApps {

    public static final Set protectedPackages = Set.of(

            "com.sec.android.app.camera",

            "com.sec.android.gallery3d"

    );

    public static int indexOfItem(

            ArrayList<LauncherItem> items,

            String itemId

    ) {

        for (int index = 0; index < items.size(); index++) {

            if (items.get(index).itemId.equals(itemId)) {

                return index;

            }

        }

        return -1;

    }

}
