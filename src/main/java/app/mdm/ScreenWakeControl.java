package app.mdm;

import com.zalneza.devicemanager.MainActivity;

public abstract class ScreenWakeControl {

    /**
     * Turns the screen on when the activity is shown; stopTurningScreenOn undoes this.
     */
    public static void turnScreenOn(MainActivity activity) {

        activity.setTurnScreenOn(true);

    }

    public static void stopTurningScreenOn(MainActivity activity) {

        activity.setTurnScreenOn(false);

    }

}
