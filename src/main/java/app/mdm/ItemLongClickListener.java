/*
 * Starts a drag of a launcher tile on long press, with haptic feedback, and shows a toast only
 * when the drag actually begins.
 */
package app.mdm;

import android.content.ClipData;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.oficialcandidate.R;

public final class ItemLongClickListener implements View.OnLongClickListener {

    public final MainActivity activity;

    public final LauncherItem item;

    public ItemLongClickListener(MainActivity activity, LauncherItem item) {

        this.activity = activity;

        this.item = item;

    }

    @Override
    public final boolean onLongClick(View v) {

        String itemId = item.itemId;

        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // The item id travels both as plain-text clip data and as local state, so drop handlers in
        // the same activity can read it without parsing the clip.
        boolean started = v.startDragAndDrop(
                ClipData.newPlainText("capresso-launcher-item", itemId),
                new View.DragShadowBuilder(v),
                itemId,
                0
        );

        if (started) {

            Toast.makeText(activity, R.string.launcher_drag_started, Toast.LENGTH_SHORT).show();

        }

        // Returning false when no drag started leaves the long press unconsumed.
        return started;

    }

}
