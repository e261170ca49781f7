// Stand-in for FastBle's BleScanRuleConfig (library not served): the stand-in's scan has no timeout to set.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    public static class Builder {

        public Builder setScanTimeOut(long timeOut) {
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig();
        }
    }
}
