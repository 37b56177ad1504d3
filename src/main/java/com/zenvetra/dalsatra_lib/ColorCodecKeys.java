package com.zenvetra.dalsatra_lib;

/**
 * Viewing conditions for colour conversions. Each key carries the XYZ white point (Y = 1.0) of
 * its conditions: the app's reference conditions (REFERENCE_WHITE, DEFAULT_REFERENCE, DEFAULT,
 * SPEC100, OUTPUT_SPACE) are D65 with the 2° observer; LIBRARY is the colour library's measurement
 * conditions, D50 with the 2° observer.
 */
public enum ColorCodecKeys {
    REFERENCE_WHITE(0.95047, 1.0, 1.08883),
    DEFAULT_REFERENCE(0.95047, 1.0, 1.08883),
    DEFAULT(0.95047, 1.0, 1.08883),
    SPEC100(0.95047, 1.0, 1.08883),
    OUTPUT_SPACE(0.95047, 1.0, 1.08883),
    LIBRARY(0.96422, 1.0, 0.82521);

    // White point X, Y, Z
    final double xw, yw, zw;

    ColorCodecKeys(double xw, double yw, double zw) {
        this.xw = xw;
        this.yw = yw;
        this.zw = zw;
    }

    double[] white() {
        return new double[]{xw, yw, zw};
    }

    // True when this key's white is D65, the white of sRGB and of the app's reference conditions.
    boolean isD65() {
        return xw == REFERENCE_WHITE.xw && yw == REFERENCE_WHITE.yw && zw == REFERENCE_WHITE.zw;
    }
}
