/*
 * Shows one list row per brand name, drawing the brand's logo when a drawable named after the
 * brand exists and the plain name otherwise. getView inflates a row only when the list offers no
 * recycled row. It keeps the looked-up child views in a holder stored as the row's tag, so later
 * binds of that row reuse them.
 */
package com.dalsatra.duluxcanada.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsatra.duluxcanada.R;

import java.util.List;

public class BrandListAdapter extends ArrayAdapter<String> {

    private Context context;

    public BrandListAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.context = context;
    }

    /**
     * Caches the label and logo views of one inflated row so a recycled row skips findViewById.
     */
    private class BrandCellHolder {
        TextView label;
        ImageView logoView;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        BrandCellHolder brandCellHolder;
        View currentCell = cellView;

        if(cellView == null) {
            brandCellHolder = new BrandCellHolder();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentCell  = inflater.inflate(R.layout.paint_brand_cell, null);
            brandCellHolder.label = currentCell.findViewById(R.id.brand_label);
            brandCellHolder.logoView = currentCell.findViewById(R.id.brand_logo);
            currentCell.setTag(brandCellHolder);
        } else {
            brandCellHolder = (BrandCellHolder)cellView.getTag();
        }

        String brand = getItem(position);
        // A null item returns the row without binding it.
        if (brand == null)
            return currentCell;

        brandCellHolder.label.setText(brand);
        // Derives the drawable name by lowercasing and dropping whitespace, hyphens and
        // apostrophes; for example "My Brand-X's" becomes "mybrandxs".
        String assetName = brand.toLowerCase().replaceAll("\\s+","").replaceAll("-","").replaceAll("'","");
        int resID = context.getResources().getIdentifier(assetName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name. Both branches set both
        // visibilities because a recycled row may carry the other state; INVISIBLE keeps the
        // hidden view's space in the layout.
        if (resID != 0) {
            brandCellHolder.logoView.setImageDrawable(ContextCompat.getDrawable(context, resID));
            brandCellHolder.logoView.setVisibility(View.VISIBLE);
            brandCellHolder.label.setVisibility(View.INVISIBLE);
        } else {
            brandCellHolder.logoView.setVisibility(View.INVISIBLE);
            brandCellHolder.label.setVisibility(View.VISIBLE);
        }

        return currentCell;
    }
}
