package com.zenvetra.dalsatra_lib;

/**
 * Colour conversions between CIE L*a*b*, XYZ and sRGB. XYZ is on a 0-1 scale (white Y = 1.0).
 * Pure Java, no Android classes.
 */
public final class ColorCodec {
    // CIE constants, exact rational forms
    private static final double EPSILON = 216.0 / 24389.0;
    private static final double KAPPA = 24389.0 / 27.0;

    // XYZ (D65) to linear sRGB, IEC 61966-2-1
    private static final double[][] XYZ_TO_SRGB = {
            {3.2406, -1.5372, -0.4986},
            {-0.9689, 1.8758, 0.0415},
            {0.0557, -0.2040, 1.0570}};

    // Bradford cone response matrix and its inverse
    private static final double[][] BRADFORD = {
            {0.8951, 0.2664, -0.1614},
            {-0.7502, 1.7135, 0.0367},
            {0.0389, -0.0685, 1.0296}};
    private static final double[][] BRADFORD_INV = invert(BRADFORD);

    private ColorCodec() {
    }

    /** CIE L*a*b* to XYZ relative to the key's white. */
    public static double[] labToXyz(double[] lab, ColorCodecKeys reference) {
        double fy = (lab[0] + 16.0) / 116.0;
        double fx = fy + lab[1] / 500.0;
        double fz = fy - lab[2] / 200.0;
        double fx3 = fx * fx * fx;
        double fz3 = fz * fz * fz;
        double xr = fx3 > EPSILON ? fx3 : (116.0 * fx - 16.0) / KAPPA;
        double yr = lab[0] > KAPPA * EPSILON ? fy * fy * fy : lab[0] / KAPPA;
        double zr = fz3 > EPSILON ? fz3 : (116.0 * fz - 16.0) / KAPPA;
        return new double[]{xr * reference.xw, yr * reference.yw, zr * reference.zw};
    }

    /** XYZ relative to the key's white to sRGB 0-255, rounded and clamped. */
    public static short[] xyzToRgb(double[] xyz, ColorCodecKeys reference) {
        double[] rgb = xyzToSrgb(xyz, reference);
        short[] out = new short[3];
        for (int k = 0; k < 3; k++) {
            out[k] = (short) Math.round(rgb[k] * 255.0);
        }
        return out;
    }

    /**
     * CIEDE2000 colour difference (CIE 142-2001, as written out by Sharma, Wu and Dalal 2005),
     * with kL = kC = kH = 1.
     */
    public static double deltaE(double[] lab1, double[] lab2) {
        double c1 = Math.hypot(lab1[1], lab1[2]);
        double c2 = Math.hypot(lab2[1], lab2[2]);
        double cBar7 = Math.pow((c1 + c2) / 2.0, 7);
        double g = 0.5 * (1.0 - Math.sqrt(cBar7 / (cBar7 + Math.pow(25.0, 7))));
        double a1 = (1.0 + g) * lab1[1];
        double a2 = (1.0 + g) * lab2[1];
        double c1p = Math.hypot(a1, lab1[2]);
        double c2p = Math.hypot(a2, lab2[2]);
        double h1p = hueDegrees(a1, lab1[2]);
        double h2p = hueDegrees(a2, lab2[2]);

        double dLp = lab2[0] - lab1[0];
        double dCp = c2p - c1p;
        double dhp = 0.0;
        if (c1p * c2p != 0.0) {
            dhp = h2p - h1p;
            if (dhp > 180.0) {
                dhp -= 360.0;
            } else if (dhp < -180.0) {
                dhp += 360.0;
            }
        }
        double dHp = 2.0 * Math.sqrt(c1p * c2p) * Math.sin(Math.toRadians(dhp / 2.0));

        double lBarP = (lab1[0] + lab2[0]) / 2.0;
        double cBarP = (c1p + c2p) / 2.0;
        double hBarP;
        if (c1p * c2p == 0.0) {
            hBarP = h1p + h2p;
        } else if (Math.abs(h1p - h2p) <= 180.0) {
            hBarP = (h1p + h2p) / 2.0;
        } else if (h1p + h2p < 360.0) {
            hBarP = (h1p + h2p + 360.0) / 2.0;
        } else {
            hBarP = (h1p + h2p - 360.0) / 2.0;
        }

        double t = 1.0 - 0.17 * Math.cos(Math.toRadians(hBarP - 30.0))
                + 0.24 * Math.cos(Math.toRadians(2.0 * hBarP))
                + 0.32 * Math.cos(Math.toRadians(3.0 * hBarP + 6.0))
                - 0.20 * Math.cos(Math.toRadians(4.0 * hBarP - 63.0));
        double dTheta = 30.0 * Math.exp(-Math.pow((hBarP - 275.0) / 25.0, 2));
        double cBarP7 = Math.pow(cBarP, 7);
        double rc = 2.0 * Math.sqrt(cBarP7 / (cBarP7 + Math.pow(25.0, 7)));
        double l50 = (lBarP - 50.0) * (lBarP - 50.0);
        double sl = 1.0 + 0.015 * l50 / Math.sqrt(20.0 + l50);
        double sc = 1.0 + 0.045 * cBarP;
        double sh = 1.0 + 0.015 * cBarP * t;
        double rt = -Math.sin(Math.toRadians(2.0 * dTheta)) * rc;

        double dl = dLp / sl;
        double dc = dCp / sc;
        double dh = dHp / sh;
        return Math.sqrt(dl * dl + dc * dc + dh * dh + rt * dc * dh);
    }

