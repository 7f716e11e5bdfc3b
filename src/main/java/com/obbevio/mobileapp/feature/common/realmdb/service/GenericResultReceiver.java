package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.obbevio.plugins.urlutil.Logger;

/**
 * Forwards results to a delegate that can be set after construction. Results that arrive while no
 * delegate is set are logged and dropped.
 */
public class GenericResultReceiver extends ResultReceiver {

    private ResultDelegate delegate;

    /**
     * Create a new ResultReceive to receive results.  Your
     * {@link #onReceiveResult} method will be called from the thread running<br>
     * <var>handler</var> if given, or from an arbitrary thread if null.
     *
     * @param handler
     */
    public GenericResultReceiver(Handler handler) {
        super(handler);
    }

    public void setDelegate(ResultDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (this.delegate != null) {
            this.delegate.onResult(resultCode, resultData);
        } else {
            Logger.logDebugTagged("GenericResultReceiver", "The receiver delegate is null ( object is dead) )");
        }
    }

    public interface ResultDelegate {
        void onResult(int resultCode, Bundle resultData);
    }
}
