package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** STAND-IN for the Play billing client (see StandInStore): which products a query asks for. */
public class SkuDetailsParams {

    private List<String> skus = new ArrayList<>();
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skus;
    }

    String getType() {
        return type;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Builds even when no type was set, unlike the Play billing library, whose build throws
         * then.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
