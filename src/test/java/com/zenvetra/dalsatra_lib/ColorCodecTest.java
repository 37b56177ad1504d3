package com.zenvetra.dalsatra_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorCodecTest {

    /**
     * CIEDE2000 test data of Sharma, Wu and Dalal (2005), Table 1: pair number, Lab 1, Lab 2,
     * published ΔE00. Includes the neutral pair (7), the hue-wrap pairs (14, 15, 17, 19) and a
     * near-black pair (34).
     */
    @Test
    public void deltaEMatchesSharmaTable() {
        double[][] pairs = {
                // L1, a1, b1, L2, a2, b2, expected
                {50.0, 2.6772, -79.7751, 50.0, 0.0, -82.7485, 2.0425},       // 1
                {50.0, 0.0, 0.0, 50.0, -1.0, 2.0, 2.3669},                   // 7
                {50.0, 2.49, -0.001, 50.0, -2.49, 0.0009, 7.1792},           // 14
                {50.0, 2.49, -0.001, 50.0, -2.49, 0.0011, 7.2195},           // 15
                {50.0, -0.001, 2.49, 50.0, 0.0009, -2.49, 4.8045},           // 17
                {50.0, -0.001, 2.49, 50.0, 0.0011, -2.49, 4.7461},           // 19
                {50.0, 2.5, 0.0, 73.0, 25.0, -18.0, 27.1492},                // 21
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644}, // 25
                {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 0.9082},  // 34
        };
        for (double[] p : pairs) {
            double[] lab1 = {p[0], p[1], p[2]};
            double[] lab2 = {p[3], p[4], p[5]};
            assertEquals(p[6], ColorCodec.deltaE(lab1, lab2), 1e-4);
            // The formula is symmetric
            assertEquals(p[6], ColorCodec.deltaE(lab2, lab1), 1e-4);
        }
    }

    @Test
    public void labToXyzUsesRelativeY() {
        double[] white = ColorCodec.labToXyz(new double[]{100, 0, 0}, ColorCodecKeys.REFERENCE_WHITE);
        assertArrayEquals(new double[]{0.95047, 1.0, 1.08883}, white, 1e-9);
        // Y of L* 50 is ((50 + 16) / 116)^3
        assertEquals(0.1842, ColorCodec.labToXyz(new double[]{50, 0, 0}, ColorCodecKeys.REFERENCE_WHITE)[1], 0.001);
        // Below L* 8 the linear segment applies: Y = L / kappa
        assertEquals(5.0 * 27.0 / 24389.0, ColorCodec.labToXyz(new double[]{5, 0, 0}, ColorCodecKeys.REFERENCE_WHITE)[1], 1e-12);
    }

    @Test
    public void labToRgbThroughXyz() {
        assertRgb(255, 255, 255, new double[]{100, 0, 0});
        assertRgb(0, 0, 0, new double[]{0, 0, 0});
        // sRGB red (255, 0, 0) is Lab (53.2408, 80.0925, 67.2032) under D65
        assertRgb(255, 0, 0, new double[]{53.2408, 80.0925, 67.2032});
        // Out of gamut: channels clamp to 0 and 255
        assertRgb(184, 0, 255, new double[]{50, 120, -120});
        assertRgb(0, 152, 0, new double[]{50, -128, 128});
    }

    private static void assertRgb(int r, int g, int b, double[] lab) {
        short[] rgb = ColorCodec.xyzToRgb(ColorCodec.labToXyz(lab, ColorCodecKeys.REFERENCE_WHITE), ColorCodecKeys.REFERENCE_WHITE);
        assertEquals(r, rgb[0], 1);
        assertEquals(g, rgb[1], 1);
        assertEquals(b, rgb[2], 1);
    }

    @Test
    public void convertAdaptsLibraryD50ToD65() {
        // The D50 white is the D65 white after adaptation
        assertArrayEquals(new double[]{100, 0, 0}, ColorCodec.convert(new double[]{100, 0, 0}, ColorCodecKeys.LIBRARY), 1e-4);
        // Expected values computed independently in Python with numpy: Lab(D50) -> XYZ -> Bradford
        // (M = [[0.8951, 0.2664, -0.1614], [-0.7502, 1.7135, 0.0367], [0.0389, -0.0685, 1.0296]],
        // inverse by numpy.linalg.inv) -> XYZ(D65) -> Lab(D65), white points as in ColorCodecKeys.
        assertArrayEquals(new double[]{50.2515, 22.9107, -29.8159},
                ColorCodec.convert(new double[]{50, 20, -30}, ColorCodecKeys.LIBRARY), 1e-3);
        assertArrayEquals(new double[]{61.9455, 33.1599, 40.9898},
                ColorCodec.convert(new double[]{62.5, 35.2, 41.8}, ColorCodecKeys.LIBRARY), 1e-3);
        // A D65 key leaves the values as they are
        double[] lab = {52.1, -3.5, 10.0};
        assertArrayEquals(lab, ColorCodec.convert(lab, ColorCodecKeys.DEFAULT), 0.0);
    }
}
