package com.nortafen.geofencing.locations;

/**
 * A source of location fixes: each requestLocation asks for one fix, which reaches the registered
 * listeners.
 */
public interface IMLocationFixProvider {
    /**
     * HIGH_ACCURACY near a store, BALANCED elsewhere.
     */
    enum Mode { HIGH_ACCURACY, BALANCED }

    void onStart(Mode inMode);

    void onStop();

    void requestLocation(Mode inMode);

    void registerListener(IMLocationChangeListener inLocationChangeListener);

    void unregisterListener(IMLocationChangeListener inLocationChangeListener);
}
