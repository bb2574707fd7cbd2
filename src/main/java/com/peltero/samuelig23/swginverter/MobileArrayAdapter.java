/*
 * Fills a list of named entries. Each row inflates activity_settingslist, shows the entry's text
 * in its label and picks an icon for its logo view from the entry's exact name.
 */
package com.peltero.samuelig23.swginverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MobileArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public MobileArrayAdapter(Context context, String[] values) {
        super(context, R.layout.activity_settingslist, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so the icon set below
        // is the only one the row ever gets.
        View rowView = inflater.inflate(R.layout.activity_settingslist, parent, false);
        TextView textView = rowView.findViewById(R.id.label);
        ImageView imageView = rowView.findViewById(R.id.logo);
        textView.setText(values[position]);
        // Pick the icon by the entry's name
        String s = values[position];
        System.out.println(s);
        // Names are matched with equals, so case and spacing must be exact; e.g. "info" in lower
        // case gets the fallback lbxtab icon.
        if (s.equals("Inversor")) {
            imageView.setImageResource(R.drawable.invertertab);
        } else if (s.equals("Cargador")) {
            imageView.setImageResource(R.drawable.bateriatab);
        } else if (s.equals("Linea")) {
            imageView.setImageResource(R.drawable.redtab);
        }else if (s.equals("Info")){
            imageView.setImageResource(R.drawable.info);
        }else {
            imageView.setImageResource(R.drawable.lbxtab);
        }
        return rowView;
    }
}
