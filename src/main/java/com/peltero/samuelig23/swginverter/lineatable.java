/*
 * Activity that reads and writes two line limits over a TCP connection. Each onResume starts a
 * ConnectTask that builds the client on a background thread, and a timer that sends the table
 * request "#:37:000:~" every second. Replies reach onProgressUpdate on the UI thread, which stops
 * the polling, then either fills both fields from a table reply or toasts the result of a write
 * and asks for the table again. Each button press sends a "#:04" or "#:05" frame, disables both
 * buttons, shows the overlay and restarts a four-second timeout. A reply, a refused entry or the
 * end of the timeout gives the screen back. The timer, the timeout and the client are shared by
 * the lifecycle methods, the listeners and the task.
 */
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
import android.widget.EditText;
import android.widget.Toast;

import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class lineatable extends AppCompatActivity {
    // TcpClient
    TcpClient mTcpClient;
    Button highlineBtn;
    Button lowlineBtn;

    /**
     * Four-second watchdog restarted by each button press. If neither a reply nor onPause cancels
     * it, onFinish hides the overlay, re-enables both buttons and shows the wifi warning.
     */
    CountDownTimer timeout;

    /**
     * Sends the table request every second. It is created in each onResume and cancelled by the
     * first reply or by onPause.
     */
    Timer timer;

    EditText Lowline;
    EditText Highline;

    View progressOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linea);

        // The timeout starts while progressOverlay and the buttons are still null. Its onFinish
        // reads them only four seconds later, after onCreate has assigned them.
        timeout = new CountDownTimer(4000, 200) {

            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                progressOverlay.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "Verifique conexion wifi", Toast.LENGTH_SHORT).show();
                highlineBtn.setEnabled(true);
                lowlineBtn.setEnabled(true);

            }
        }.start();

        setTitle("Linea");

        progressOverlay = findViewById(R.id.progress_overlay);

        Lowline = findViewById(R.id.lowlineeditText);
        Highline = findViewById(R.id.highlineeditText);


        lowlineBtn = findViewById(R.id.lowlinebutton);
        lowlineBtn.setOnClickListener(new View.OnClickListener(){
                                               @Override
                                              public void onClick(View view) {
                                                   progressOverlay.setVisibility(View.VISIBLE);
                                                   lowlineBtn.setEnabled(false);
                                                   highlineBtn.setEnabled(false);
                                                   timeout.start();
                                                   closeKeyboard();
                                                   // If the client does not exist yet, nothing is sent,
                                                   // and the overlay and disabled buttons stay until
                                                   // the timeout finishes.
                                                   if(mTcpClient != null) {
                                                       // Empty or non-numeric text is refused and
                                                       // nothing is sent. The value is sent as a
                                                       // whole number padded to three digits: 5 gives
                                                       // "#:04:005:~".
                                                       try {
                                                           int int_Lowline = Integer.parseInt(Lowline.getText().toString());
                                                           String Low_uart = String.format("%03d",int_Lowline);
                                                           mTcpClient.sendMessage("#:04:" + Low_uart + ":~");
                                                       } catch (NumberFormatException e) {
                                                           entryRefused();
                                                       }
                                                   }
                                              }
                                           }
        );

        highlineBtn = findViewById(R.id.highlinebutton);
        highlineBtn.setOnClickListener(new View.OnClickListener(){
                                                @Override
                                               public void onClick(View view) {
                                                    progressOverlay.setVisibility(View.VISIBLE);
                                                    lowlineBtn.setEnabled(false);
                                                    highlineBtn.setEnabled(false);
                                                    timeout.start();
                                                    closeKeyboard();
                                                   if(mTcpClient != null) {
                                                       try {
                                                           int int_Highline = Integer.parseInt(Highline.getText().toString());
                                                           // Formatted like the low line: 120 gives
                                                           // "#:05:120:~" and -5 gives "#:05:-05:~".
                                                           String High_uart = String.format("%03d",int_Highline);
                                                           mTcpClient.sendMessage("#:05:" + High_uart + ":~");
                                                       } catch (NumberFormatException e) {
                                                           entryRefused();
                                                       }
                                                   }
                                               }
                                           }
        );


        // Both buttons stay disabled and the overlay stays visible until a reply arrives or the
        // timeout started above finishes.
        highlineBtn.setEnabled(false);
        lowlineBtn.setEnabled(false);
        progressOverlay.setVisibility(View.VISIBLE);

    }

    public void onResume(){
        super.onResume();
        // ConnectTask assigns mTcpClient on its own thread, so the field may still be null right
        // after execute. In that case the check below skips, and the timer sends the request once
        // the client exists.
        if (mTcpClient == null) {
            new ConnectTask().execute("");
        }
        if (mTcpClient != null) {
            //sends the message to the server
            mTcpClient.sendMessage("#:37:000:~");
        }
        // re send linea table message each 1000 ms

        timer = new Timer();
        // A delay of 0 sends the first poll at once. Later polls follow every 1000 ms on the
        // timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {

                if (mTcpClient != null) {
                    //sends the message to the server
                    mTcpClient.sendMessage("#:37:000:~");
                }
            }
        }, 0, 1000);
    }

    /**
     * Leaving the foreground stops polling, the timeout and the client and ends the activity, so
     * each visit reconnects.
     */
    public void onPause(){
        super.onPause();
        timer.cancel();
        timeout.cancel();
        if(mTcpClient != null){
            mTcpClient.stopClient();
        }
        // Finishing here means every visit starts with a fresh onCreate and a new connection.
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * doInBackground creates the client and calls run on the background thread. Each message the
     * client passes to messageReceived is forwarded with publishProgress, so onProgressUpdate
     * handles it on the UI thread.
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
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);


            //response received from server
            timer.cancel();
            Log.d("test", "response " + values[0]);
            StringTokenizer tokens =  new StringTokenizer(values[0],":");
            int tok_size = tokens.countTokens();
            // Table reply: field 2 is the low line and field 3 the high line. The low value is
            // shown with at least two digits, so "007" becomes "07". The high value is shown
            // exactly as received.
            if (tok_size >= 5) {
                tokens.nextToken();
                String Lowline_value = tokens.nextToken();
                String Highline_value = tokens.nextToken();
                tokens.nextToken();

                int int_LowLine_value =Integer.parseInt(Lowline_value);

                String Low_string = String.format("%02d", int_LowLine_value);
                Lowline.setText(Low_string);


                Highline.setText(Highline_value);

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
                    mTcpClient.sendMessage("#:37:000:~");
                }
            }

            // Runs for every reply, whatever its length, so the screen is always given back and
            // the watchdog stopped.
            progressOverlay.setVisibility(View.INVISIBLE);
            lowlineBtn.setEnabled(true);
            highlineBtn.setEnabled(true);
            timeout.cancel();
        }
    }

    /** A field that holds no number: nothing was sent, so the screen is given back at once. */
    private void entryRefused() {
        Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();
        progressOverlay.setVisibility(View.INVISIBLE);
        lowlineBtn.setEnabled(true);
        highlineBtn.setEnabled(true);
        timeout.cancel();
    }

    /**
     * Hides the soft keyboard from the focused view. If no view has focus, nothing is done.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
