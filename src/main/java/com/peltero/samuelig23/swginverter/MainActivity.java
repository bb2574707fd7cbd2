/*
 * Shows live inverter readings received over TCP. ConnectTask runs a TcpClient on a background
 * thread and passes each received message to onProgressUpdate on the UI thread. That method splits
 * the message on colons and either stores a setup reply (first field 037, 036 or 070) in the
 * "myprefs" SharedPreferences, or draws a status line into text views, colours and arrow images
 * using those stored values. onResume starts a one-second Timer that polls the client and counts
 * unanswered ticks in sendcount, stopping and reconnecting when the count climbs. A four-second
 * timeout shows a wifi hint unless a full message arrives first.
 */
package com.peltero.samuelig23.swginverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity {
    /**
     * Each info flag turns true when its setup reply has been parsed, and infocheck turns true
     * once all three have; after that the timer stops re-sending the three setup requests.
     * onResume clears all four.
     */
    boolean infocheck, info037, info036, info070;
    /**
     * Assigned inside ConnectTask.doInBackground on a background thread and read by the UI and
     * timer threads, so it is null until the first task has built its client.
     */
    TcpClient mTcpClient;
    Timer timer;
    View progressOverlay;
    int infocount = 0;
    // Counted up on the timer's thread and zeroed on the UI thread.
    final AtomicInteger sendcount = new AtomicInteger();
    /**
     * Started once in onCreate; cancelled by every message of at least 11 fields and by onPause.
     */
    CountDownTimer timeout;

    TextView batvoltTextView,
            opp1TextView,opl1TextView,ipl1TextView,ipl1statusTextView,
            ipl2statusTextView,ipl2TextView,opp2TextView,opl2TextView,statusbarTextView;
    ImageView gridinvarrowImg, invertbatImg, invertloadImg,op2boxImg,ip2boxImg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The overlay stays up until all three setup replies are in or the timeout fires.
        progressOverlay = findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.VISIBLE);

        batvoltTextView = findViewById(R.id.batvoltagetext);

        opl1TextView = findViewById(R.id.loadvoltage1text);
        ipl1TextView = findViewById(R.id.gridvoltage1text);
        opp1TextView = findViewById(R.id.loadpercent1text);
        statusbarTextView = findViewById(R.id.statusbartxt);
        gridinvarrowImg = findViewById(R.id.gridinverterarrowimg);
        gridinvarrowImg.setImageResource(R.drawable.lineah);
        invertbatImg= findViewById(R.id.inverterbatarrow);
        invertloadImg=findViewById(R.id.inverterloadarrow);
        op2boxImg= findViewById(R.id.op2imageView);
        ip2boxImg= findViewById(R.id.ipl2imageView);
        ipl2statusTextView= findViewById(R.id.ipl2sttextView);
        ipl2TextView= findViewById(R.id.gridvoltage2text);
        opp2TextView= findViewById(R.id.loadpercent2text);
        opl2TextView= findViewById(R.id.loadvoltage2text);
        ipl1statusTextView= findViewById(R.id.ipl1sttextView);
        // The String.format calls in onProgressUpdate use the default locale, so this fixes how
        // the shown numbers are formatted.
        Locale.setDefault(Locale.US);
        // Every launch writes "0" into the six stored settings, so values from a previous run are
        // not used; the 037, 036 and 070 reply handlers overwrite them as they arrive.
        SharedPreferences prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editar = prefs.edit();
        editar.putString("potencia","0");
        editar.putString("voltbateria","0");
        editar.putString("voltajeac","0");
        editar.putString("bajabat","0" );
        editar.putString("lowline","0");
        editar.putString("highline","0" );
        editar.apply();
        setTitle("SWG APP");
        // onResume starts no second ConnectTask: it would run, never stopped, after this one ends.
        // mTcpClient is assigned only inside doInBackground, so it can still be null when onResume
        // runs right after this.
        new ConnectTask().execute("");



        // Counts down 4000 ms, with ticks every 200 ms that do nothing; if no message of 11 or
        // more fields cancels it first, onFinish hides the overlay and shows the wifi hint.
        timeout= new CountDownTimer(4000, 200){
            public void onTick(long millisUntilFinished) {   }
            public void onFinish() {
                progressOverlay.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(),"Verifique conexion wifi",Toast.LENGTH_SHORT).show();

            }
        }.start();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flags makes the timer ask for all three setup replies again until each has
        // been parsed.
        infocheck=false;
        info037=false;
        info036=false;
        info070=false;
        if (mTcpClient != null) {
            // These sends run only if a client already exists. infocheck was cleared just above,
            // so the three setup requests always go out here.
            mTcpClient.sendMessage("S \n");
            mTcpClient.sendMessage("#:61:000:~");
            if(!infocheck) {
                mTcpClient.sendMessage("#:36:000:~");
                mTcpClient.sendMessage("#:70:000:~");
                mTcpClient.sendMessage("#:37:000:~");
            }
        }


        // A new Timer is created on each resume; onPause and the settings menu item cancel it.
        timer = new Timer();
        TimerTask pollTask = new TimerTask () {
            @Override
            public void run () {
                // sendcount rises once per tick while a client exists and drops to 0 whenever a
                // message is received, so it counts the seconds since the last reply.
                if (mTcpClient != null) {
                    mTcpClient.sendMessage("S\n");
                    sendcount.incrementAndGet();
                    if (!infocheck) {
                        mTcpClient.sendMessage("#:36:000:~\n");
                        mTcpClient.sendMessage("#:70:000:~\n");
                        mTcpClient.sendMessage("#:37:000:~\n");

                    }
                }
                // With no replies, ticks 1 to 4 raise the count to 4 and the client is stopped;
                // tick 5 gives 5 and does nothing; tick 6 gives 6, passes the next test, resets
                // the count and starts a new ConnectTask.
                if (sendcount.get() == 4){
                    Log.d("reset:","Send Count Reset");
                    mTcpClient.stopClient();

                }
                if (sendcount.get() > 5) {
                    sendcount.set(0);
                    new ConnectTask().execute("");
                    Log.d("reset:", "Send Count Connect");
                }

            }
        };
        // Runs the poll once right away, then every 1000 ms on the Timer's own thread.
        timer.scheduleAtFixedRate(pollTask, 0l, 1000);
    }

    @Override
    public void onPause () {
        super.onPause();
        // Leaving the screen stops the polling timer, the timeout and the client and ends the
        // activity; coming back creates it again, which resets the stored settings.
        timer.cancel();
        timeout.cancel();
        if (mTcpClient != null) {
            mTcpClient.stopClient();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back ends the activity with finish instead of the default back handling; onPause then
        // stops the timers and the client.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
//noinspection SimplifiableIfStatement
        if (id == R.id.settingsbtn) {
            // Opening settings stops the client and the poll timer, ends this activity and starts
            // loginActivity in its place.
            if (mTcpClient != null) {
                mTcpClient.stopClient();
            }
            timer.cancel();
            finish();
            startActivity(new Intent(MainActivity.this, loginActivity.class));
        }
        return true;
    }
    /**
     * Each execute builds a fresh TcpClient, stores it in mTcpClient and runs it on the task's
     * background thread; the task returns null once run() returns.
     */
    public class ConnectTask extends AsyncTask<String, String, TcpClient> {
        @Override
        protected TcpClient doInBackground(String... message) {
//create the TCP client and run it on this background thread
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
            // Any received message shows the link is alive, so the timer's unanswered count
            // restarts from zero before parsing.
            sendcount.set(0);
            //response received from server
            Log.d("test", "response " + values[0]);
            // remove all spaces
            values[0]=values[0].replaceAll(" ","");


            // This test runs before the current message is parsed, so the overlay hides and
            // infocheck is set on the first message after the third setup reply was stored.
            if(info037 && info036 && info070){
                infocheck=true;
                progressOverlay.setVisibility(View.INVISIBLE);


            }


            // StringTokenizer skips empty fields, so "a::b" yields two tokens; an empty field
            // shifts every later field one place left.
            StringTokenizer st = new StringTokenizer(values[0], ":");
            int t = st.countTokens();

            // A message with fewer than 11 colon-separated fields is not read. For status lines,
            // field 1 is L1 input volts, 2 output volts, 3 load %, 6, 7 and 10 are the second
            // line's readings, 8 the mode, 9 the error code and 11 battery volts.
            if (t < 11) return;
            String token1 = st.nextToken();
            String token2 = st.nextToken();
            String token3 = st.nextToken();
            String token4 = st.nextToken();
            String token5 = st.nextToken();
            String token6 = st.nextToken();
            String token7 = st.nextToken();
            String token8 = st.nextToken();
            String token9 = st.nextToken();
            String token10 = st.nextToken();
            String token11 = st.nextToken();
            // A 037 reply stores fields 2 and 3 as the low and high line limits used in the 120
            // branch below.
            if(token1.equals("037")) {
                SharedPreferences.Editor editor = getSharedPreferences("myprefs", MODE_PRIVATE).edit();
                editor.putString("lowline", token2);
                editor.putString("highline", token3);
                editor.apply();
                info037=true;
            }
            else if (token1.equals("036")){
                SharedPreferences.Editor editor = getSharedPreferences("myprefs", MODE_PRIVATE).edit();
                editor.putString("bajabat", token10 );
                editor.apply();
                info036=true;
            }
            else if (token1.equals("070")){
                SharedPreferences.Editor editor = getSharedPreferences("myprefs", MODE_PRIVATE).edit();
                editor.putString("potencia", token2);
                editor.putString("voltbateria", token3);
                editor.putString("voltajeac", token4);
                editor.apply();

                // A value of "120" blanks the second line's boxes and readings, which the 120
                // branch below never writes.
                if(token4.equals("120")) {
                    op2boxImg.setImageResource(R.drawable.white);
                    ip2boxImg.setImageResource(R.drawable.white);
                    ipl2statusTextView.setText("");
                    ipl2TextView.setText("");
                    opp2TextView.setText("");
                    opl2TextView.setText("");
                }
                info070=true;
            }

            else{
                // Any message whose first field is not a setup code is drawn as a status line.
                SharedPreferences prefs = MainActivity.this.getSharedPreferences(
                        "myprefs", Context.MODE_PRIVATE);
                String outvoltText,involtText, loadText;

                // Fields 1, 2, 3, 8 and 9 must be integer text and field 11 decimal text, or the
                // parse calls throw; %01d prints the integer with no padding, e.g. 118 as "118".
                int outvolt = Integer.parseInt(token2);
                outvoltText=  String.format("%01d", outvolt);
                opl1TextView.setText(outvoltText+" V");

                int involt = Integer.parseInt(token1);
                involtText=  String.format("%01d", involt);
                ipl1TextView.setText(involtText+" V");

                int loadpercent = Integer.parseInt(token3);
                loadText=  String.format("%01d", loadpercent);
                opp1TextView.setText(loadText+" %");

                batvoltTextView.setTextColor(Color.GRAY);
                // bajabat and voltbateria come from the stored 036 and 070 replies and stay 0
                // until those arrive.
                Float bajabat  = Float.parseFloat(  prefs.getString("bajabat",  "0.0"));
                Float curbat = Float.parseFloat(token11);
                int voltbat=  Integer.parseInt(   prefs.getString("voltbateria",  "0"));

                // The red margin grows with the bank: 1 V at 12, 2 V at 24, 4 V at 48. E.g. bank
                // 24, low level 21.0, reading 22.5: 23.0 >= 22.5, so red. Any other bank value
                // leaves the text gray.
                switch (voltbat) {
                    case 12:
                        if (bajabat+1 >= curbat)
                            batvoltTextView.setTextColor(Color.RED);
                        break;
                    case 24:
                        if (bajabat+2 >= curbat)
                            batvoltTextView.setTextColor(Color.RED);
                        break;
                    case 48:
                        if (bajabat+4 >= curbat)
                            batvoltTextView.setTextColor(Color.RED);
                        break;

                }
                batvoltTextView.setText(token11+" V");
                // After onCreate these keys hold "0" until the 037 and 070 replies are stored, so
                // voltagein is 0 and the default branch runs until then; the "120" fallbacks apply
                // only if a key is absent.
                int voltagein = Integer.parseInt(prefs.getString("voltajeac",  "120"));
                int lowline = Integer.parseInt(prefs.getString("lowline",  "120"));
                int highline = Integer.parseInt(prefs.getString("highline",  "120"));

                //Check if there is data from the second inverter
                switch(voltagein){
                    // Low Line needs the reading between 10 and lowline inclusive, and High Line
                    // needs it at or above highline. E.g. with lowline 95 and highline 135: 92 is
                    // Low Line, 140 is High Line, and 5 is plain L1, since readings under 10 skip
                    // the low band.
                    case 120:
                        if (involt <= lowline && involt >= 10) {
                            ipl1statusTextView.setText("      L1\nLow Line");
                            ipl1statusTextView.setTextColor(Color.rgb(255, 140, 0));
                        }

                        else if(involt >= highline){
                            ipl1statusTextView.setText("      L1\nHigh Line");
                            ipl1statusTextView.setTextColor(Color.RED);
                        }
                        else {
                            ipl1statusTextView.setText("L1");
                            ipl1statusTextView.setTextColor(Color.GRAY);
                        }
                        break;
                    // default sits ahead of case 360, but Java still sends 360 to its own label.
                    // Every value other than 120 and 360 reads the second line from fields 6, 7
                    // and 10 and uses fixed bands: 10 to 90 V is low, 135 V or more is high.
                    default:

                        int involt2 = Integer.parseInt(token6);
                        involtText = String.format("%01d", involt2);
                        ipl2TextView.setText(involtText + " V");
                        String outvolt2Text;
                        int outvolt2 = Integer.parseInt(token7);
                        outvolt2Text = String.format("%01d", outvolt2);
                        opl2TextView.setText(outvolt2Text + " V");
                        String load2Text;
                        float load2 = Float.parseFloat(token10);
                        load2Text = String.format("%.0f", load2);
                        opp2TextView.setText(load2Text + " %");

                        if (involt <= 90 && involt >= 10) {
                            ipl1statusTextView.setText("      L1\nLow Line");
                            ipl1statusTextView.setTextColor(Color.rgb(255, 140, 0));
                        }
                        else if(involt >= 135){
                            ipl1statusTextView.setText("      L1\nHigh Line");
                            ipl1statusTextView.setTextColor(Color.RED);
                        }
                        else {
                            ipl1statusTextView.setText("L1");
                            ipl1statusTextView.setTextColor(Color.GRAY);
                        }
                        // The L2 input volts are tested against the same fixed bands.
                        if (involt2 <= 90 && involt2 >= 10) {
                            ipl2statusTextView.setText("      L2\nLow Line");
                            ipl2statusTextView.setTextColor(Color.rgb(255, 140, 0));
                        }
                        else if(involt2 >= 135){
                            ipl2statusTextView.setText("      L2\nHigh Line");
                            ipl2statusTextView.setTextColor(Color.RED);
                        }
                        else{
                            ipl2statusTextView.setText("L2");
                            ipl2statusTextView.setTextColor(Color.GRAY);
                        }
                        break;
                    case 360:
                        int involt360 = Integer.parseInt(token1);
                        involtText=  String.format("%01d", involt360);
                        ipl2TextView.setText(involtText+" V");
                        String outvolt360Text;
                        // outvoltText and loadText came from %01d, so they parse back to the same
                        // integers; load360 is printed with %.0f, giving e.g. "45".
                        int outvolt360 = Integer.parseInt(outvoltText);
                        outvolt360Text =  String.format("%01d", outvolt360);
                        opl2TextView.setText(outvolt360Text+" V");
                        String load360Text;
                        float load360 = Float.parseFloat(loadText);
                        load360Text  =  String.format("%.0f", load360);
                        opp2TextView.setText(load360Text+" %");

                        if (involt <= 90 && involt >= 10) {
                            ipl1statusTextView.setText("      L1\nLow Line");
                            ipl1statusTextView.setTextColor(Color.rgb(255, 140, 0));
                        }
                        else if(involt >= 135){
                            ipl1statusTextView.setText("      L1\nHigh Line");
                            ipl1statusTextView.setTextColor(Color.RED);
                        }
                        else {
                            ipl1statusTextView.setText("L1");
                            ipl1statusTextView.setTextColor(Color.GRAY);
                        }

                        if (involt360 <= 90 && involt360 >= 10) {
                            ipl2statusTextView.setText("      L2\nLow Line");
                            ipl2statusTextView.setTextColor(Color.rgb(255, 140, 0));
                        }
                        else if(involt360 >= 135){
                            ipl2statusTextView.setText("      L2\nHigh Line");
                            ipl2statusTextView.setTextColor(Color.RED);
                        }
                        else{
                            ipl2statusTextView.setText("L2");
                            ipl2statusTextView.setTextColor(Color.GRAY);
                        }
                        break;
                }
                // Fields 8 and 9 give the mode and the error code; the colour resets to black
                // first so an earlier error's red does not stay.
                int modeinv1 =   Integer.parseInt(token8);
                int errorinv1 =  Integer.parseInt(token9);
                statusbarTextView.setTextColor(Color.BLACK);


                // Modes 0 to 6 set the status text and the three arrow images; any other mode
                // keeps whatever text and images were shown before.
                switch (modeinv1) {
                    case     0:statusbarTextView.setText("Apagado");
                        invertbatImg.setImageResource(R.drawable.lineav);
                        invertloadImg.setImageResource(R.drawable.white);
                        gridinvarrowImg.setImageResource(R.drawable.white);
                        break;
                    case     1:statusbarTextView.setText("Invirtiendo");
                        invertbatImg.setImageResource(R.drawable.lineavu);
                        invertloadImg.setImageResource(R.drawable.lineahd);
                        gridinvarrowImg.setImageResource(R.drawable.white);
                        break;
                    case    2:statusbarTextView.setText("Cargando");
                        invertbatImg.setImageResource(R.drawable.lineavd);
                        invertloadImg.setImageResource(R.drawable.lineahd);
                        gridinvarrowImg.setImageResource(R.drawable.lineahd);
                        break;
                    case    3:statusbarTextView.setText("By pass");
                        invertbatImg.setImageResource(R.drawable.lineav);
                        invertloadImg.setImageResource(R.drawable.lineahd);
                        gridinvarrowImg.setImageResource(R.drawable.lineahd);
                        break;
                    case    4:statusbarTextView.setText("Bulk");
                        invertbatImg.setImageResource(R.drawable.lineavd);
                        invertloadImg.setImageResource(R.drawable.lineahd);
                        gridinvarrowImg.setImageResource(R.drawable.lineahd);
                        break;
                    case    5:statusbarTextView.setText("Absorción");
                        invertbatImg.setImageResource(R.drawable.lineavd);
                        invertloadImg.setImageResource(R.drawable.lineahd);
                        gridinvarrowImg.setImageResource(R.drawable.lineahd);
                        break;
                    case    6:statusbarTextView.setText("Flotación");
                        invertbatImg.setImageResource(R.drawable.lineavd);
                        invertloadImg.setImageResource(R.drawable.lineahd);
                        gridinvarrowImg.setImageResource(R.drawable.lineahd);
                        break;
                }
                // Runs after the mode switch, so a listed error code replaces the mode text in red
                // while the arrows stay as the mode set them; e.g. mode 1 with error 5 shows "Over
                // Load" over the inverting arrows. Other codes leave the mode text.
                switch (errorinv1) {
                    case    1:statusbarTextView.setText("Low Battery");
                        statusbarTextView.setTextColor(Color.RED);
                        ;break;
                    case    3:statusbarTextView.setText("High Battery");
                        statusbarTextView.setTextColor(Color.RED);
                        ;break;
                    case    5:statusbarTextView.setText("Over Load");
                        statusbarTextView.setTextColor(Color.RED);
                        ;break;
                    case    8:statusbarTextView.setText("Short / NFB");
                        statusbarTextView.setTextColor(Color.RED);
                        ;break;
                    case    9:statusbarTextView.setText("Mosfet OverTemp");
                        statusbarTextView.setTextColor(Color.RED);
                        ;break;
                    case    11:statusbarTextView.setText("Transf OverTemp");
                        statusbarTextView.setTextColor(Color.RED);
                        ;break;
                    case    13:statusbarTextView.setText("Vin X Vout");
                        statusbarTextView.setTextColor(Color.RED);
                        ;break;
                }

            }
            // Every message of at least 11 fields reaches this, setup replies included; shorter
            // messages return earlier and leave the timeout running.
            timeout.cancel();


        }
    }
}
