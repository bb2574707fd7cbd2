/*
 * Lets the user pick a charging-current option and sends the chosen list position to a device over
 * a TCP link as command 01, then acts on the device's reply. The options offered depend on a power
 * rating saved in shared preferences under "potencia", and onResume restores the last position
 * saved under "opcioncarga". ConnectTask creates mTcpClient on a background thread and forwards
 * each received message to onProgressUpdate on the UI thread. A reply with status "001" opens
 * cargadortable. Any pause stops the client and finishes the activity, so each visit uses its own
 * connection.
 */
package com.peltero.samuelig23.swginverter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;

public class ampcargadorActivity extends Activity {
    private Spinner spinner1, spinner2;
    private Button btnSubmit;
    /**
     * Null until ConnectTask's background work creates it; onResume and the click handler both
     * test it.
     */
    TcpClient mTcpClient;
    View progressOverlay;
    Timer timer;
    CountDownTimer timeout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ampcargador);
        progressOverlay = findViewById(R.id.progress_overlay);
        setTitle("Amp. Cargador");
        addItemsOnSpinner2();
        addListenerOnSpinnerItemSelection();
        addListenerOnButton();
    }
    /**
     * Restores the saved spinner position (0 when none is saved) and starts a connection only if
     * this instance has no client yet, so a resume never opens a second link.
     */
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("myprefs", MODE_PRIVATE);
        int opcion = prefs.getInt("opcioncarga", 0);
        spinner2.setSelection(opcion);
        if (mTcpClient == null)
            new ConnectTask().execute("");
    }
    public void onPause() {
        super.onPause();
        // Stops the client and ends the screen; coming back builds a fresh one, which connects.
        if (mTcpClient != null)
        {
            mTcpClient.stopClient();
        }
        finish();
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Builds the six options for the power rating stored as a string under "potencia", defaulting
     * to "10". The string must parse as an integer, or Integer.parseInt throws
     * NumberFormatException and onCreate fails. Ratings 10, 11, 15 and 16 share one set of labels,
     * 25, 36 and 40 share another, 60 and 85 a third, and 120 has its own. Any other value matches
     * no case and leaves the list empty.
     */
    public void addItemsOnSpinner2() {
        SharedPreferences prefs = getSharedPreferences("myprefs", MODE_PRIVATE);
        String potencia = prefs.getString("potencia", "10");
        int int_potencia = Integer.parseInt(potencia);

        spinner2 = findViewById(R.id.spinner2);
        List<String> list = new ArrayList<String>();
        // Only the labels differ between ratings. Every list has six entries and the button sends
        // only the position, so position 2 sends "#:01:002:~" whether it reads "15 Amps" at rating
        // 10 or "40 Amps" at rating 120.
        switch (int_potencia) {
            case 10:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    7 Amps");
                list.add("Opcion 3:    15 Amps");
                list.add("Opcion 4:    18 Amps");
                list.add("Opcion 5:    24 Amps");
                list.add("Opcion 6:    28 Amps");
            break;
            case 11:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    7 Amps");
                list.add("Opcion 3:    15 Amps");
                list.add("Opcion 4:    18 Amps");
                list.add("Opcion 5:    24 Amps");
                list.add("Opcion 6:    28 Amps");
                break;
            case 15:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    7 Amps");
                list.add("Opcion 3:    15 Amps");
                list.add("Opcion 4:    18 Amps");
                list.add("Opcion 5:    24 Amps");
                list.add("Opcion 6:    28 Amps");
                break;
            case 16:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    7 Amps");
                list.add("Opcion 3:    15 Amps");
                list.add("Opcion 4:    18 Amps");
                list.add("Opcion 5:    24 Amps");
                list.add("Opcion 6:    28 Amps");
                break;
            case 25:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    10 Amps");
                list.add("Opcion 3:    15 Amps");
                list.add("Opcion 4:    25 Amps");
                list.add("Opcion 5:    35 Amps");
                list.add("Opcion 6:    45 Amps");
                break;
            case 36:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    10 Amps");
                list.add("Opcion 3:    15 Amps");
                list.add("Opcion 4:    25 Amps");
                list.add("Opcion 5:    35 Amps");
                list.add("Opcion 6:    45 Amps");
                break;
            case 40:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    10 Amps");
                list.add("Opcion 3:    15 Amps");
                list.add("Opcion 4:    25 Amps");
                list.add("Opcion 5:    35 Amps");
                list.add("Opcion 6:    45 Amps");
                break;
            case 60:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    10 Amps");
                list.add("Opcion 3:    20 Amps");
                list.add("Opcion 4:    30 Amps");
                list.add("Opcion 5:    40 Amps");
                list.add("Opcion 6:    50 Amps");
                break;
            case 85:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    10 Amps");
                list.add("Opcion 3:    20 Amps");
                list.add("Opcion 4:    30 Amps");
                list.add("Opcion 5:    40 Amps");
                list.add("Opcion 6:    50 Amps");
                break;
            case 120:
                list.add("Opcion 1:    OFF");
                list.add("Opcion 2:    20 Amps");
                list.add("Opcion 3:    40 Amps");
                list.add("Opcion 4:    60 Amps");
                list.add("Opcion 5:    80 Amps");
                list.add("Opcion 6:    100 Amps");
                break;

        }



        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(dataAdapter);
    }
    public void addListenerOnSpinnerItemSelection() {
        spinner2.setOnItemSelectedListener(new CustomOnItemSelectedListener());
    }
    /**
     * The switch below has one case for each of the six entries per list. An added seventh entry
     * could be selected but would send nothing.
     */
    public void addListenerOnButton() {
        spinner2 = findViewById(R.id.spinner2);
        btnSubmit = findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Position N is sent as command 01 with N padded to three digits, e.g. position 3
                // sends "#:01:003:~". With an empty list the spinner reports no selection (-1),
                // which matches no case, so nothing is sent; nor is anything before the link exists.
                if (mTcpClient == null) return;
                switch(spinner2.getSelectedItemPosition()) {
                    case 0:
                        mTcpClient.sendMessage("#:01:000:~");
                        break;
                    case 1:
                        mTcpClient.sendMessage("#:01:001:~");
                        break;
                    case 2:
                        mTcpClient.sendMessage("#:01:002:~");
                        break;
                    case 3:
                        mTcpClient.sendMessage("#:01:003:~");
                        break;
                    case 4:
                        mTcpClient.sendMessage("#:01:004:~");
                        break;
                    case 5:
                        mTcpClient.sendMessage("#:01:005:~");
                        break;
                }
            }
        });
    }
    public class ConnectTask extends AsyncTask<String, String, TcpClient> {

        @Override
        protected TcpClient doInBackground(String... message) {
            mTcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                @Override//here the messageReceived method is implemented
                public void messageReceived(String message) {
                    publishProgress(message);
                }
            });
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d("test", "response " + values[0]);

            // Splits the reply on ':' and acts only on exactly four fields, whose third is the
            // status. For "#:01:001:~" the fields are "#", "01", "001", "~", so the status is
            // "001". For "#:01:003:~" the status is "003", which shows the out-of-range toast.
            // Replies with any other field count are only logged. StringTokenizer skips empty
            // fields, so "#::001:~" counts as three fields and is ignored.
            StringTokenizer tokens = new StringTokenizer(values[0], ":");
            int count = tokens.countTokens();
            if(count < 9) {
                if(count == 4) {
                    tokens.nextToken();
                    tokens.nextToken();
                    String code = tokens.nextToken();
                    tokens.nextToken();
                    // Starting cargadortable pauses this activity, and onPause then stops the
                    // client and finishes it.
                    if(code.equals("001")) {
                        Toast.makeText(getApplicationContext(), "Data Ok", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ampcargadorActivity.this, cargadortable.class);
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

}
