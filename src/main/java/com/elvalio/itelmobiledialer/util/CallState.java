/*
 * Call progress states from idle to answered or incoming; getCallState maps the ringing, progress
 * and OK replies onto them.
 */
package com.elvalio.itelmobiledialer.util;

public enum CallState {
    READY, INITIATING, INVITE, _180_RING, _183_PROGRESS, _200_OK, INCOMING;

    // The state a provisional or final SIP reply moves the call to; other codes leave it as it is.
    public CallState getCallState(int sipCode) {
        switch (sipCode) {
            case 180:
                return _180_RING;
            case 183:
                return _183_PROGRESS;
            case 200:
                return _200_OK;
            default:
                // For example, 100 or 486 keep the current state.
                return this;
        }
    }
}
