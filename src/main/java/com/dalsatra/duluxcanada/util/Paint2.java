/*
 * Models one paint color with its brand, French and English names, L*a*b* values, display RGB and
 * saved-color details. The name and collection getters return the French text when the default
 * locale's language is French. Equality and hashing use the brand and the English name, ignoring
 * case. A scanned L*a*b* sets deltaE, which sets the natural sort order, while a nested comparator
 * sorts by the order field instead.
 */
package com.dalsatra.duluxcanada.util;

import android.graphics.Color;

import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class Paint2 implements Comparable<Paint2>{

    public double[] labValues = new double[3];
    public double[] scanLabValues = new double[3];
    public int order = -1;
    public int duplicateId = -1;
    public double deltaE = 0.0;
    /**
     * Sentinel -200.0 means not yet computed; getLuminance fills it once and keeps it, so later
     * labValues changes are not reflected.
     */
    private double luminance = -200.0;
    public int rgbColor = 0;

    public String country = "";
    public String province = "";
    public String brand = "";
    public String collection = "";
    public String collectionFr = "";
    public String name = "";
    public String nameFr = "";
    public String number = "";
    public String colorFamily = "";
    public String colorFamilyFr = "";
    public String stripeChip;
    public String architectChipWhites;
    public String architectChip;
    public String perfectPaletteChipAdstock;
    public String customerName = "";
    public String perfectPaletteChip;
    public String stripeChipAdstock;
    public String roomName = "";  // for saved color
    public String note = "";  // for saved color
    public String colorSource = ""; // color source, e.g. "scan_match"

    public Paint2() {
        Arrays.fill(labValues, 0);
        Arrays.fill(scanLabValues, 0);
    }

    /**
     * Keeps the given array itself and computes deltaE against the current labValues, so set
     * labValues before calling this.
     */
    public void setScanLab(double[] lab) {
        this.scanLabValues = lab;
        this.deltaE = ColorCodec.deltaE(this.labValues, lab);
    }

    public String getName() {
        Locale locale = Locale.getDefault();
        String language = new Locale("fr").getLanguage();
        if (locale.getLanguage().equals(language)) {
            return this.nameFr;
        } else {
            return this.name;
        }
    }

    public double getLuminance() {
        if (this.luminance == -200.0) {
            double xyz[] = ColorCodec.labToXyz(this.labValues, ColorCodecKeys.REFERENCE_WHITE);
            this.luminance = xyz[1] * 100.0;
        }
        return this.luminance;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Paint2)) return false;
        Paint2 otherPaint = (Paint2) other;
        // Compares brand exactly but the English name case-insensitively, so differing French
        // names or numbers don't affect equality.
        return this.brand.equals(otherPaint.brand) && this.name.toLowerCase(Locale.CANADA).equals(otherPaint.name.toLowerCase(Locale.CANADA));
    }

    @Override
    public int hashCode() {
        // Built from the same brand and lower-cased name as equals, so equal paints always hash
        // alike.
        return (brand + name.toLowerCase(Locale.CANADA)).hashCode();
    }

    public String getHexColor() {
        int r = Color.red(this.rgbColor);
        int g = Color.green(this.rgbColor);
        int b = Color.blue(this.rgbColor);
        // Two upper-case hex digits per channel, e.g. rgb(0, 255, 0) gives "00FF00", the form
        // setHexColor accepts.
        return String.format(Locale.CANADA, "%02X%02X%02X", r, g, b);
    }

    /** Get formatted array list of notes
     * @param restrictedSystem not applied; must not be null
     * @return ArrayList of strings containing the swatch's notes
     */
    public ArrayList<String> getNoteList(Boolean restrictedSystem) {
        ArrayList<String> notes = new ArrayList<>();
        if (!this.note.isEmpty()) notes.add(this.note);
        if (restrictedSystem) {
            // no restriction is applied
        }
        return notes;
    }

    public String getCollection() {
        Locale locale = Locale.getDefault();
        String language = new Locale("fr").getLanguage();
        if (locale.getLanguage().equals(language)) {
            return this.collectionFr;
        } else {
            return this.collection;
        }
    }

    // require a full 6 digit hex code
    // "00ff00" not "0f0"
    // no "#" character
    public void setHexColor(String hexColor) {
        // Example: "00ff00" parses to 0x00FF00, giving red 0, green 255, blue 0; a "#" or other
        // non-hex character makes parseInt throw NumberFormatException.
        int rgb = Integer.parseInt(hexColor, 16);
        rgb = rgb & 0x00FFFFFF;
        int blue = rgb & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int red = (rgb >> 16) & 0xFF;
        this.rgbColor = Color.rgb(red, green, blue);
    }

    @Override
    public int compareTo(Paint2 other) {
        // Ascending deltaE, so sorting puts the closest scan match first.
        return Double.compare(this.deltaE, other.deltaE);
    }
    public static class OrderComparator implements Comparator<Paint2> {
        @Override
        public int compare(Paint2 paint, Paint2 other) {
            // Unset order is -1, so such paints sort before any with order 0 or more.
            return Double.compare(paint.order, other.order);
        }
    }
}
