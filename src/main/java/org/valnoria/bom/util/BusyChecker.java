/*
 * Keeps a busy flag that clears itself a few seconds after the last notification. notifyBusy
 * records the state and time and reschedules a one-shot reset 3000 ms later. start adds a
 * once-per-second check that clears the flag once the last notification is older than busyLength.
 * Both tasks share one daemon Timer, and the flag is volatile for readers on other threads.
 */
package org.valnoria.bom.util;

import java.util.Timer;
import java.util.TimerTask;

public class BusyChecker {
    private volatile long lastBusySet = 0l;
    private volatile boolean isBusy;
    
    private Timer busyTimer;
    private TimerTask timerTask;
    private long timerDuration;
    private long busyLength;
    
    public BusyChecker() {
        busyTimer = new Timer(true);
        timerTask = createTimerTask();
        
        timerDuration = 1000l;
        busyLength = 3000l;
    }
    
    public synchronized void notifyBusy(boolean isBusy) {
        this.isBusy = isBusy;
        lastBusySet = System.currentTimeMillis();
        // Cancelling first means only the newest reset can fire; for example, busy at t=0 and
        // again at t=2000 clears at t=5000.
        timerTask.cancel();
        try {
            timerTask = createTimerTask();
            busyTimer.schedule(timerTask, busyLength);
        }
        catch (Exception e) {}
    }
    
    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                isBusy = false;
            }
        };
    }
    
    public boolean isBusy() {
        return isBusy;
    }
    
    public void start() {
        try {
            busyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(lastBusySet + busyLength < System.currentTimeMillis())
                        isBusy = false;
                }
            }, 1000l, timerDuration);
        }
        catch(Exception e) {
            isBusy = false;
        }
    }
}
