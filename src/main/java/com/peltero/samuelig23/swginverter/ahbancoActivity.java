/*
 * Lets the user pick a battery capacity from a fixed list and sends the chosen list position to a
 * device over a TCP link as command 09, then acts on the device's reply. onResume restores the
 * saved position and starts ConnectTask once. ConnectTask creates mTcpClient in the background and
 * hands each received message to onProgressUpdate on the UI thread. A button tap shows the
 * progress overlay, and any reply hides it. A reply with status "001" opens cargadortable, and
 * leaving the screen stops the client and finishes the activity.
 */
package com.peltero.samuelig23.swginverter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ahbancoActivity extends Activity {
    private Spinner spinner1, spinner2;
    private Button btnSubmit;
    /**
     * Null until ConnectTask's background work creates it; onResume and the click handler both
     * test it.
     */
    TcpClient mTcpClient;
    View progressOverlay;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ahbanco);
        setTitle("Amp. Cargador");
        addItemsOnSpinner2();
        addListenerOnSpinnerItemSelection();
        addListenerOnButton();
        progressOverlay = findViewById(R.id.progress_overlay);

    }
    /**
     * Restores the spinner to the position saved under "opcionah" (0 when none is saved), and
     * starts a connection only if this instance has no client yet, so a resume does not open a
     * second link.
     */
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("myprefs", MODE_PRIVATE);
        int opcion = prefs.getInt("opcionah", 0);
        spinner2.setSelection(opcion);
        if (mTcpClient == null)
            new ConnectTask().execute("");
    }
    /**
     * Every pause stops the client and finishes the activity, so this screen never stays in the
     * background; returning opens a new instance whose client is null.
     */
    public void onPause() {
        super.onPause();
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
     * The button sends positions in this list, not the Ah labels, so entry order defines the
     * device code: "350 Ah" is position 4 and sends "#:09:004:~". Adding, removing or reordering
     * entries needs the same change in the click handler's switch, which covers positions 0 to 12.
     */
    public void addItemsOnSpinner2() {
        spinner2 = findViewById(R.id.spinner2);
        List<String> list = new ArrayList<String>();
        list.add("0 Ah");
        list.add("210 Ah");
        list.add("225 Ah");
        list.add("232 Ah");
        list.add("350 Ah");
        list.add("420 Ah");
        list.add("450 Ah");
        list.add("464 Ah");
        list.add("700 Ah");
        list.add("630 Ah");
        list.add("675 Ah");
        list.add("696 Ah");
        list.add("1050 Ah");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(dataAdapter);
    }
    public void addListenerOnSpinnerItemSelection() {
        spinner2.setOnItemSelectedListener(new CustomOnItemSelectedListener());
    }
    public void addListenerOnButton() {
        spinner2 = findViewById(R.id.spinner2);
        btnSubmit = findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap before the link exists sends nothing and shows no overlay.
                if (mTcpClient == null) return;
                // Stays visible until onProgressUpdate receives some reply.
                progressOverlay.setVisibility(View.VISIBLE);
                switch(spinner2.getSelectedItemPosition()) {
                    case 0:
                        mTcpClient.sendMessage("#:09:000:~");
                        break;
                    case 1:
                        mTcpClient.sendMessage("#:09:001:~");
                        break;
                    case 2:
                        mTcpClient.sendMessage("#:09:002:~");
                        break;
                    case 3:
                        mTcpClient.sendMessage("#:09:003:~");
                        break;
                    case 4:
                        mTcpClient.sendMessage("#:09:004:~");
                        break;
                    case 5:
                        mTcpClient.sendMessage("#:09:005:~");
                        break;
                    case 6:
                        mTcpClient.sendMessage("#:09:006:~");
                        break;
                    case 7:
                        mTcpClient.sendMessage("#:09:007:~");
                        break;
                    case 8:
                        mTcpClient.sendMessage("#:09:008:~");
                        break;
                    case 9:
                        mTcpClient.sendMessage("#:09:009:~");
                        break;
                    case 10:
                        mTcpClient.sendMessage("#:09:010:~");
                        break;
                    case 11:
                        mTcpClient.sendMessage("#:09:011:~");
                        break;
                    case 12:
                        mTcpClient.sendMessage("#:09:012:~");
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
            // status. For "#:09:001:~" the fields are "#", "09", "001", "~", so the status is
            // "001". Any other four-field status shows the out-of-range toast, and replies of
            // other lengths are only logged.
            StringTokenizer tokens = new StringTokenizer(values[0], ":");
            int count = tokens.countTokens();
            if(count < 9) {
                if(count == 4) {
                    tokens.nextToken();
                    tokens.nextToken();
                    String code = tokens.nextToken();
                    tokens.nextToken();
                    if(code.equals("001")) {
                        Toast.makeText(getApplicationContext(), "Data Ok", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ahbancoActivity.this, cargadortable.class);
                        // Starting cargadortable pauses this activity, and onPause then stops the
                        // client and finishes it.
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();
                }
            }
            // Hidden after every reply, whatever its length or status.
            progressOverlay.setVisibility(View.INVISIBLE);
        }
    }
}
