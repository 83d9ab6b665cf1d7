/*
 * Handles a drop on one launcher item by reordering or merging the secondary layout list, then
 * saves it and refreshes the activity. The list is copied, edited and written back whole, so a
 * rejected drop changes nothing.
 */
package app.mdm;

import android.view.DragEvent;
import android.view.View;

import com.zalneza.devicemanager.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The drop side of ItemLongClickListener's drag: the local state is the dragged item's id. An app
 * dropped on an app makes a folder, an app dropped on a folder joins it, anything else moves to
 * the target's place.
 */
public final class AppDragListener implements View.OnDragListener {
    public final MainActivity activity;
    public final LauncherItem item;

    public AppDragListener(MainActivity activity, LauncherItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            // Accepting only drags whose local state is a String keeps the cast on drop from
            // failing for other drags.
            return event.getLocalState() instanceof String;
        }
        if (event.getAction() != DragEvent.ACTION_DROP) {
            return true;
        }
        String draggedId = (String) event.getLocalState();
        ArrayList<LauncherItem> items = new ArrayList<>((List<LauncherItem>) activity.layoutStore.secondary);
        int from = ProtectedApps.indexOfItem(items, draggedId);
        int to = ProtectedApps.indexOfItem(items, item.itemId);
        // Rejects a drop on itself, or one where either id is no longer in the list.
        if (from < 0 || to < 0 || from == to) {
            return false;
        }
        LauncherItem dragged = items.get(from);
        LauncherItem target = items.get(to);
        // An app dropped on another app, or on a folder with room, merges; a dragged folder, or a
        // full target folder, falls through to a plain move.
        if (!dragged.isFolder() && (!target.isFolder() || target.packages.size() < MainActivity.MAX_LAYOUT_ITEM_PACKAGES)) {
            List<String> packages = new ArrayList<>(target.packages);
            packages.add(dragged.packages.get(0));
            items.set(to, target.isFolder()
                    ? LauncherItem.ofFolder(target.itemId, target.label, packages)
                    : LauncherItem.ofFolder("folder:" + UUID.randomUUID(), "Carpeta", packages));
            items.remove(from);
        } else {
            // Removing and then inserting at the target index moves the item without changing the
            // list's length.
            items.add(to, items.remove(from));
        }
        activity.layoutStore.secondary = items;
        activity.layoutStore.saveLayout();
        activity.refreshStatus();
        return true;
    }
}
