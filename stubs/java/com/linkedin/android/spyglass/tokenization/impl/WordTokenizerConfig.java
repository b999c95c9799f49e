// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// which characters start an explicit query ("@", "#") and how many characters start any other.
package com.linkedin.android.spyglass.tokenization.impl;

public class WordTokenizerConfig {

    final String explicitChars;
    final int threshold;

    WordTokenizerConfig(String explicitChars, int threshold) {
        this.explicitChars = explicitChars;
        this.threshold = threshold;
    }

    public static class Builder {
        private String explicitChars = "";
        /**
         * The threshold defaults to 1 here, unlike spyglass's builder, which defaults to 4.
         */
        private int threshold = 1;

        public Builder setExplicitChars(String explicitChars) {
            this.explicitChars = explicitChars;
            return this;
        }

        public Builder setThreshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public WordTokenizerConfig build() {
            return new WordTokenizerConfig(explicitChars, threshold);
        }
    }
}
