/*
 * Keeps one app-wide session timer that logs the user out after twenty minutes without activity
 * and sends status heartbeats to the server at most once a minute. SessionManager creates itself
 * lazily and holds at most one SessionTimer: startSession creates and starts one only when none
 * exists, and endSession stops and drops it. The timer posts a logout runnable on the main looper
 * and pushes it back on each reset. Heartbeats run on a BackgroundTask thread, and the parsed
 * authenticated flag is only logged.
 */
package com.obbevio.mobileapp.session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    private static SessionManager instance;
    private SessionTimer session = null;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * When a session is already running it is returned as is, and the given activity is not used.
     */
    public SessionTimer startSession(MainActivity activity) {
        if (session == null) {
            session = new SessionTimer(activity);
            session.start();
        }

        return session;
    }

    public SessionTimer getSession() {
        return session;
    }

    /**
     * Stopping cancels the pending logout before the reference is dropped; otherwise the queued
     * runnable would still log out later.
     */
    public void endSession() {
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    public static class SessionTimer {
        private final String statusPath = "/rest/public/Login/status";
        /// Milliseconds
        private long lastHeartbeat = 0; // none sent yet, so start() sends the first one
        private long lastActivity = System.currentTimeMillis(); //default value for new timer
        private boolean authenticated = false;
        private Handler timeoutHandler;
        private Runnable longLogout;
        private MainActivity mainActivity;

        public SessionTimer(MainActivity appActivity) {
            super();

            // Page JavaScript builds the timer on a thread without a looper, so the logout is
            // timed on the main looper.
            timeoutHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // messages are not used; the logout runnable is posted instead
                }
            };

            // mainActivity is read only when the runnable runs, so assigning it after the runnable
            // is built still works.
            longLogout = new Runnable() {
                @Override
                public void run() {
                    mainActivity.logoutWithFlag(true);
                }
            };

            mainActivity = appActivity;
        }

        /////// Getters and Setters
        private void setLastHeartbeat(long lastHeartbeat) {
            this.lastHeartbeat = lastHeartbeat;
        }

        /**
         * Synchronized because isAuthenticated is also read on the heartbeat's background thread.
         */
        private synchronized void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        private void setLastActivity(long lastActivity) {
            this.lastActivity = lastActivity;
        }

        /**
         * Start the Session: marks it as authenticated, schedules the logout timer and sends a heartbeat.
         */
        private void start() {
            setAuthenticated(true);
            // The logout timer is scheduled before the first heartbeat, and the session is already
            // marked authenticated at that point.
            resetLogoutTimer();
            sendHeartbeat();
        }

        /**
         * Stop the Session: marks it as not authenticated and cancels the logout timer.
         */
        private void stop() {
            setAuthenticated(false);
            cancelLogoutTimer();
        }

        /**
         * Get the Time Last Heartbeat was sent
         * @return timeInMillis
         */
        private long getLastHeartbeat() {
            return lastHeartbeat;
        }

        /**
         * Get the Time When Last Activity Performed
         *
         * @return timeInMillis
         */
        private long getLastActivity() {
            return lastActivity;
        }

        /**
         * This method sets the last activity time and schedules the logout runnable to
         * run after the timeout period.
         */
        public void resetLogoutTimer() {
            setLastActivity(System.currentTimeMillis());

            Logger.logInfoTagged("MdiApp: SessionManager", "Reset logout timer at: " + new Date(getLastActivity()));
            long timeout = 1200000; //20 minutes in milliseconds

            // The old callback is removed first so only one logout is pending. For example, resets
            // at 0 and 5 minutes leave a single logout due at 25 minutes.
            timeoutHandler.removeCallbacks(longLogout);
            timeoutHandler.postDelayed(longLogout, timeout);
        }

        public void cancelLogoutTimer() {
            timeoutHandler.removeCallbacks(longLogout);
        }

        public synchronized boolean isAuthenticated() {
            return this.authenticated;
        }

        public boolean hasTimedOut() {
            long now = System.currentTimeMillis();

            // The comparison is strict, so exactly 1,200,000 ms since the last activity still
            // counts as not timed out.
            if ((now - getLastActivity()) > 1200000) {
                Logger.logInfoTagged("MdiApp: SessionManager", "Logout timer has timed out");
                return true;
            } else {
                return false;
            }
        }

        public void sendHeartbeat() {
            long now = System.currentTimeMillis();

            //send at most one heartbeat per minute
            int minMillisTillHeartBeat = 60000;

            // lastHeartbeat starts at 0, so the first call always passes. A call 30,000 ms after
            // the previous heartbeat returns here without sending a request.
            if ((now - getLastHeartbeat()) < (minMillisTillHeartBeat)) {
                return;
            }

            // The time is recorded before the request is sent, so a failed request still blocks
            // another heartbeat for a minute.
            setLastHeartbeat(System.currentTimeMillis());

            // The no-argument constructor delivers onPostExecute through the shared handler on the
            // main looper. A thrown exception goes to onError, which this task does not override.
            BackgroundTask<String, Void, String> task = new BackgroundTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    String url = params[0];

                    Logger.logInfoTagged("MdiApp: SessionManager", "+    Send heartbeat                         ");
                    Logger.logInfoTagged("MdiApp: SessionManager", "    - lastHeartbeat  " + new Date(getLastHeartbeat()) + "         ");
                    Logger.logInfoTagged("MdiApp: SessionManager", "    - isAuthenticated  " + isAuthenticated() + "         ");


                    // Send request
                    Logger.logDebugTagged(getClass().getSimpleName(), "In sendHeartbeat, onExecute(), url: " + url);

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");

                    return CookieHttpClient.fetchUrl(url, headers, EnvironmentData.getInstance().isTestEnvironment());
                }

                @Override
                protected void onPostExecute(String result) {

                    // Stays false when the result is null or cannot be parsed.
                    boolean authenticated = false;

                    Logger.logDebug("Heartbeat Status is :" + result);

                    try {
                        if(result != null) {
                            JSONObject data = new JSONObject(result);
                            // getBoolean throws JSONException when the key is missing or is not a
                            // boolean, and the catch below handles it.
                            authenticated = data.getBoolean("authenticated");
                        }
                    } catch (JSONException e) {
                        Logger.logErrorWithThrowable("MdiApp: SessionManager", "Fail to parse authentication status result:", e);
                    } finally {
                        Logger.logDebug("Login Test is :" + authenticated);
                    }
                }
            };

            String statusUrl =  EnvironmentData.getInstance().getApiBase() + statusPath;
            Logger.logInfo("The heartbeat endpoint url is :" + statusUrl);
            // Each execute starts its own HandlerThread for this single request.
            task.execute(statusUrl);
        }
    }
}
