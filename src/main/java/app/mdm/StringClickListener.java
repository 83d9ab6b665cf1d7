/*
 * Launches one fixed package through the activity each time the view it is attached to is clicked.
 */
package app.mdm;

import android.view.View;

import com.zalneza.devicemanager.MainActivity;

public final class StringClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String packageName;

    public StringClickListener(MainActivity mainActivity, String pkg) {
        this.activity = mainActivity;
        this.packageName = pkg;
    }

    @Override
    public final void onClick(View v) {
        activity.launchManagedApp(packageName);
    }
}
