package com.peltero.samuelig23.swginverter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for the LBX settings. Every request is a colon-separated frame "#:<code>:<value>:~". Code
 * 38 asks for the table, and codes 10 to 13 each write one setting.
 */
public class lbxtable extends AppCompatActivity {
    // TcpClient
    TcpClient mTcpClient;
    /**
     * Four-second watchdog restarted with each request. If neither a reply nor onPause cancels it,
     * onFinish re-enables the buttons and shows the wifi warning.
     */
    CountDownTimer timeout;

    /**
     * Repeats the table request every second until the first reply or onPause cancels it.
     */
    Timer timer;

    View progressOverlay;

    EditText LBCI;
    EditText LBCIHist;
    EditText LBXret;
    TextView LBCOtext;
    Switch LBXswitch;

    Button lbciBtn;
    Button lbcihistBtn;
    Button lbxRetBtn;

    /** True while onProgressUpdate sets the switch from a reply, so its listener sends nothing. */
    boolean fromReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lbx);

        progressOverlay = findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.VISIBLE);

        setTitle("LBX");

        // edit text
        LBCI = findViewById(R.id.lbcieditText);
        LBCIHist = findViewById(R.id.lbciheditText);
        LBXret = findViewById(R.id.lbxretrasoeditText);
        LBCOtext = findViewById(R.id.LBCOdelaytextView);

        // switch
        LBXswitch = findViewById(R.id.lbxswitch);
        // set listener
        LBXswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The buttons and timeout are assigned later in onCreate, so this listener must not
            // fire before onCreate has finished. A changed state that onProgressUpdate sets from
            // a reply sends no #:13 frame.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (fromReply) return;
                lbciBtn.setEnabled(false);
                lbcihistBtn.setEnabled(false);
                lbxRetBtn.setEnabled(false);
                timeout.start();
                if(LBXswitch.isChecked()){
                    if (mTcpClient != null) {
                        // 001 turns LBX on and 000 turns it off.
                        mTcpClient.sendMessage("#:13:001:~");
                        progressOverlay.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (mTcpClient != null) {
                        mTcpClient.sendMessage("#:13:000:~");
                        progressOverlay.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        lbciBtn = findViewById(R.id.lbcibutton);
        lbciBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                progressOverlay.setVisibility(View.VISIBLE);
                lbciBtn.setEnabled(false);
                lbcihistBtn.setEnabled(false);
                lbxRetBtn.setEnabled(false);
                timeout.start();
                closeKeyboard();
                if(mTcpClient != null) {
                    // Empty or non-numeric text is refused and nothing is sent. The value is sent
                    // in tenths, so 12.5 becomes "125" and the frame is "#:10:125:~".
                    try {
                        float float_LBCI =Float.parseFloat(LBCI.getText().toString());
                        String LBCI_uart = String.format("%.0f",float_LBCI*10);
                        mTcpClient.sendMessage("#:10:"+LBCI_uart+":~");
                    } catch (NumberFormatException e) {
                        entryRefused();
                    }

                }
            }
        }
        );
        lbcihistBtn = findViewById(R.id.lbcihbutton);
        lbcihistBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                progressOverlay.setVisibility(View.VISIBLE);
                lbciBtn.setEnabled(false);
                lbcihistBtn.setEnabled(false);
                lbxRetBtn.setEnabled(false);
                timeout.start();
                closeKeyboard();
                if(mTcpClient != null) {
                    try {
                        float float_LBCIHist =Float.parseFloat(LBCIHist.getText().toString());
                        // Same tenths scaling, zero-padded to at least three digits: 2.5 gives "025".
                        String LBCIHist_uart = String.format("%03.0f",float_LBCIHist*10);
                        mTcpClient.sendMessage("#:11:"+LBCIHist_uart+":~");
                    } catch (NumberFormatException e) {
                        entryRefused();
                    }

                }
            }
        }
        );
        lbxRetBtn = findViewById(R.id.lbxrbutton);
        lbxRetBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                progressOverlay.setVisibility(View.VISIBLE);
                lbciBtn.setEnabled(false);
                lbcihistBtn.setEnabled(false);
                lbxRetBtn.setEnabled(false);
                timeout.start();
                closeKeyboard();
                if(mTcpClient != null) {
                    // The field shows the delay with 10 added (see onProgressUpdate), so 10 is
                    // removed before sending: 25 becomes "015". Inputs below 10 go out negative,
                    // for example 5 gives "-05". A field that holds no whole number is refused.
                    try {
                        int int_LBXretraso = Integer.parseInt(LBXret.getText().toString());
                        Integer int_LBXretraso_uart = int_LBXretraso - 10;
                        String LBXret_uart = String.format("%03d",int_LBXretraso_uart);
                        mTcpClient.sendMessage("#:12:"+LBXret_uart+":~");
                    } catch (NumberFormatException e) {
                        entryRefused();
                    }
                }
            }
        }
        );
        // Started here as well, so if the first table reply never comes the buttons are re-enabled
        // after 4 s.
        timeout = new CountDownTimer(4000, 200) {

            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                progressOverlay.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "Verifique conexion wifi", Toast.LENGTH_SHORT).show();
                lbciBtn.setEnabled(true);
                lbcihistBtn.setEnabled(true);
                lbxRetBtn.setEnabled(true);
            }
        }.start();
        // The buttons stay disabled until the first reply or the timeout.
        lbciBtn.setEnabled(false);
        lbcihistBtn.setEnabled(false);
        lbxRetBtn.setEnabled(false);
    }

    public void onResume(){
        super.onResume();
        // ConnectTask assigns mTcpClient on a background thread. On first resume it is usually
        // still null, so the direct send is skipped and the timer covers it.
        progressOverlay.setVisibility(View.VISIBLE);
        if (mTcpClient == null) {
            new lbxtable.ConnectTask().execute("");
        }
        if (mTcpClient != null) {
            //sends the message to the server
            mTcpClient.sendMessage("#:38:000:~");
        }
        // re send lbx_table mesage each 1000 ms

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {

                if (mTcpClient != null) {
                    //sends the message to the server
                    mTcpClient.sendMessage("#:38:000:~");
                }
            }
        }, 0, 1000);
    }

    /**
     * Polling, the timeout and the client are stopped and the activity finished whenever it leaves
     * the foreground, so every visit starts with a fresh connection.
     */
    public void onPause(){
        super.onPause();
        timer.cancel();
        timeout.cancel();
        if (mTcpClient != null) {
            mTcpClient.stopClient();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs the client on a background thread. Received lines reach onProgressUpdate on the UI
     * thread through publishProgress.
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
            // doInBackground returns only after run() returns, and the result is always null.
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Any reply ends polling. Calling Timer.cancel again has no effect.
            timer.cancel();

            //response received from server
            Log.d("test", "response " + values[0]);
            // StringTokenizer drops empty fields, so "::" would shift every later field.
            StringTokenizer tokens =  new StringTokenizer(values[0],":");
                int tok_size = tokens.countTokens();
            // Table reply: field 2 is LBCO, 3 is the LBX state, 4 is LBCI and 5 is the LBCI
            // hysteresis. The remaining fields are skipped; a reply short of eleven is not read.
            if (tok_size >= 11) {
                tokens.nextToken();
                String LBCO_valor = tokens.nextToken();
                String lbx_state = tokens.nextToken();
                String LBCI_valor = tokens.nextToken();
                String LBCIHist_valor = tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();

                // Values come back as plain integers and are shown as received, not divided by
                // ten.
                int int_LBCI_valor = Integer.parseInt(LBCI_valor);
                String string_LBCI_valor = String.format("%01d", int_LBCI_valor);
                LBCI.setText(string_LBCI_valor);

                int int_LBCIHist_valor = Integer.parseInt(LBCIHist_valor);
                String string_LBCIHist_valor = String.format("%01d", int_LBCIHist_valor);
                LBCIHist.setText(string_LBCIHist_valor);

                Integer int_LBCO_valor = Integer.parseInt(LBCO_valor);
                String string_LBCO_valor = String.format("%01d", int_LBCO_valor);
                LBCOtext.setText(string_LBCO_valor);

                // The delay field shows LBCO plus 10, so "015" shows as "25". This reverses the
                // offset removed when sending.
                int_LBCO_valor = int_LBCO_valor + 10;
                String string_LBXret_valor = String.format("%02d", int_LBCO_valor);
                LBXret.setText(string_LBXret_valor);

                // Changing the check state here runs the switch listener, which sends nothing.
                fromReply = true;
                if(lbx_state.equals("001")){
                    LBXswitch.setChecked(true);
                }
                else {
                    LBXswitch.setChecked(false);
                }
                fromReply = false;
            }

            else if (tok_size == 4) {
                tokens.nextToken();
                tokens.nextToken();
                String data = tokens.nextToken();
                tokens.nextToken();
                if (data.equals("001")){
                    Toast.makeText(getApplicationContext(), "Data Ok", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();
                }

                if(mTcpClient != null) {
                    mTcpClient.sendMessage("#:38:000:~");
                }
            }

            // Reached for every reply, including ones that match neither shape.
            progressOverlay.setVisibility(View.INVISIBLE);
            timeout.cancel();
            lbciBtn.setEnabled(true);
            lbcihistBtn.setEnabled(true);
            lbxRetBtn.setEnabled(true);
        }
    }

    /** A field that holds no number: nothing was sent, so the screen is given back at once. */
    private void entryRefused() {
        Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();
        progressOverlay.setVisibility(View.INVISIBLE);
        timeout.cancel();
        lbciBtn.setEnabled(true);
        lbcihistBtn.setEnabled(true);
        lbxRetBtn.setEnabled(true);
    }

    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
