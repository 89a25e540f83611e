/*
 * Tracks outstanding requests by id and calls their onTimeout when their deadline passes before
 * they are marked handled or removed. A dedicated HandlerThread scans the shared pending map once
 * per second, while other threads register, find and remove entries at the same time. That is why
 * the map is a Hashtable and the scan iterates over a copy of its keys. An expired entry is
 * removed before its callback runs, and find hides it from the moment it is flagged.
 */
package com.core.net.codec;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Timer for detecting timeout of pending requests.
 *
 * Register callbacks for client requests so their callback function can be
 * called in case of timeout.
 */
public class CallbackTimer {

    public interface RequestCallback {
        void onResponse(MessageParser.Packet response);

        void onTimeout(Integer error);
    }

    /**
     * One registered request; timestamp and timeoutSeconds are in whole seconds.
     */
    public class PendingRequest {
        private RequestCallback callback;
        private int requestId;
        private long timestamp;
        private int timeoutSeconds;
        private boolean handled = false;
        private boolean expired = false;

        public RequestCallback getCallback() {
            return callback;
        }

        public void setHandled(boolean handled) {
            this.handled = handled;
        }
    }

    private final HandlerThread timerThread = new HandlerThread("TIMEOUT_CALL_BACK");
    private Map<Integer, PendingRequest> pending = new Hashtable<>();
    /**
     * Scratch list used only on the timer thread to collect the keys found expired in a single
     * scan.
     */
    private List<Integer> expired = new ArrayList<>();
    private Handler handler;

    public CallbackTimer() {
        timerThread.start();
        handler = new Handler(timerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
    try {
                // Whole seconds, like register. A request stored at 10.9 s gets timestamp 10, so
                // with a 10 s timeout the tick at 20.0 s computes 20 - 10 = 10 and fires after
                // only 9.1 s. The one-second tick can also add up to a second of delay.
                long now = System.currentTimeMillis() / 1000;

                expired.clear();
                // A copy: other threads register and remove requests meanwhile.
                for (Integer key: new ArrayList<>(pending.keySet())) {
                    PendingRequest pr = pending.get(key);
                    // Handled entries are skipped but stay in the map until remove is called.
                    if (pr != null && pr.handled == false) {
                        long time = now - pr.timestamp;
                        if (time >= pr.timeoutSeconds) {
                            // Timed out
                            pr.expired = true;
                            expired.add(key);
                        }
                    }
                }

                for (Integer key: expired) {
                    // Removed first, so a callback that throws is not called again.
                    PendingRequest pr = pending.remove(key);
                    if (pr != null) pr.callback.onTimeout(new Integer(-401));
                }
            } 
    catch (Exception e1) {
         
    } 
                // Rescheduled even after an exception, so later timeouts still fire.
                handler.sendEmptyMessageDelayed(0, 1000);
                return true;
            }
        }
        );

        // The first scan runs after 10 ms; from then on, each scan schedules the next one a second
        // later.
        handler.sendEmptyMessageDelayed(0, 10);
    }

    /**
     * Register a callback with request Id and timeout in seconds
     * (a non-positive timeout means 10 seconds).
     */
    public void register(int requestId, int timeout, RequestCallback callback) {
        PendingRequest request = new PendingRequest();
        request.requestId = requestId;
        request.expired = false;
        request.callback = callback;
        request.timestamp = System.currentTimeMillis() / 1000;
        request.timeoutSeconds = timeout > 0 ? timeout : 10;
        // Registering an id that is already pending replaces that entry, along with its callback
        // and deadline.
        pending.put(request.requestId, request);
    }

    /**
     * Find a pending request for a response by request Id.
     */
    public PendingRequest find(int requestId) {
        PendingRequest ret = pending.get(requestId);

        if (ret == null) {
            return null;
        }
        // Entries that are flagged expired or handled are hidden even while they are still in the
        // map, so a lookup made after the scan flags an entry, but before it is removed, already
        // gets null.
        if (!ret.expired && !ret.handled) {
            return ret;
        }

        return null;
    }
    
    /**
     * Clear the pending request.
     */
    public void remove(int requestId) {
        pending.remove(requestId);
    }
}
