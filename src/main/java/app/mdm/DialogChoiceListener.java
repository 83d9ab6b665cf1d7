package app.mdm;

import android.content.DialogInterface;

import com.zalneza.devicemanager.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Dialog handler; mode 0 launches the chosen app of an item, any other mode ungroups a folder.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final LauncherItem item;

    public DialogChoiceListener(MainActivity mainActivity, LauncherItem launcherItem, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.item = launcherItem;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int currentMode = mode;
        LauncherItem launcherItem = item;
        MainActivity mainActivity = activity;
        switch (currentMode) {
            case 0: {
                // The dialog index i must match the order of the item's packages.
                mainActivity.launchManagedApp((String) launcherItem.packages.get(i));
                return;
            }
            default:
                DevicePolicyController devicePolicyController = mainActivity.layoutStore;
                String layoutItemId = launcherItem.itemId;
                // Works on a copy so the stored layout is replaced in one assignment, not changed
                // in place.
                List<LauncherItem> layout = (List<LauncherItem>) devicePolicyController.secondary;
                Set set = ProtectedApps.protectedPackages;
                ArrayList<LauncherItem> arrayList = new ArrayList<>(layout);
                // A missing id (negative index) or a non-folder leaves the layout unchanged, yet
                // it is still saved and refreshed.
                int indexOfItem = ProtectedApps.indexOfItem(arrayList, layoutItemId);
                // Replace a folder by its apps at the folder's position
                if (indexOfItem >= 0 && arrayList.get(indexOfItem).isFolder()) {
                    LauncherItem remove = arrayList.remove(indexOfItem);
                    List<String> list = (List<String>) remove.packages;
                    // Inserting at an increasing index keeps the folder's app order, e.g. folder
                    // [a,b] at 2 becomes a at 2 and b at 3.
                    int insertAt = indexOfItem;
                    for (int index = 0; index < list.size(); index++) {
                        arrayList.add(insertAt, LauncherItem.ofApp(list.get(index)));
                        insertAt++;
                    }
                }
                devicePolicyController.secondary = arrayList;
                devicePolicyController.saveLayout();
                mainActivity.refreshStatus();
                return;
        }
    }
}
