package com.nortafen.m2m;

/**
 * Implemented by the SDK's caller to hear the result of startService / updateService.
 */
public interface M2MServiceCallback {

    /**
     * @param config - the M2M configuration
     * @param err    - 1 on success, a negative code on failure
     * @param mesg   - "SUCCESS" or the failure message
     */
    void onM2MServiceConfig(M2MConfig config, int err, String mesg);
}
