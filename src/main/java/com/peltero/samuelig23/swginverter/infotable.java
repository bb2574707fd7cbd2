package com.peltero.samuelig23.swginverter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows model, power, DC/AC voltage and firmware from the first device reply. The overlay stays up
 * until that reply or the 4 s timeout.
 */
public class infotable extends AppCompatActivity {

    TcpClient mTcpClient;
    TextView modelo,potencia,voltajedc,voltajeac,firmware;
    Timer timer;
    View progressOverlay;
    CountDownTimer timeout;


    static final String[] LABELS = new String[] {"Modelo","Potencia","Voltaje DC","Voltaje AC","Version Firmware","Version App","Desarrollador"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        modelo=findViewById(R.id.modelotextView);
        potencia=findViewById(R.id.potenciatextView);
        voltajedc=findViewById(R.id.voltajedctextView);
        voltajeac=findViewById(R.id.voltajeactextView);
        firmware=findViewById(R.id.firmwaretextView);
        progressOverlay=findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.VISIBLE);
        ((ListView) findViewById(R.id.infolist)).setAdapter(new InfoViewAdapter(this, LABELS));
        setTitle("Info");



        // 4000 ms window; ticks are unused. onFinish runs only if onProgressUpdate has not
        // cancelled it, so a late reply still fills the fields.
        timeout=new CountDownTimer(4000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                progressOverlay.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(),"Verifique conexion wifi",Toast.LENGTH_SHORT).show();

            }
        }.start();

    }


    @Override
    public void onPause(){
        super.onPause();
        timer.cancel();
        timeout.cancel();
        if(mTcpClient != null) {
            mTcpClient.stopClient();
        }
        // Finishing on pause means leaving this screen always drops the connection, polling and
        // the timeout, and returning opens a new one.
        finish();
    }
    @Override
    public void onBackPressed() {
        if(mTcpClient != null) {
            mTcpClient.stopClient();
        }
        finish();
    }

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
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            // The first reply stops polling; timer is always created in onResume before any reply
            // can arrive.
            timer.cancel();
            //response received from server
            Log.d("test", "response " + message[0]);
            //process server response here....

            // StringTokenizer skips empty fields between consecutive colons. A reply that yields
            // fewer than eleven tokens is not read.
            StringTokenizer tokens = new StringTokenizer(message[0], ":"); // Delimitador ':'
            int numberoftokens = tokens.countTokens(); // Obtenemos numero de Tokens
            if (numberoftokens < 11) return;

            tokens.nextToken(); // trama
            String stringmodel=tokens.nextToken(); // modelo
            String dc=tokens.nextToken();// Voltaje DC
            String stringac=tokens.nextToken();// Voltaje AC
            String firm=tokens.nextToken();// Firmware interno
            tokens.nextToken(); //Ip final
            tokens.nextToken(); //Ip final
            tokens.nextToken(); //Ip final
            tokens.nextToken(); //Ip final
            tokens.nextToken(); //Puerto
            tokens.nextToken();



            // Integer division: 120 gives 1, 230 gives 1, 240 gives 2, 360 gives 3. A 3 is shown
            // as 2 and "240".
            int acvalue= Integer.parseInt(stringac);//Detectar voltaje
            int mathac=acvalue/120;//División sobre 120
            String stringacomp="";
            if(mathac==3){ stringac="240"; mathac=2; } //Corregir inconsistencia tipo 3 = 240V
            stringacomp=stringacomp+String.valueOf(mathac);//Adición de strings para obtener equivalencia de letras sobre voltaje ac


            // Example: model "15", dc "12", ac "240", firm "12" give "SWG1512W2", "1.5KVA",
            // "12VDC", "240VAC", "v1.2".
            float kva=Float.parseFloat(stringmodel)/10; //Potencia
            String potenciatext=String.valueOf(kva);//Potencia en strings
            float firmx=Float.parseFloat(firm)/10;//Firmware
            String verfirmware =String.valueOf(firmx);//Firmware
            String vdc =String.format("%02d",Integer.parseInt(dc));//Voltaje DC
            String strmodel =String.format("%02d",Integer.parseInt(stringmodel));//Modelo SOLO NUMERICO


            modelo.setText("SWG"+strmodel+vdc+"W"+stringacomp);//Escritura modelo
            potencia.setText(potenciatext+"KVA"); //Escritura potencia
            voltajedc.setText(vdc+"VDC");//Escritura voltaje DC
            voltajeac.setText(stringac+"VAC");//Escritura voltaje AC
            firmware.setText("v"+verfirmware);//Escritura firmware

            timeout.cancel();//Detener contador
            // One reading per visit; polling and the connection both stop after it.
            mTcpClient.stopClient();//Detener servicio TCP
            progressOverlay.setVisibility(View.INVISIBLE);//Ocultar cubierta

        }
    }

    @Override
    public void onResume(){
        super.onResume();

        //Preguntar si existe una conección con servidor TCP generada

        if(mTcpClient==null) {
            //Empezar Servicio TCP
            new ConnectTask().execute("");
        }

        // ConnectTask sets mTcpClient on its own thread, so right after execute it may still be
        // null. The timer's zero-delay, 1000 ms repeat sends the query once it exists.
        if(mTcpClient != null) {
            mTcpClient.sendMessage("#:70:000:~");//Paquete de pregunta para información
        }

        timer=new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(mTcpClient != null) {
                    mTcpClient.sendMessage("#:70:000:~");//Pool de pregunta
                }
            }
        }, 0, 1000);




    }

}
