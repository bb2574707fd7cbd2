/*
 * Draws each string of the given array as one list row by inflating activity_infolist and writing
 * the string into its label view.
 */
package com.peltero.samuelig23.swginverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class InfoViewAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    View progressOverlay;
    public InfoViewAdapter(Context context, String[] values) {
        super(context, R.layout.activity_infolist, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row and ignores convertView, so no earlier row's text carries
        // over; position indexes the array given to the constructor.
        View rowView = inflater.inflate(R.layout.activity_infolist, parent, false);
        TextView textView = rowView.findViewById(R.id.label);
        textView.setText(values[position]);

        return rowView;
    }
}
