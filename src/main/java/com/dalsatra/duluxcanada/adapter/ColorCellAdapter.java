/*
 * Renders paint colors as swatch rows. Each row's background is the paint's Lab color converted to
 * RGB, and its text and logo are tinted with one contrast color picked for that background. When
 * dividers are on, a row gets a title whenever its delta E band differs from the next row's, so
 * rows of one band only sit together under a title when the list is sorted by delta E. Rows are
 * recycled through a holder kept in each view's tag, and the divider title's visibility is set on
 * every path that binds an item.
 */
package com.dalsatra.duluxcanada.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.List;

public class ColorCellAdapter extends ArrayAdapter<Paint2> {

    private Context context;
    /**
     * The list size taken in the constructor; getView compares positions against it to find the
     * last row.
     */
    private int count;
    /**
     * When false, no row shows a divider title.
     */
    private Boolean showDividers;

    public ColorCellAdapter(Context context, int resource, List<Paint2> paletteList, boolean showDividers) {
        super(context, resource, paletteList);
        this.context = context;
        this.count = paletteList.size();
        this.showDividers = showDividers;
    }

    private class ColorCellHolder {
        TextView nameLabel;
        TextView idLabel;
        TextView brandLabel;
        TextView collectionLabel;
        ImageView logoView;
        View swatch;
        TextView dividerTitle;
    }

    // compares which band the delta e of two paint colors fall into
    // returns true if bands are different
    private boolean isDifferentBand(double deltaE1, double deltaE2) {
        double[] deltas = {deltaE1, deltaE2};
        int[] bands = new int[2];
        for (int i = 0; i < 2; i++) {
            if (deltas[i] < 2.0) {
                // band 1: good match
                bands[i] = 0;
            } else if (deltas [i] < 5.0) {
                // band 2: poor match
                bands[i] = 1;
            } else {
                // A delta E of 5.0 or more falls in the third band.
                bands[i] = 2;
            }
        }

        // For example deltas 1.5 and 3.0 give bands 0 and 1 and return true, while 6.0 and 9.0
        // both land in band 2 and return false; a value of exactly 2.0 already counts as band 1.
        return bands[0] == bands[1] ? false : true;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        ColorCellHolder colorCellHolder;
        View currentCell = cellView;
        if(cellView == null) {
            colorCellHolder = new ColorCellHolder();
            LayoutInflater colorCellInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentCell  = colorCellInflater.inflate(R.layout.library_browser_cell, null);
            colorCellHolder.nameLabel = currentCell.findViewById(R.id.color_name_label);
            colorCellHolder.idLabel = currentCell.findViewById(R.id.color_id_label);
            colorCellHolder.brandLabel = currentCell.findViewById(R.id.color_brand_label);
            colorCellHolder.collectionLabel = currentCell.findViewById(R.id.color_collection_label);
            colorCellHolder.logoView = currentCell.findViewById(R.id.nix_logo_view);
            colorCellHolder.swatch = currentCell.findViewById(R.id.swatch);
            colorCellHolder.dividerTitle = currentCell.findViewById(R.id.divider_title);
            currentCell.setTag(colorCellHolder);
        } else {
            colorCellHolder = (ColorCellHolder)cellView.getTag();
        }

        Paint2 color = getItem(position);
        if (color == null) {
            return currentCell;
        }

        double[] lab = color.labValues;
        // Converts the stored Lab values to XYZ and then to RGB against the same reference white;
        // the short components widen to int for Color.rgb.
        short[] rgb = ColorCodec.xyzToRgb(ColorCodec.labToXyz(lab, ColorCodecKeys.REFERENCE_WHITE), ColorCodecKeys.REFERENCE_WHITE);
        int androidRGB = Color.rgb(rgb[0], rgb[1], rgb[2]);

        // One contrast color, chosen from the swatch color, is applied to all four labels and the
        // logo tint.
        int contrastColor = SwatchShare.pickContrastColor(androidRGB);

        // A new GradientDrawable on every bind replaces whatever background a recycled row
        // carried.
        GradientDrawable swatchColor = new GradientDrawable();
        swatchColor.setColor(androidRGB);
        colorCellHolder.swatch.setBackground(swatchColor);

        colorCellHolder.nameLabel.setText(color.getName());
        colorCellHolder.idLabel.setText(color.number);
        colorCellHolder.brandLabel.setText(color.brand);
        colorCellHolder.collectionLabel.setText(color.getCollection());

        colorCellHolder.nameLabel.setTextColor(contrastColor);
        colorCellHolder.idLabel.setTextColor(contrastColor);
        colorCellHolder.brandLabel.setTextColor(contrastColor);
        colorCellHolder.collectionLabel.setTextColor(contrastColor);
        colorCellHolder.logoView.setColorFilter(contrastColor);

        colorCellHolder.nameLabel.setVisibility(View.VISIBLE);
        colorCellHolder.idLabel.setVisibility(View.VISIBLE);
        colorCellHolder.logoView.setVisibility(View.VISIBLE);

        // display title if this color's delta e band differs from the next color's
        if (showDividers && position < count - 1 ) {
            // The next row's delta E decides whether this row ends a band.
            Paint2 nextColor = getItem(position + 1);
            if (nextColor == null) {
                colorCellHolder.dividerTitle.setVisibility(View.GONE);
            } else {
                if(isDifferentBand(color.deltaE, nextColor.deltaE)) {
                    colorCellHolder.dividerTitle.setVisibility(View.VISIBLE);
                    // The title names the band of this row, not the next one: only a delta E below
                    // 2.0 gives the good-matches title, so a change from band 1 to band 2 (say 3.0
                    // then 7.0) still shows the poor-matches title.
                    if (color.deltaE < 2.0) {
                        colorCellHolder.dividerTitle.setText(context.getString(R.string.title_good_matches));
                    } else {
                        colorCellHolder.dividerTitle.setText(context.getString(R.string.title_poor_matches));
                    }
                } else {
                    colorCellHolder.dividerTitle.setVisibility(View.GONE);
                }
            }
        } else {
            // The last row, and every row without dividers, has no title; a recycled cell may
            // still show one.
            colorCellHolder.dividerTitle.setVisibility(View.GONE);
        }

        return currentCell;
    }
}
