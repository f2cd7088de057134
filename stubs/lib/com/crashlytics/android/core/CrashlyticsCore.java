package com.crashlytics.android.core;

/** Stand-in for Crashlytics' CrashlyticsCore: only its "disabled" setting, built by its Builder. */
public class CrashlyticsCore {
    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) { this.disabled = disabled; }

    public boolean isDisabled() { return disabled; }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() { return new CrashlyticsCore(disabled); }
    }
}
