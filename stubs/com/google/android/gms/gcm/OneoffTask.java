// Stand-in for Google Play Services' OneoffTask (not served): a task that GcmNetworkManager runs
// once, in the task's service, when its execution window has passed.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask {

    public static final int NETWORK_STATE_ANY = 2;

    final Class<? extends GcmTaskService> service;
    final String tag;
    final long windowEndSeconds;
    final Bundle extras;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        windowEndSeconds = builder.windowEndSeconds;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowEndSeconds;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Seconds from now: the task may run from the start on, and runs by the end. */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            // The start is ignored here, so the task runs at the end.
            this.windowEndSeconds = windowEndSeconds;
            return this;
        }

        /** Any network is all there is here: the task waits for none. */
        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        /** A flag of the task, under the name the code calls; the in-memory scheduler here has no use for it. */
        public Builder a(boolean flag) {
            return this;
        }

        /** A flag of the task, under the name the code calls; the in-memory scheduler here has no use for it. */
        public Builder b(boolean flag) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public OneoffTask build() {
            // Unlike Play Services, this does not check that a service and a tag are set.
            return new OneoffTask(this);
        }
    }
}
