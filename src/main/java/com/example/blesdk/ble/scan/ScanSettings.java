/*
 * Wraps platform ScanSettings built by the nested Builder, which passes each setter straight to a
 * platform builder. The package-private field lets BluetoothLeScannerCompat hand the platform
 * settings to the scanner.
 */
package com.example.blesdk.ble.scan;

/**
 * Settings of a scan: scan mode, match mode and number of matches, as android.bluetooth.le takes
 * them.
 */
public class ScanSettings {

    final android.bluetooth.le.ScanSettings settings;

    ScanSettings(android.bluetooth.le.ScanSettings settings) {
        this.settings = settings;
    }

    public static class Builder {

        /**
         * Each Builder owns one platform builder, so a reused Builder keeps every value set
         * before.
         */
        private final android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder();

        public Builder setScanMode(int scanMode) {
            builder.setScanMode(scanMode);
            return this;
        }

        public Builder setMatchMode(int matchMode) {
            builder.setMatchMode(matchMode);
            return this;
        }

        public Builder setNumOfMatches(int numOfMatches) {
            builder.setNumOfMatches(numOfMatches);
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(builder.build());
        }
    }
}
