package com.zenvetra.dalsatra_lib;

/**
 * One scan result from the sensor: CIE L*a*b* under the app's reference conditions and a status
 * code.
 */
public class ColorMeasurement {
    // Integral status code of the reading; AnalyticsEvents formats it with %04X
    public final int code;
    private final double[] lab;

    public ColorMeasurement(double[] lab, int code) {
        this.lab = lab.clone();
        this.code = code;
    }

    /** L*, a*, b* of the reading (a copy). */
    public double[] getLab() {
        return lab.clone();
    }

    /** sRGB 0-255 of the reading, through XYZ against the reference white. */
    public short[] getRgb() {
        return ColorCodec.xyzToRgb(ColorCodec.labToXyz(lab, ColorCodecKeys.REFERENCE_WHITE), ColorCodecKeys.REFERENCE_WHITE);
    }
}
