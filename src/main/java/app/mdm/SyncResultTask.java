/*
 * Runs one policy sync for a broadcast's pending result and reports "SYNC_OK" or "SYNC_FAILED|"
 * followed by an error code. The result code is set to RESULT_OK in both outcomes, so only the
 * data tells them apart. The executor passed in is shut down after the run.
 */
package app.mdm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public final class SyncResultTask implements Runnable {
  public final Context context;
  public final BroadcastReceiver.PendingResult pendingResult;
  public final ExecutorService backgroundExecutor;

  public SyncResultTask(
      Context context, BroadcastReceiver.PendingResult pendingResult, ExecutorService backgroundExecutor) {
    this.context = context;
    this.pendingResult = pendingResult;
    this.backgroundExecutor = backgroundExecutor;
  }

  @Override
  public final void run() {
    try {
      boolean completed = new PolicySyncManager(context).syncOnce();
      String detail = null;
      if (!completed) {
        String lastError = context.getApplicationContext()
            .getSharedPreferences("capresso_remote_sync_status", Context.MODE_PRIVATE)
            .getString("last_error", null);
        // A stored error is kept only if it has 3 to 80 uppercase letters, digits or underscores;
        // for example, "TIMEOUT" is kept, while "timeout" becomes REMOTE_SYNC_FAILED.
        detail = lastError != null && lastError.matches("^[A-Z0-9_]{3,80}$")
            ? lastError
            : "REMOTE_SYNC_FAILED";
      }
      String resultData = completed ? "SYNC_OK" : "SYNC_FAILED|" + detail;
      pendingResult.setResultCode(Activity.RESULT_OK);
      pendingResult.setResultData(resultData);
      pendingResult.finish();
    } finally {
      // Runs even when syncOnce or the preferences read throws, so the executor is shut down on
      // every path.
      backgroundExecutor.shutdown();
    }
  }
}
