package app.mdm;

import com.zalneza.devicemanager.MainActivity;

public abstract class ScreenWakeControl {

    /**
     * Turns the screen on when the activity is shown; allowScreenOff undoes this.
     */
    public static void keepScreenOn(MainActivity activity) {

        activity.setTurnScreenOn(true);

    }

    public static void allowScreenOff(MainActivity activity) {

        activity.setTurnScreenOn(false);

    }

}
