package com.velsalor.nolan;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the battery level through the Bluetooth service on its own Timer thread.
 */
public class Battery {

    private Timer mBatteryTimer = null;

    /**
     * Each run schedules its successor on the same timer, so the polling chain ends once the timer
     * is cancelled. A missing service or a cancelled timer also stops the chain, because the early
     * return schedules nothing. A run and timerCancel hold the same lock, so a cancel from another
     * thread waits for a running poll to finish.
     */
    class BatteryTask extends TimerTask {

        public void run() {

            synchronized (Battery.this) {

                if (Service_Bluetooth.getInstance() == null || mBatteryTimer == null) return;

                // When cmd_lockTry fails, the request is skipped and retried after 30 s instead of
                // the usual 300 s.
                if (Service_Bluetooth.cmd_lockTry() == true) {

                    // send battery request
                    Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Battery_Id, Service_Bluetooth.BT_COMMAND_BATTERY_LEVEL, -1, "-1").sendToTarget();

                    // re-schedule battery usage update
                    mBatteryTimer.schedule(new BatteryTask(), 300000L);

                } else {

                    // command channel busy: retry sooner
                    mBatteryTimer.schedule(new BatteryTask(), 30000L);
                }
            }
        }
    }

    Battery() {

        mBatteryTimer = new Timer();
        // The first request goes out 300000 ms (5 minutes) after construction, not immediately.
        mBatteryTimer.schedule(new BatteryTask(), 300000L);
    }

    public Timer getTimer() {
        return mBatteryTimer;
    }

    public synchronized void timerCancel() {

        // Setting the field to null makes repeated calls return early.
        if (mBatteryTimer == null) return;

        try {

            mBatteryTimer.purge();
            mBatteryTimer.cancel();
            mBatteryTimer = null;

        } catch (Exception e) {
        }
    }

    /**
     * The icon index is 5 minus battery_level: level 0 gives ico_battery_5, and level 4 gives
     * ico_battery_1. Levels outside 0..4, or no service, also give ico_battery_1.
     */
    public static Drawable getBatteryDrawable(Context context) {

        if (Service_Bluetooth.getInstance() == null)
            return context.getResources().getDrawable(R.drawable.ico_battery_1);

        Drawable batteryIcon;

        switch (Service_Bluetooth.getInstance().battery_level()) {
            case 0:
                batteryIcon = (context.getResources().getDrawable(R.drawable.ico_battery_5));
                break;
            case 1:
                batteryIcon = (context.getResources().getDrawable(R.drawable.ico_battery_4));
                break;
            case 2:
                batteryIcon = (context.getResources().getDrawable(R.drawable.ico_battery_3));
                break;
            case 3:
                batteryIcon = (context.getResources().getDrawable(R.drawable.ico_battery_2));
                break;
            case 4:
                batteryIcon = (context.getResources().getDrawable(R.drawable.ico_battery_1));
                break;
            default:
                batteryIcon = (context.getResources().getDrawable(R.drawable.ico_battery_1));
                break;
        }

        return batteryIcon;
    }
}