    /**
     * Lab measured under the key's white to Lab under the app's reference conditions (D65):
     * Lab to XYZ, Bradford adaptation to D65, XYZ to Lab. A D65 key returns the same values.
     */
    public static double[] convert(double[] lab, ColorCodecKeys from) {
        if (from.isD65()) {
            return new double[]{lab[0], lab[1], lab[2]};
        }
        double[] xyz = adapt(labToXyz(lab, from), from.white(), ColorCodecKeys.REFERENCE_WHITE.white());
        return xyzToLab(xyz, ColorCodecKeys.REFERENCE_WHITE.white());
    }

    // XYZ relative to the key's white to companded sRGB, each channel clamped to 0-1
    private static double[] xyzToSrgb(double[] xyz, ColorCodecKeys reference) {
        double[] d65 = reference.isD65() ? xyz : adapt(xyz, reference.white(), ColorCodecKeys.REFERENCE_WHITE.white());
        double[] linear = multiply(XYZ_TO_SRGB, d65);
        double[] out = new double[3];
        for (int k = 0; k < 3; k++) {
            double v = Math.min(1.0, Math.max(0.0, linear[k]));
            out[k] = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1.0 / 2.4) - 0.055;
        }
        return out;
    }

    // XYZ to CIE L*a*b* against the given white
    private static double[] xyzToLab(double[] xyz, double[] white) {
        double fx = labF(xyz[0] / white[0]);
        double fy = labF(xyz[1] / white[1]);
        double fz = labF(xyz[2] / white[2]);
        return new double[]{116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz)};
    }

    private static double labF(double t) {
        return t > EPSILON ? Math.cbrt(t) : (KAPPA * t + 16.0) / 116.0;
    }

    // Hue angle in degrees 0-360; 0 for a neutral colour
    private static double hueDegrees(double a, double b) {
        if (a == 0.0 && b == 0.0) {
            return 0.0;
        }
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0.0 ? h + 360.0 : h;
    }

    // Bradford chromatic adaptation of XYZ from one white to another
    private static double[] adapt(double[] xyz, double[] fromWhite, double[] toWhite) {
        double[] src = multiply(BRADFORD, fromWhite);
        double[] dst = multiply(BRADFORD, toWhite);
        double[] cone = multiply(BRADFORD, xyz);
        for (int k = 0; k < 3; k++) {
            cone[k] *= dst[k] / src[k];
        }
        return multiply(BRADFORD_INV, cone);
    }

    private static double[] multiply(double[][] m, double[] v) {
        return new double[]{
                m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }

    // Inverse of a 3x3 matrix by cofactors
    private static double[][] invert(double[][] m) {
        double c00 = m[1][1] * m[2][2] - m[1][2] * m[2][1];
        double c01 = m[1][2] * m[2][0] - m[1][0] * m[2][2];
        double c02 = m[1][0] * m[2][1] - m[1][1] * m[2][0];
        double det = m[0][0] * c00 + m[0][1] * c01 + m[0][2] * c02;
        return new double[][]{
                {c00 / det, (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / det, (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det},
                {c01 / det, (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / det, (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / det},
                {c02 / det, (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / det, (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / det}};
    }
}
