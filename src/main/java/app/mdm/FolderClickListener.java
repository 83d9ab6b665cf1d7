/*
 * Handles a tap on a launcher tile. A folder opens a dialog of its apps' labels with dissolve and
 * close buttons, while a single-app item launches its only package through the activity. The
 * dialog's item listener and neutral-button listener are both DialogChoiceListener instances, told
 * apart by the codes 0 and 1.
 */
package app.mdm;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.oficialcandidate.R;

import java.util.List;

public final class FolderClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final LauncherItem item;

    public final PackageManager pm;

    public FolderClickListener(

            MainActivity activity,

            LauncherItem item,

            PackageManager packageManager

    ) {

        this.activity = activity;

        this.item = item;

        this.pm = packageManager;

    }

    @Override
    public final void onClick(View v) {

        boolean folder = item.isFolder();

        List<String> packages = item.packages;

        if (folder) {

            int size = packages.size();

            // Labels are built in the same order as item.packages, so a position in the dialog
            // list maps to the package at that index.
            String[] labels = new String[size];

            for (int index = 0; index < size; index++) {

                labels[index] = MainActivity.getAppLabel(pm, packages.get(index));

            }

            new AlertDialog.Builder(activity)
                    .setTitle(item.label)
                    .setItems(labels, new DialogChoiceListener(activity, item, 0))
                    .setNeutralButton(R.string.folder_dissolve, new DialogChoiceListener(activity, item, 1))
                    .setPositiveButton(R.string.folder_close, null)
                    .show();

        } else {

            activity.launchManagedApp(packages.get(0));

        }

    }

}
