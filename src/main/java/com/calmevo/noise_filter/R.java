package com.calmevo.noise_filter;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int deep_filter_mobile_model = 2131951616;

        private raw() {
        }
    }
}
