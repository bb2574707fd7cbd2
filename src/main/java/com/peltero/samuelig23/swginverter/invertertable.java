package com.peltero.samuelig23.swginverter;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads inverter status by polling, then lets the user switch it, reset it, and set region, low
 * battery and auto-on values.
 */
public class invertertable extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Spinner mSpinner;
    TcpClient mTcpClient;
    EditText lowBattery;
    EditText autoON;
    Button lowbatteryBtn,autoonBtn,regionBtn;
    Timer timer;
    View progressOverlay;
    Switch inverterSwitch,resetSwitch;
    CountDownTimer timeout;
    // True while onProgressUpdate sets the switch from a reply, so its listener sends nothing.
    boolean fromReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter);
        setTitle("Inversor");
        mSpinner = findViewById(R.id.spinner); // Obtención del spinner de la aplicación
        mSpinner.setOnItemSelectedListener(this); //Parche onitemselectedlistener
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.region_array, android.R.layout.simple_spinner_item);//Declarar arrays en strings.xml
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        lowBattery=findViewById(R.id.lowbatteryeditText);//Edittext bat
        autoON=findViewById(R.id.autooneditText);//Autoon editText
        progressOverlay=findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.VISIBLE);

        // Makes String.format write a dot as the decimal mark, matching what Float.parseFloat
        // reads. Without it "%.1f" could produce "12,5" on some device locales.
        Locale.setDefault(Locale.US);


        // On expiry the buttons are re-enabled. They are assigned later in onCreate, but onFinish
        // cannot run until onCreate has returned.
        timeout=new CountDownTimer(4000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                autoonBtn.setEnabled(true);
                lowbatteryBtn.setEnabled(true);
                regionBtn.setEnabled(true);
                progressOverlay.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(),"Verifique conexion wifi",Toast.LENGTH_SHORT).show();

            }
        }.start();

        inverterSwitch=findViewById(R.id.inverterswitch);
        inverterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A status reply that flips the switch in onProgressUpdate sends nothing back.
                if (fromReply) return;
                // The 4 s timeout restarts and counts from this command.
                timeout.start();
                if(inverterSwitch.isChecked()){

                    if(mTcpClient != null) {
                        mTcpClient.sendMessage("#:14:001:~");//Paquete encender maquina
                    }
                    progressOverlay.setVisibility(View.VISIBLE);

                }
                else {
                    if(mTcpClient != null) {
                        mTcpClient.sendMessage("#:14:000:~");//Paquete apagar maquina
                    }
                    progressOverlay.setVisibility(View.VISIBLE);
                }
            }
        });

        resetSwitch=findViewById(R.id.resetswitch);
        resetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeout.start();
                if(resetSwitch.isChecked()){
                    if(mTcpClient != null) {
                        mTcpClient.sendMessage("#:16:001:~");//Paquete reset máquina
                    }
                    progressOverlay.setVisibility(View.VISIBLE);
                    // This re-enters the listener with isChecked false, which sends "#:16:000:~".
                    // One tap sends both reset packets.
                    resetSwitch.setChecked(false);
                }
                else {
                    if(mTcpClient != null) {
                        mTcpClient.sendMessage("#:16:000:~");
                    }
                    progressOverlay.setVisibility(View.VISIBLE);
                }
            }
        });




        //Alerta Botón
        regionBtn=findViewById(R.id.regionbutton);
        regionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressOverlay.setVisibility(View.VISIBLE);
                lowbatteryBtn.setEnabled(false);
                autoonBtn.setEnabled(false);
                regionBtn.setEnabled(false);
                timeout.start();
                closeKeyboard();//Cerrar teclado


                if(mTcpClient != null) {
                    // Only positions 0 and 1 send anything. For any other position the overlay
                    // stays until the timeout.
                    int selectedListItemIndex = mSpinner.getSelectedItemPosition();//Obtención de seleccionada en el spinner
                    switch(selectedListItemIndex) {
                        case 0:
                            mTcpClient.sendMessage("#:19:000:~");
                            break;
                        case 1:
                            mTcpClient.sendMessage("#:19:001:~");
                            break;
                    }


                }

            }
        });

        //Alerta Botón
        lowbatteryBtn=findViewById(R.id.lowbatterybutton);
        lowbatteryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressOverlay.setVisibility(View.VISIBLE);
                lowbatteryBtn.setEnabled(false);
                autoonBtn.setEnabled(false);
                regionBtn.setEnabled(false);
                timeout.start();
                closeKeyboard();//Cerrar teclado


                String outputlowbattery;
                if(mTcpClient != null) {
                    // Empty or non-numeric text is refused and nothing is sent. Example: "12.5"
                    // gives 125 and "#:06:125:~"; "12.56" rounds to "126".
                    try {
                        float newnumber = Float.parseFloat(lowBattery.getText().toString());//Obtención de numero en registro
                        newnumber=newnumber*10; //Reconvertir de float a enteros sin  decimals
                        outputlowbattery = String.format("%.0f", newnumber);//Transformar a string
                        mTcpClient.sendMessage("#:06:"+outputlowbattery+":~");//Paquete 06 para low battery
                    } catch (NumberFormatException e) {
                        entryRefused();
                    }
                }

            }
        });

        //Alerta Botón
        autoonBtn=findViewById(R.id.autoonbutton);
        autoonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressOverlay.setVisibility(View.VISIBLE);
                lowbatteryBtn.setEnabled(false);
                autoonBtn.setEnabled(false);
                regionBtn.setEnabled(false);
                timeout.start();
                closeKeyboard();//Cerrar teclado
                String outputauto;
                if(mTcpClient != null) {
                    try {
                        float newnumber=Float.parseFloat(autoON.getText().toString());//Obtención del numero en registro autoON
                        newnumber=newnumber*10;//Reconvertir de float a enteros sin  decimales
                        outputauto = String.format("%.0f", newnumber);
                        mTcpClient.sendMessage("#:08:"+outputauto+":~");//Paquete 08 para auto ON
                    } catch (NumberFormatException e) {
                        entryRefused();
                    }
                }

            }
        });

        // Disabled until the first status reply or the timeout.
        lowbatteryBtn.setEnabled(false);
        autoonBtn.setEnabled(false);
        regionBtn.setEnabled(false);

    }


    //Conexion tcp

    @Override
    public void onResume(){
        super.onResume();

        //Preguntar si existe una conección con servidor TCP generada
        if(mTcpClient==null) {
            //Empezar Servicio TCP
            new ConnectTask().execute("");
        }

        if(mTcpClient != null) {
            mTcpClient.sendMessage("#:36:000:~");//Paquete de pregunta de estado inversor.
        }


        timer=new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(mTcpClient != null) {
                    mTcpClient.sendMessage("#:36:000:~");//Pool de pregunta de estado.
                }
            }
        }, 0, 1000);




    }

    @Override
    public void onPause(){
        super.onPause();
        // Polling and the timeout end with the screen, which finishes here.
        timer.cancel();
        timeout.cancel();
        if(mTcpClient != null) {
            mTcpClient.stopClient();
        }
        finish();
    }
    @Override
    public void onBackPressed() {
        // finish() leads to onPause, which stops the client.
        finish();
    }


    //Daemon Async tarea de lectura de input de TCP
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
            // Polling stops at the first reply. After that, replies come only in answer to the
            // commands sent from this screen.
            timer.cancel();
            //response received from server
            Log.d("test", "response " + message[0]);
            //process server response here....

            //interpreta la respuesta
            StringTokenizer tokens = new StringTokenizer(message[0], ":"); // Delimitador ':'

            int numberoftokens = tokens.countTokens(); // Obtenemos numero de Tokens
            // A status reply is read as eleven tokens; a shorter one takes neither branch.
            if (numberoftokens>=11){
                tokens.nextToken(); // trama
                tokens.nextToken(); // desconocido
                tokens.nextToken();
                tokens.nextToken();
                String stringSelectedItemIndex=tokens.nextToken();// Index del localismo, posicion el listado
                tokens.nextToken();
                tokens.nextToken();
                String ready=tokens.nextToken();// Estado de maquina
                tokens.nextToken(); // numero de baterias
                String stringlowbattery=tokens.nextToken(); // stringlowbattery Bat baja
                String stringautoon=tokens.nextToken(); // stringautoon Alerta autoon

                Integer IntegerSelectedItemIndex=Integer.parseInt(stringSelectedItemIndex);//Convierte el index en entero para SetSeccion

                mSpinner.setSelection(IntegerSelectedItemIndex);//Seleccionar en el spinner la region
                String outputautoon = String.format("%.1f", Float.parseFloat(stringautoon));//strings of autoon voltage par llenado
                // Width 2 is narrower than any "%.1f" result, so this prints the same as "%.1f",
                // e.g. 10.5 gives "10.5".
                String outputlowbattery = String.format("%02.1f", Float.parseFloat(stringlowbattery));//Float limite bateria para llenado

                lowBattery.setText(outputlowbattery);//Escribir en registro llow battery
                autoON.setText(outputautoon);//Escribir en registro autoON



                fromReply = true;
                if(ready.equals("001") && !inverterSwitch.isChecked()) {
                    inverterSwitch.setChecked(true);//poner en modo inversor de switch si la maquina esta encendida
                }
                else if (!ready.equals("001")) {inverterSwitch.setChecked(false);}//Viceversa
                fromReply = false;
            }
            else if(numberoftokens==4){

                tokens.nextToken(); // msg
                tokens.nextToken(); // msg
                String errorcode=tokens.nextToken(); // msg
                tokens.nextToken(); // msg
                if (errorcode.equals("001")) {
                    Toast.makeText(getApplicationContext(), "Data Ok", Toast.LENGTH_SHORT).show();
                }
                else
                    {Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();}

            }

            // Any reply, even one with an unmatched token count, clears the overlay, stops the
            // timeout and re-enables the buttons.
            progressOverlay.setVisibility(View.INVISIBLE);
            timeout.cancel();
            lowbatteryBtn.setEnabled(true);
            autoonBtn.setEnabled(true);
            regionBtn.setEnabled(true);


        }
    }

    //Evento para Onitemselected
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    //Evento cuando no se escoge nada de los items
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // A field that holds no number: nothing was sent, so the screen is given back at once.
    private void entryRefused() {
        Toast.makeText(getApplicationContext(), "Data Fuera de Rango", Toast.LENGTH_SHORT).show();
        progressOverlay.setVisibility(View.INVISIBLE);
        timeout.cancel();
        lowbatteryBtn.setEnabled(true);
        autoonBtn.setEnabled(true);
        regionBtn.setEnabled(true);
    }

  //Obtención de se cierra el teclado
    private void closeKeyboard() {
        // Only hides the keyboard when some view holds focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



}
