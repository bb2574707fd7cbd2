/*
 * Shows and edits a charger's settings over a TCP link to the device, using text frames of the
 * form "#:NN:VVV:~". On resume, ConnectTask builds the TcpClient in the background, and a Timer
 * keeps asking for the full status (code 35) until one arrives. Each reply reaches
 * onProgressUpdate on the UI thread. A status reply fills the fields, spinner, switch and
 * preferences. An acknowledgement shows its result and asks for the status again. Each control
 * that sends a command first shows the progress overlay and starts the 4-second timeout; whichever
 * comes first, a reply or the timeout, hides the overlay and enables the buttons again.
 */
package com.peltero.samuelig23.swginverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields are set in onCreate and shared by the listeners, the two timers and ConnectTask.
 * mTcpClient is written on the task's worker thread and read on the UI thread and the Timer
 * thread.
 */
public class cargadortable extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    TextView opcioncargText, vfloatText, vbulkText, tabsorbText, ahbancoText, modocargadorText, equalizacionText;
    Button ampcargButton, ahbancoButton, vfloatBtn, vbulkBtn, tabsorbBtn, tipoBateriaBtn;
    private Spinner mSpinner;
    View progressOverlay;
    Switch eqSwitch;
    /**
     * Null until ConnectTask has built the client, which is why most senders check it before
     * sending.
     */
    TcpClient mTcpClient;
    Button regionBtn;
    /**
     * Four-second watchdog for a pending request. Each sender starts it and every reply handled in
     * onProgressUpdate cancels it. If it runs out, onFinish gives the screen back with a
     * connection warning. onTick fires every 200 ms but does nothing.
     */
    CountDownTimer timeout;
    /**
     * Status poller, created anew in every onResume and cancelled in onPause or by the first full
     * status reply.
     */
    Timer timer;
    // True while onProgressUpdate sets the switch from a reply, so its listener sends nothing.
    boolean fromReply;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views and wires the listeners and the watchdog. Connecting and polling are
        // left to onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cargador);

        this.setTitle("Cargador");

        opcioncargText = findViewById(R.id.ampcargtextView);
        vfloatText = findViewById(R.id.vfloateditText);
        vbulkText = findViewById(R.id.vBulkeditText);
        tabsorbText = findViewById(R.id.tabsorbeditText);
        ahbancoText = findViewById(R.id.ahbancotextView);
        progressOverlay = findViewById(R.id.progress_overlay);
        // The overlay stays up from creation until the first reply arrives or the first run of the
        // timeout hides it.
        progressOverlay.setVisibility(View.VISIBLE);
        modocargadorText = findViewById(R.id.modocargadortextView);

        // This must run before any String.format call so numbers use '.' as the decimal mark.
        // Float.parseFloat only accepts '.', so the text that onProgressUpdate writes can be read
        // back by the float and bulk buttons.
        Locale.setDefault(Locale.US);


        mSpinner = findViewById(R.id.spinner);
        mSpinner.setOnItemSelectedListener(this);
        // The spinner entries come from labels_array. Their positions are the battery-type codes
        // that the button below sends and that the status reply restores.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.labels_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);


        eqSwitch = findViewById(R.id.equalizacionswitch);
        eqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The timeout is assigned later in onCreate, but this listener only runs after
                // onCreate returns. A change that onProgressUpdate makes from a device reply sends
                // nothing back.
                if (fromReply) return;
                // Every user change starts the watchdog, so the overlay does not stay up forever
                // if the device never answers.
                timeout.start();
                if (eqSwitch.isChecked()) {
                    // "001" turns equalization on and "000" turns it off. Status replies use the
                    // same codes.
                    mTcpClient.sendMessage("#:15:001:" + "~");
                    progressOverlay.setVisibility(View.VISIBLE);
                } else {
                    mTcpClient.sendMessage("#:15:000:" + "~");
                    progressOverlay.setVisibility(View.VISIBLE);
                }
            }
        });

        tipoBateriaBtn = findViewById(R.id.ahbanBtn2);
        tipoBateriaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressOverlay.setVisibility(View.VISIBLE);
                timeout.start();
                // The keyboard is hidden so it does not cover the overlay or the toast that
                // follows.
                closeKeyboard();
                // The spinner position is sent as a three-digit code from 000 to 005. A position
                // above 5 sends nothing. The device reports the same index back in the status
                // reply, and onProgressUpdate restores it.
                int tipobateria = mSpinner.getSelectedItemPosition();
                switch (tipobateria) {

                    case 0:
                        mTcpClient.sendMessage("#:18:000:" + "~");
                        break;
                    case 1:
                        mTcpClient.sendMessage("#:18:001:" + "~");
                        break;
                    case 2:
                        mTcpClient.sendMessage("#:18:002:" + "~");
                        break;
                    case 3:
                        mTcpClient.sendMessage("#:18:003:" + "~");
                        break;
                    case 4:
                        mTcpClient.sendMessage("#:18:004:" + "~");
                        break;
                    case 5:
                        mTcpClient.sendMessage("#:18:005:" + "~");
                        break;
                }

            }

        });

        // Starting ahbancoActivity pauses this activity, and onPause then finishes it. Coming back
        // therefore creates a new instance with a new connection and a fresh status request.
        ahbancoButton = findViewById(R.id.ahbanBtn);
        ahbancoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(cargadortable.this, ahbancoActivity.class);
                cargadortable.this.startActivity(intent);
            }
        });
        // Works like ahbancoButton but opens ampcargadorActivity; this screen is finished on the
        // way out as well.
        ampcargButton = findViewById(R.id.ampcargBtn);
        ampcargButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(cargadortable.this, ampcargadorActivity.class);
                cargadortable.this.startActivity(intent);
            }
        });

        vfloatBtn = findViewById(R.id.vfloatbutton);
        vfloatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressOverlay.setVisibility(View.VISIBLE);
                timeout.start();
                closeKeyboard();
                // With no client yet, nothing is sent and nothing is refused. The overlay then
                // stays until the 4 s timeout hides it and warns about the connection.
                if (mTcpClient != null) {
                    // A field that holds no number is refused and nothing is sent. The value is
                    // sent in tenths and rounded to a whole number, e.g. 13.5 becomes "135" and
                    // the frame is "#:02:135:~".
                    try {
                        float valor1 = 10 * Float.parseFloat(vfloatText.getText().toString());
                        // "%.0f" rounds half up. For example, 13.46 gives 134.6 after the
                        // multiplication and is sent as "135". The US locale set above keeps a
                        // comma out of the number.
                        String valorString = String.format("%.0f", valor1);
                        String vfloat = "#:02:" + (valorString) + ":~";
                        mTcpClient.sendMessage(vfloat);
                    } catch (NumberFormatException e) {
                        // Float.parseFloat throws NumberFormatException for an empty field as well
                        // as for text such as "abc", so both end here.
                        entryRefused();
                    }
                }

            }
        });

        // Same steps as the float button but with command 03. For example, 14.4 becomes 144 and
        // the frame is "#:03:144:~". This button is enabled only while the last status reported
        // three-stage mode.
        vbulkBtn = findViewById(R.id.vbulkbutton);
        vbulkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressOverlay.setVisibility(View.VISIBLE);
                timeout.start();
                closeKeyboard();
                if (mTcpClient != null) {
                    try {
                        float valor1 = 10 * Float.parseFloat(vbulkText.getText().toString());
                        String valorString = String.format("%.0f", valor1);
                        String vbulk = "#:03:" + (valorString) + ":~";
                        mTcpClient.sendMessage(vbulk);
                    } catch (NumberFormatException e) {
                        entryRefused();
                    }
                }
            }
        });
        tabsorbBtn = findViewById(R.id.tabsorbbutton);
        tabsorbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressOverlay.setVisibility(View.VISIBLE);
                timeout.start();
                closeKeyboard();

                if (mTcpClient != null) {
                    try {
                        // The absorption time is sent as a whole number padded to three digits.
                        // For example, 5 becomes "005" and the frame is "#:07:005:~". A value of
                        // 1000 or more is sent with all its digits. A decimal such as 2.5, or a
                        // number too large for an int, makes parseInt throw and is refused.
                        int valor2 = Integer.parseInt(tabsorbText.getText().toString());
                        String valorSabsorb = String.format("%03d", valor2);
                        String tabsorb = "#:07:" + (valorSabsorb) + ":~";
                        mTcpClient.sendMessage(tabsorb);
                    } catch (NumberFormatException e) {
                        entryRefused();
                    }
                }


            }
        });

        // The first start covers the initial status request. If nothing arrives within 4 s,
        // onFinish enables the buttons anyway, so the screen is never stuck disabled.
        timeout = new CountDownTimer(4000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // no answer from the device in time
                progressOverlay.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "Verifique conexion wifi",
                        Toast.LENGTH_SHORT).show();
                // onFinish enables all six buttons, vbulkBtn included, whatever the last status
                // said about the mode.
                ampcargButton.setEnabled(true);
                vfloatBtn.setEnabled(true);
                vbulkBtn.setEnabled(true);
                tabsorbBtn.setEnabled(true);
                ahbancoButton.setEnabled(true);
                tipoBateriaBtn.setEnabled(true);
            }
        }.start();
        // The buttons stay disabled until the first reply or the timeout, so no value is sent
        // before the first status has had a chance to fill the fields. The equalization switch and
        // the spinner are not disabled here.
        ampcargButton.setEnabled(false);
        vfloatBtn.setEnabled(false);
        vbulkBtn.setEnabled(false);
        tabsorbBtn.setEnabled(false);
        ahbancoButton.setEnabled(false);
        tipoBateriaBtn.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The connection is made in the background, and mTcpClient is only assigned there. On the
        // first resume it is usually still null, so the send below is skipped and the timer sends
        // the first request.
        if (mTcpClient == null) {
            // execute hands the work to doInBackground on the AsyncTask worker thread; the string
            // passed is not read there.
            new cargadortable.ConnectTask().execute("");
        }

        if (mTcpClient != null) {
            mTcpClient.sendMessage("#:35:000:" + "~");
        }

        // This asks for the status every 1000 ms, starting immediately. It stops once a
        // full status reply arrives. A cancelled Timer cannot be reused, so each resume creates a
        // new one.
        timer = new Timer();
        // The TimerTask runs on the Timer's own thread, not the UI thread, so it only sends the
        // request and leaves all views alone. Replies still come back through onProgressUpdate on
        // the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mTcpClient != null) {
                    String pedido = "#:35:000:~";
                    mTcpClient.sendMessage(pedido);
                }
            }
        }, 0, 1000);

    }

    @Override
    public void onPause() {
        // Polling, the timeout and the client are stopped and the screen is closed on every pause,
        // so returning to it always starts a new connection.
        super.onPause();
        // timer is always set here, because onResume creates it and runs before every onPause.
        // Cancelling a Timer that the status reply has already cancelled has no further effect.
        timer.cancel();
        // Cancelling the watchdog keeps onFinish from touching the views of a screen that is being
        // finished.
        timeout.cancel();
        if (mTcpClient != null) {
            // Stopping the client ends the connection that ConnectTask opened, so the finished
            // screen no longer receives replies.
            mTcpClient.stopClient();

        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishing here leads to onPause, which stops polling, the watchdog and the client, the
        // same cleanup as any other exit.
        finish();
    }

    /** A field that holds no number: nothing was sent, so the screen is given back at once. */
    private void entryRefused() {
        Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();
        progressOverlay.setVisibility(View.INVISIBLE);
        // Cancelling the watchdog keeps onFinish from later warning about the connection for a
        // request that was never sent. The buttons were not disabled by the sender, so nothing
        // else needs restoring.
        timeout.cancel();
    }

    private void closeKeyboard() {
        // Hides the soft keyboard of whichever view has focus; when no view has focus there is
        // nothing to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Left empty on purpose: the selection is only read when tipoBateriaBtn is pressed. Because of
     * that, setSelection in onProgressUpdate sends nothing to the device.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Required by OnItemSelectedListener; an empty selection needs no action, since the spinner is
     * only read on the button press.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Owns this screen's connection. doInBackground builds the client and runs it on the worker
     * thread. Every message the client reports goes through publishProgress to onProgressUpdate on
     * the UI thread, the only place where replies may change views.
     */
    public class ConnectTask extends AsyncTask<String, String, TcpClient> {

        @Override
        protected TcpClient doInBackground(String... message) {

            //we create a TCPClient object
            mTcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    //this method calls the onProgressUpdate
                    publishProgress(message);
                }
            });
            // run is called on the worker thread, and doInBackground returns only when run
            // returns.
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            String code;
            String opcioncarga, vfloat, vbulk, tabsorb, ah, eq, modo;

            Log.d("test", "response " + values[0]);

            // Replies are split on ':' and told apart by their token count alone. Eleven or more
            // tokens mean a full status and exactly four mean an acknowledgement. Any other count
            // changes no field but still reaches the shared cleanup at the end.
            StringTokenizer token = new StringTokenizer(values[0], ":");
            int numberoftokens = token.countTokens();
            if (numberoftokens >= 11) {
                // Polling stops at the first full status. After that, a new status is only
                // requested after an acknowledgement, below.
                timer.cancel();
                // The stored "potencia" value picks which amp table describes the charge option.
                // With nothing stored, the table for 10 is used.
                SharedPreferences prefs = getSharedPreferences("myprefs", MODE_PRIVATE);
                String capacidad = prefs.getString("potencia", "10");
                // The token order is "#", charge option, absorption time, Ah option, equalization,
                // mode, battery type, two fields that are skipped, float value and bulk value. Any
                // tokens after the eleventh are ignored.
                token.nextToken(); //#
                opcioncarga = token.nextToken();
                tabsorb = token.nextToken();
                ah = token.nextToken();
                eq = token.nextToken();
                modo = token.nextToken();
                String tipobateria = token.nextToken();
                token.nextToken();
                token.nextToken();
                vfloat = token.nextToken();
                vbulk = token.nextToken();

                // parseInt accepts leading zeros, so "003" selects spinner position 3. The empty
                // onItemSelected means this restore does not send anything.
                Integer tipobat = Integer.parseInt(tipobateria);
                mSpinner.setSelection(tipobat);

                Integer opcioncargterm = Integer.parseInt(opcioncarga);
                SharedPreferences.Editor editor = prefs.edit();
                // This is written together with "opcionah" by the single apply below.
                editor.putInt("opcioncarga", opcioncargterm);

                // The device values are parsed and rounded to one decimal. For example, "13.46" is
                // shown as "13.5" and "14" as "14.0", which parseFloat in the float and bulk
                // buttons reads back.
                String vfloat2 = String.format("%02.1f", (Float.parseFloat(vfloat)));
                String vbulk2 = String.format("%02.1f", (Float.parseFloat(vbulk)));
                vfloatText.setText(vfloat2);
                vbulkText.setText(vbulk2);
                // The absorption time is shown exactly as received, for example "005", which
                // parseInt in tabsorbBtn accepts when the value is sent again.
                tabsorbText.setText(tabsorb);
                // Chooses the label table by stored capacity. The tables are: 10, 11, 15 and 16
                // share one; 25, 36 and 40 share another; 60 and 85 share a third; and 120 has its
                // own. For example, capacity 60 with option 3 shows "30 Amps". A capacity or an
                // option not listed leaves the label as it was.
                switch (Integer.parseInt(capacidad)) {
                    case 10:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("7 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("15 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("18 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("24 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("28 Amps");
                                break;
                        }
                        break;
                    case 25:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("10 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("15 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("25 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("35 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("45 Amps");
                                break;
                        }

                        break;
                    case 36:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("10 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("15 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("25 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("35 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("45 Amps");
                                break;
                        }

                        break;
                    case 40:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("10 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("15 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("25 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("35 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("45 Amps");
                                break;
                        }
                        break;
                    case 60:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("10 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("20 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("30 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("40 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("50 Amps");
                                break;
                        }
                        break;
                    case 85:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("10 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("20 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("30 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("40 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("50 Amps");
                                break;
                        }
                        break;
                    case 120:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("20 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("40 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("60 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("80 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("100 Amps");
                                break;
                        }
                        break;
                    case 15:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("7 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("15 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("18 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("24 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("28 Amps");
                                break;
                        }
                        break;
                    case 16:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("7 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("15 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("18 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("24 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("28 Amps");
                                break;
                        }
                        break;
                    case 11:
                        switch (opcioncargterm) {
                            case 0:
                                opcioncargText.setText("OFF");
                                break;
                            case 1:
                                opcioncargText.setText("7 Amps");
                                break;
                            case 2:
                                opcioncargText.setText("15 Amps");
                                break;
                            case 3:
                                opcioncargText.setText("18 Amps");
                                break;
                            case 4:
                                opcioncargText.setText("24 Amps");
                                break;
                            case 5:
                                opcioncargText.setText("28 Amps");
                                break;
                        }
                        break;
                }
                // The Ah option is both stored for later reads and turned into a label below.
                Integer opcionAh = Integer.parseInt(ah);
                editor.putInt("opcionah", opcionAh);
                editor.apply();
                // Options 0 to 12 each have a fixed label; for example, option 4 shows "350 Ah".
                // Any other value leaves the text as it was.
                switch (opcionAh) {
                    case 0:
                        ahbancoText.setText("0 Ah");
                        break;
                    case 1:
                        ahbancoText.setText("210 Ah");
                        break;
                    case 2:
                        ahbancoText.setText("225 Ah");
                        break;
                    case 3:
                        ahbancoText.setText("232 Ah");
                        break;
                    case 4:
                        ahbancoText.setText("350 Ah");
                        break;
                    case 5:
                        ahbancoText.setText("420 Ah");
                        break;
                    case 6:
                        ahbancoText.setText("450 Ah");
                        break;
                    case 7:
                        ahbancoText.setText("464 Ah");
                        break;
                    case 8:
                        ahbancoText.setText("700 Ah");
                        break;
                    case 9:
                        ahbancoText.setText("630 Ah");
                        break;
                    case 10:
                        ahbancoText.setText("675 Ah");
                        break;
                    case 11:
                        ahbancoText.setText("696 Ah");
                        break;
                    case 12:
                        ahbancoText.setText("1050 Ah");
                        break;

                    default:
                        break;
                }
                fromReply = true;
                // Any code other than "001", including "000", turns the switch off.
                if (eq.equals("001")) {
                    eqSwitch.setChecked(true);
                } else {
                    eqSwitch.setChecked(false);
                }
                fromReply = false;
                // Mode "000" is shown as three stages and allows the bulk value and equalization
                // to be changed. Any other code is shown as two stages and locks both. The cleanup
                // at the end of this method leaves vbulkBtn alone, so this choice stands.
                if (modo.equals("000")) {
                    modocargadorText.setText("3 Etapas");
                    vbulkBtn.setEnabled(true);
                    eqSwitch.setEnabled(true);
                } else {
                    modocargadorText.setText("2 Etapas");
                    eqSwitch.setEnabled(false);
                    vbulkBtn.setEnabled(false);
                }


            } else if (numberoftokens == 4) {
                // The tokens are "#", the command, the result code and "~". For example,
                // "#:02:001:~" gives the code "001", which means accepted.
                token.nextToken();
                token.nextToken();
                code = token.nextToken();
                token.nextToken();
                if (code.equals("001")) {
                    Toast.makeText(getApplicationContext(), "Data Ok",
                            Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getApplicationContext(), "Data Fuera de Rango",
                            Toast.LENGTH_SHORT).show();
                }
                // A status is requested after every acknowledgement, accepted or not, so the
                // fields then show the values the device actually holds rather than what was
                // typed.
                if (mTcpClient != null) {
                    String pedido = "#:35:000:~";
                    mTcpClient.sendMessage(pedido);
                }

            }
            // Every reply, whatever its token count, ends the wait: the overlay goes, the watchdog
            // is cancelled and five buttons are enabled. vbulkBtn is left to the mode check above.
            progressOverlay.setVisibility(View.INVISIBLE);
            timeout.cancel();
            ampcargButton.setEnabled(true);
            vfloatBtn.setEnabled(true);
            tabsorbBtn.setEnabled(true);
            ahbancoButton.setEnabled(true);
            tipoBateriaBtn.setEnabled(true);

        }
    }

}
