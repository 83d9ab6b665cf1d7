/*
 * Shared static helpers for the Robolectric tests. They reach the application and its
 * SharedPreferences, set up the host's server with this app as device owner, and install
 * launchable apps and a signed policy. They also send broadcasts, enrol the phone and build job
 * parameters. ownedPhone clears the server's policy, so installPolicy must be called after it.
 * await is what the other helpers rely on for background work: it keeps idling the main looper so
 * callbacks posted from worker threads run while it polls.
 */
package com.zalneza.devicemanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.mdm.DevicePolicyController;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.MdmServerStandIn;

/** Test helpers: the phone's apps, the trusted policy, and waiting on background work. */
final class Phone {
    /**
     * ce1_ followed by 43 characters drawn from letters, digits, underscore and dash. Other tests
     * reuse this shape for tokens that pass the format check.
     */
    static final String TOKEN = "ce1_" + "A".repeat(20) + "b_-" + "9".repeat(20);

    private Phone() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The host's part with this app as device owner. */
    static MdmServerStandIn ownedPhone() throws Exception {
        // Host.server() returns the shared server. Clearing its policy keeps one test's policy
        // from reaching the next.
        MdmServerStandIn server = Host.server();
        server.clearPolicy();
        Host.makeDeviceOwner(app());
        return server;
    }

    /** Installs a launchable app with a label. */
    static void installApp(String packageName, String label) {
        // nonLocalizedLabel is what the package manager reports as the app label when no resource
        // label is set.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.name = label;
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        // A MAIN/LAUNCHER filter on packageName.Main makes the package show up in launcher
        // queries. The shadow's checked exception is rethrown as an AssertionError so callers need
        // not declare it.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    /** Trusts the stand-in's signer and installs its envelope for these packages. */
    static void installPolicy(MdmServerStandIn server, boolean enabled, List<String> packages) {
        // Trusting the server's key id and SPKI first lets the stored envelope verify. The
        // envelope then fixes policy version 1 and the given enabled flag and packages.
        new DevicePolicyController(app(), 3).saveTrustedSigner(server.policyKeyId(), server.policyPublicSpki());
        server.setPolicy("0f8fad5b-d9cb-469f-a165-70867728950e", 1, enabled, packages, true);
        prefs("capresso_signed_policy").edit()
                .putString("active_envelope", server.signedEnvelope()).commit();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with a 20 ms sleep, roughly 20 seconds. Each round idles the main
        // looper so work posted from background threads is processed before the condition is
        // checked again.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Sends an ordered broadcast as adb does and returns its result data. */
    static String send(android.content.Intent intent) throws InterruptedException {
        // The final receiver copies the ordered broadcast's result data after the app's receivers
        // have run, and setPackage keeps the broadcast inside this app. The initial data is null,
        // so the wait ends only when a receiver sets a non-null result.
        String[] result = new String[1];
        app().sendOrderedBroadcast(intent.setPackage(app().getPackageName()), null,
                new android.content.BroadcastReceiver() {
                    @Override public void onReceive(Context context, android.content.Intent answer) {
                        result[0] = getResultData();
                    }
                }, null, 0, null, null);
        await(() -> result[0] != null);
        return result[0];
    }

    /** Enrols this phone with a fresh token through the app's client and stores the device. */
    static String enrolled(MdmServerStandIn server) throws Exception {
        // A fresh token per call: ce1_ plus the first 43 characters of the encoded random UUID
        // string. It is registered with the server before the app's client enrols with method ADB.
        String token = "ce1_" + app.mdm.MdmClient.encode(java.util.UUID.randomUUID().toString().getBytes()).substring(0, 43);
        server.addToken(token);
        app.mdm.EnrollmentResult result = new app.mdm.MdmClient(0).enroll(token, "ADB",
                new app.mdm.KioskStore(app(), 1).getRandomUid(), new app.mdm.MdmClient(app()), null);
        // Saves the enrolment result so the app treats itself as enrolled. The returned context is
        // the same value that was saved.
        new app.mdm.KioskStore(app(), 1).saveDevice((String) result.context, (String) result.store);
        return (String) result.context;
    }

    /** The parameters the job scheduler hands a job service. */
    static android.app.job.JobParameters job(int jobId) {
        // Only the job id is set. The extras are empty bundles, and the remaining fields are null,
        // zero or false.
        return new android.app.job.JobParameters(null, null, jobId, new android.os.PersistableBundle(),
                new android.os.Bundle(), null, 0, false, false, false, null, null, null);
    }
}
