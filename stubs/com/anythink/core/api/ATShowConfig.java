// Stand-in for the Taku ad SDK's show options (see ATSDK): the builder TakuAdModule calls.
package com.anythink.core.api;

public class ATShowConfig {
    private final String scenarioId;
    private final String showCustomExt;

    private ATShowConfig(Builder builder) {
        scenarioId = builder.scenarioId;
        showCustomExt = builder.showCustomExt;
    }

    public static class Builder {
        private String scenarioId;
        private String showCustomExt;

        public Builder scenarioId(String scenarioId) {
            this.scenarioId = scenarioId;
            return this;
        }

        public Builder showCustomExt(String showCustomExt) {
            this.showCustomExt = showCustomExt;
            return this;
        }

        /**
         * The scenario ID and custom extension are only stored; nothing in this stub reads them.
         */
        public ATShowConfig build() {
            return new ATShowConfig(this);
        }
    }
}
