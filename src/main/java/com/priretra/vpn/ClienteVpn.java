package com.priretra.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin de Cordova que controla el servicio VPN.
 */
public class ClienteVpn extends CordovaPlugin {
    String LOG_TAG = "ClienteVPN";

    /**
     * Non-null while a session is open: iniciarVpn ignores further calls until detenerVpn clears
     * it, and all events go to this callback.
     */
    private CallbackContext callbackContextVpn = null;
    String nombreRed = "";
    String id = "";
    String password = "";
    int puertoServidor = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean metodoEjecutado = false;

        if (action.equals("iniciarVpn")) {
            iniciarVpn(args, callbackContext);
            metodoEjecutado = true;
        }else if (action.equals("detenerVpn")){
            detenerVpn(args, callbackContext);
            metodoEjecutado = true;
        }else if (action.equals("reconectarVpn")){
            reconectarVpn(args, callbackContext);
            metodoEjecutado = true;
        }

        // Returning false for an unknown action makes Cordova report it as an invalid action.
        return metodoEjecutado;
    }

    private void iniciarVpn(JSONArray args, CallbackContext callbackContext) {

        try {

            // A second iniciarVpn during an open session gets no result at all, neither success
            // nor error.
            if(callbackContextVpn == null){

                // Expected args order is network name, id, password and server port; a missing
                // entry or a non-numeric port throws and ends in the error callback.
                nombreRed = args.getString(0);
                id = args.getString(1);
                password = args.getString(2);
                puertoServidor = args.getInt(3);

                callbackContextVpn = callbackContext;

                // Binding is asynchronous, so the start request is sent later from
                // onServiceConnected, not here.
                iniciarServicio();

                // Sends the current cached forward state right away (inactive, Evento 2, on a
                // first start) so the caller gets an initial kept-alive result.
                enviaEstadoForward();
            }
        } catch (Exception ex) {
            callbackContext.error("Ocurri un error al iniciar la VPN");
        }
    }

    private void detenerVpn(JSONArray args, CallbackContext callbackContext) {

        try {

            detenerServicio();

            // Clearing this lets a later iniciarVpn start a new session; the cached forward state
            // is not reset.
            callbackContextVpn = null;

            callbackContext.success("Se ejecut el mtodo detenerVpn");

        } catch (Exception ex) {
            callbackContext.error("Ocurri un error al detener la VPN");
        }
    }

    private void reconectarVpn(JSONArray args, CallbackContext callbackContext) {

        try {

            // Does nothing if the service is not connected, yet success is still reported.
            msgReintentaConectar();

            callbackContext.success("Se ejecut el mtodo reconectarVpn");

        } catch (Exception ex) {
            callbackContext.error("Ocurri un error al ejecutar el mtodo reconectarVpn");
        }
    }

    /**
     * Passed as replyTo so the service sends its events to IncomingHandler below.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    //Recibe mensajes del servicio VPN
    class IncomingHandler extends Handler{
        @Override
        public void handleMessage(Message mensajeRecibido) {

            switch(mensajeRecibido.what) {

                // obj is the Bundle the service builds with "iPuerto" and "strIp".
                case ServicioVPN.MSG_FORWARD_OPEN:
                    Log.i(LOG_TAG, "MSG_FORWARD_OPEN");

                    //Obtiene Bundle de mensaje recibido
                    Bundle mensajeEntrante = (Bundle) mensajeRecibido.obj;

                    //Se actualiza el estado del forward
                    actualizaEstadoForward(true, mensajeEntrante);

                    //Se informa el estado del forward a la app cliente
                    enviaEstadoForward();

                    break;
                case ServicioVPN.MSG_FORWARD_CLOSE:
                    Log.i(LOG_TAG, "MSG_FORWARD_CLOSE");

                    //Obtiene Bundle de mensaje recibido
                    mensajeEntrante = (Bundle) mensajeRecibido.obj;

                    //Se actualiza el estado del forward
                    actualizaEstadoForward(false, mensajeEntrante);

                    //Se informa el estado del forward a la app cliente
                    enviaEstadoForward();

                    break;
                // No state change; the raw code (3) is passed to the app as Evento.
                case ServicioVPN.MSG_FIN_INTENTOS_BUSCADOR:
                    //Se informa a la app cliente que terminaron los intentos del buscador
                    enviaEvento(mensajeRecibido.what);
                    break;
                default:
                    super.handleMessage(mensajeRecibido);
            }
        }
    }

    private void enviaEstadoForward() {

        if(callbackContextVpn != null) {
            //Envio del evento a plugin vpn de forma asincrona en el hilo de cordova
            JSONObject jsonEvento = obtenerEstadoForward();
            PluginResult vpnEvento = new PluginResult(PluginResult.Status.OK, jsonEvento);
            // Keeping the callback lets the same JavaScript callback receive every later event.
            vpnEvento.setKeepCallback(true);
            callbackContextVpn.sendPluginResult(vpnEvento);
        }
    }

    private JSONObject obtenerEstadoForward() {

        JSONObject jObj = new JSONObject();

        try {
            String strForwardActivo = "false";
            // Evento is MSG_FORWARD_OPEN (1) when active and MSG_FORWARD_CLOSE (2) when inactive;
            // forwardActivo is sent as the string "true" or "false", not a boolean.
            int iEvento = ServicioVPN.MSG_FORWARD_CLOSE;

            if(estaForwardActivo) {
                strForwardActivo = "true";
                iEvento = ServicioVPN.MSG_FORWARD_OPEN;
            }

            jObj.put("Evento", iEvento );
            jObj.put("forwardActivo", strForwardActivo);
            jObj.put("forwardPuerto", iForwardPuertoLocal);
            jObj.put("forwardIp", strForwardIpLocal);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }

        return jObj;
    }

    private void enviaEvento(int iEvento) {

        if(callbackContextVpn != null) {
            //Envio del evento a plugin vpn de forma asincrona en el hilo de cordova
            JSONObject jsonEvento = obtenerJsonEvento(iEvento);
            PluginResult vpnEvento = new PluginResult(PluginResult.Status.OK, jsonEvento);
            vpnEvento.setKeepCallback(true);
            callbackContextVpn.sendPluginResult(vpnEvento);

        }
    }

    private JSONObject obtenerJsonEvento(int iEvento) {

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("Evento", iEvento);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }

        return jObj;
    }

    private void iniciarServicio() {
        Context appContext = cordova.getActivity().getApplicationContext();
        Intent serviceIntent = new Intent(appContext, ServicioVPN.class);

        // BIND_AUTO_CREATE creates the service if it is not running; if binding fails only the log
        // is skipped. mBound is set here so a stop before onServiceConnected still unbinds.
        if (cordova.getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
            mBound = true;
            Log.i(LOG_TAG,"bind service ok");
        }
    }

    private void detenerServicio() {

        // Unregister goes before unbind so the service drops this Messenger from its client list.
        if (mBound) {

            desregistraCliente();

            // Unbind from the service
            cordova.getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    Messenger mService = null;
    boolean mBound;

    @Override
    public void onDestroy() {
        detenerServicio();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Se obtiene el Messenger para comunicarse con el servicio,
            // se registra este cliente y se solicita iniciar la VPN.
            mService = new Messenger(service);

            // onServiceDisconnected runs only when the service process dies, not on unbindService.
            mBound = true;

            // Registering before the start request makes sure this client is in the list when the
            // service answers with forward state.
            registraCliente();

            msgIniciarVpn();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    //Guarda si hay un forward en ejecución
    boolean estaForwardActivo = false;
    //Guarda el puerto y la ip local del forward
    int iForwardPuertoLocal = 0;
    String strForwardIpLocal = "";

    private void actualizaEstadoForward(boolean forwardActivo, Bundle mensajeEntrante) {

        estaForwardActivo = forwardActivo;
        // A null Bundle keeps the previous port and IP.
        if(mensajeEntrante != null){
            iForwardPuertoLocal = mensajeEntrante.getInt("iPuerto");
            strForwardIpLocal = mensajeEntrante.getString("strIp");
        }
    }

    private void registraCliente() {

        if (mService != null) {
            Message msg = Message.obtain(null, ServicioVPN.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;

            try {
                mService.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    private void desregistraCliente() {

        if (mService != null) {
            Message msg = Message.obtain(null, ServicioVPN.MSG_UNREGISTER_CLIENT);
            msg.replyTo = mMessenger;

            try {
                mService.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    private void msgReintentaConectar() {
        if (mService != null) {
            Message msg = Message.obtain(null, ServicioVPN.MSG_REINTENTA_CONECTAR);

            try {
                mService.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    private void msgIniciarVpn() {

        if (mService != null) {

            try {
                Bundle myBundle = new Bundle();
                myBundle.putString("strNombreRed", nombreRed);
                myBundle.putString("strId",id);
                myBundle.putString("strPassword",password);
                myBundle.putInt("iPuerto",puertoServidor);

                mService.send(Message.obtain(null, ServicioVPN.MSG_INICIAR_VPN, myBundle));
            } catch (RemoteException e) {

            }
        }
    }
}
