// Stand-in for Firebase Remote Config's settings object.
package com.google.firebase.remoteconfig;

/**
 * Settings handed to FirebaseRemoteConfig.setConfigSettings.
 */
public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    /** Builds the settings. */
    public static class Builder {
        private long minimumFetchIntervalInSeconds;

        /** How long fetched values count as fresh. */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }

    @Override
    public String toString() {
        return "minimumFetchIntervalInSeconds=" + minimumFetchIntervalInSeconds;
    }
}
