/*
 * Answers a dialog about one launcher item for the activity. Mode 0 launches the package at the
 * chosen row; any other mode ungroups a folder in the saved layout and then redraws the screen.
 */
package app.mdm;

import android.content.DialogInterface;

import com.zalneza.devicemanager.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final LauncherItem item;

    public DialogChoiceListener(MainActivity activity, LauncherItem item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0: {
                // which is the chosen row, and rows follow the order of the item's packages.
                activity.launchManagedApp(item.packages.get(which));
                return;
            }
            default:
                DevicePolicyController layoutStore = activity.layoutStore;
                List<LauncherItem> layout = (List<LauncherItem>) layoutStore.secondary;
                // The change is made on a copy, and the store's list is replaced only at the end,
                // once the change is complete.
                ArrayList<LauncherItem> arrayList = new ArrayList<>(layout);
                // An id that is not found gives a negative index, so the list is left as it was,
                // yet it is still saved and redrawn.
                int indexOfItem = ProtectedApps.indexOfItem(arrayList, item.itemId);
                // Replace a folder by its apps at the folder's position
                if (indexOfItem >= 0 && arrayList.get(indexOfItem).isFolder()) {
                    LauncherItem folder = arrayList.remove(indexOfItem);
                    List<String> list = folder.packages;
                    // Each app goes into the next slot, keeping the folder's order: [A, F(x, y),
                    // B] becomes [A, x, y, B].
                    int insertAt = indexOfItem;
                    for (int index = 0; index < list.size(); index++) {
                        arrayList.add(insertAt, LauncherItem.ofApp(list.get(index)));
                        insertAt++;
                    }
                }
                layoutStore.secondary = arrayList;
                layoutStore.saveLayout();
                activity.refreshStatus();
                return;
        }
    }
}
