/*
 * List screen that shows the five SETTINGS labels through MobileArrayAdapter. Clicking an entry
 * toasts its label and opens the matching table activity. Back opens loginActivity instead of
 * leaving.
 */
package com.peltero.samuelig23.swginverter;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

public class settingslistActivity extends ListActivity {

    /**
     * The order matters: each label's index is the position that onListItemClick switches on.
     */
    static final String[] SETTINGS = new String[] { "Inversor", "Cargador", "Linea",
            "LBX", "Info"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new MobileArrayAdapter(this, SETTINGS));

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

    }


    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this screen; it starts loginActivity
        // instead.
        startActivity(new Intent(this,loginActivity.class));

    }

    protected void onListItemClick(ListView l, View v, int position, long id){


        // Positions follow SETTINGS. A new entry needs a matching case here, otherwise clicking it
        // does nothing.
        switch (position) {
            // Position 0 is "Inversor"; clicking it shows that label as a toast and then opens
            // invertertable.
            case 0:
                Toast.makeText(settingslistActivity.this, "Inversor", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this,invertertable.class));
                break;
            case 1:
                Toast.makeText(settingslistActivity.this, "Cargador", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this,cargadortable.class));
                break;
            case 2:
                Toast.makeText(settingslistActivity.this, "linea", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this,lineatable.class));
                break;
            case 3:
                Toast.makeText(settingslistActivity.this, "LBX", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this,lbxtable.class));
                break;
            case 4:
                Toast.makeText(settingslistActivity.this, "Info", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this,infotable.class));
                break;
        }
    }

}
