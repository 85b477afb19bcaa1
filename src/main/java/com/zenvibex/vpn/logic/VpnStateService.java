package com.zenvibex.vpn.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenvibex.vpn.logic.imc.ImcState;
import com.zenvibex.vpn.logic.imc.RemediationInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the VPN state for the screens. CharonVpnService binds to it and reports its progress;
 * the main screen binds to it, reads the state and registers a listener. Setters may be called
 * from any thread; the state they set is applied on the main thread, where it is read.
 */
public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTING_SHOW_REPORT
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        CERTIFICATE_UNAVAILABLE,
        GENERIC_ERROR,
        ACQUIRE_FAIL,
        VIP_EXPIRED,
        PURCHASE_REQUIRED
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<RemediationInstruction> mRemediationInstructions = new ArrayList<>();
    private volatile State mState = State.DISABLED;
    private volatile ErrorState mError = ErrorState.NO_ERROR;
    private volatile ImcState mImcState = ImcState.UNKNOWN;
    private volatile long mLastConnectionTime;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public long getLastConnectionTime() {
        return mLastConnectionTime;
    }

    public void setLastConnectionTime(long time) {
        mLastConnectionTime = time;
    }

    /**
     * The context is the reporting service. A new attempt (CONNECTING) clears the previous error
     * and remediation state.
     */
    public void setState(final State state, Context context) {
        update(new Runnable() {
            @Override
            public void run() {
                if (state == State.CONNECTING) {
                    mError = ErrorState.NO_ERROR;
                    mImcState = ImcState.UNKNOWN;
                    synchronized (mRemediationInstructions) {
                        mRemediationInstructions.clear();
                    }
                }
                mState = state;
            }
        });
    }

    /**
     * Records the error; the VPN is then off.
     */
    public void setError(final ErrorState error) {
        update(new Runnable() {
            @Override
            public void run() {
                mError = error;
                mState = State.DISABLED;
            }
        });
    }

    public void setImcState(final ImcState state) {
        update(new Runnable() {
            @Override
            public void run() {
                mImcState = state;
            }
        });
    }

    public void addRemediationInstruction(RemediationInstruction instruction) {
        synchronized (mRemediationInstructions) {
            mRemediationInstructions.add(instruction);
        }
    }

    /**
     * Changes are applied on the main thread in the order they were made, each followed by the
     * listeners, so every listener sees every state in turn.
     */
    private void update(final Runnable change) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                change.run();
                for (VpnStateListener listener : mListeners) {
                    listener.stateChanged();
                }
            }
        });
    }
}
