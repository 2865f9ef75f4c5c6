/*
 * While started, a single background thread pings GLOBAL_SESSION.connection at once and then again
 * INTERVAL_SECONDS after each ping ends, and sends the result as a broadcast that only this app's
 * receivers get. onStartCommand creates the schedule only once, however often it is called, and
 * onDestroy stops it and clears it so that a later start schedules it again.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * While started, checks every few seconds (off the main thread) whether the ERP server answers,
 * and broadcasts the answer to this app: action "network_status", boolean extra "server_reachable".
 */
public class NetworkCheckService extends Service {
    public static final String ACTION = "network_status";
    public static final String EXTRA_REACHABLE = "server_reachable";
    /**
     * This is a fixed delay, counted from the end of one check to the start of the next, so a slow
     * Ping never overlaps the next one.
     */
    static final long INTERVAL_SECONDS = 5;
    private ScheduledExecutorService checker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (checker == null) {
            checker = Executors.newSingleThreadScheduledExecutor();
            checker.scheduleWithFixedDelay(this::check, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    private void check() {
        boolean reachable;
        try {
            // A null connection counts as unreachable, and the && stops Ping from being called on
            // null.
            reachable = GLOBAL_SESSION.connection != null && GLOBAL_SESSION.connection.Ping();
        } catch (Exception e) {
            reachable = false;
        }
        Intent status = new Intent(ACTION);
        // The package restriction means that only receivers inside this app get the status.
        status.setPackage(getPackageName());
        status.putExtra(EXTRA_REACHABLE, reachable);
        sendBroadcast(status);
    }

    @Override
    public void onDestroy() {
        if (checker != null) {
            // shutdownNow interrupts a check that is still running. Clearing the field lets the
            // next onStartCommand build a new schedule.
            checker.shutdownNow();
            checker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
