/*
 * Lists plain strings, one per row, binding each to the row's single title label. Rows are
 * inflated only when the list offers no recycled row, and the label is cached in a holder kept as
 * the row's tag.
 */
package com.dalsatra.duluxcanada.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalsatra.duluxcanada.R;

import java.util.List;

public class SwatchRowAdapter extends ArrayAdapter<String> {
    private Context context;

    public SwatchRowAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.context = context;
    }

    /**
     * Stored in the row tag so a recycled row reuses its label without another lookup.
     */
    private class SwatchRowHolder {
        TextView label;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        SwatchRowHolder savedEntryHolder;
        View currentEntry = cellView;

        if(cellView == null) {
            savedEntryHolder = new SwatchRowHolder();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentEntry  = inflater.inflate(R.layout.swatch_browser_row, null);
            savedEntryHolder.label = currentEntry.findViewById(R.id.saved_entry_title);
            currentEntry.setTag(savedEntryHolder);
        } else {
            savedEntryHolder = (SwatchRowHolder)cellView.getTag();
        }

        String itemName = getItem(position);

        // Every bind overwrites the text, so a recycled row does not keep the previous item's
        // title.
        savedEntryHolder.label.setText(itemName);

        return currentEntry;
    }
}
