package com.priretra.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Bound-only service: it has no onStartCommand and runs while clients are bound.
 */
public class ServicioVPN extends Service  {

    String LOG_TAG = "demoServicio";
    VPNPriretra objVpn = null;
    boolean vpnActiva = false;

    //Necesarios para enviar mensajes
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Lista de los clientes.
    /**
     * Codes 1 to 3 come from the VPN library through VPNPriretra; 11 to 14 come from plugin clients.
     */
    public static final int MSG_FORWARD_OPEN = 1;
    public static final int MSG_FORWARD_CLOSE = 2;
    public static final int MSG_FIN_INTENTOS_BUSCADOR = 3;
    public static final int MSG_REGISTER_CLIENT = 11;
    public static final int MSG_UNREGISTER_CLIENT = 12;
    public static final int MSG_REINTENTA_CONECTAR = 13;
    public static final int MSG_INICIAR_VPN = 14;

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "Service onBind");
        return mMessenger.getBinder();
    }
    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "Service onCreate");
        // The native library must be loaded before any native VPNPriretra method is called.
        iniciarLibreriaVpn();

    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "Service onDestroy");
        detenerVpn();
    }

    void iniciarVpn(String strUsuario, String strClave, int iPuerto) {

        Log.i(LOG_TAG, strUsuario);

        if (objVpn == null) {
            // The library gets this service's own Messenger, so its events come back through
            // IncomingHandler.
            objVpn = new VPNPriretra(mMessenger.getBinder());
        }

        // A start request while active does not reconnect; it only replays the current forward
        // state to every registered client.
        if (!vpnActiva) {
            // In parameter order: 20 connection attempts, 5 s connect time, 5 s pause between
            // attempts, 40000 ms before reconnecting.
            objVpn.configurarObjetoVpn(20, 5, 5, 40000);
            objVpn.iniciarVpn(strUsuario, strClave , iPuerto, "LicenciaValida", "relay.example", 80);
            vpnActiva = true;

        } else {
            //Se informa a las apps cuales puertos permiten conexiones
            if (objVpn.EstaForwardEnEjecucion()) {
                enviaEstadoForward(MSG_FORWARD_OPEN);
            } else {
                enviaEstadoForward(MSG_FORWARD_CLOSE);
            }

        }
    }

    void detenerVpn(){
        if(objVpn != null) {
            objVpn.desconectar();
            // objVpn is kept, so a later start reconfigures and restarts the same object.
            vpnActiva = false;
        }
    }

    private void reintentaConectar() {

        if(objVpn != null) {
            if (objVpn.EstaForwardEnEjecucion()) {
                //Se informa a las apps cuales puertos permiten conexiones
                enviaEstadoForward(MSG_FORWARD_OPEN);
            } else {
                // A retry happens only with no forward running; otherwise clients are just told
                // the forward is open.
                objVpn.ReintentaConectar();
            }
        }
    }

    void iniciarLibreriaVpn(){
        System.loadLibrary("ClienteVpn");
    }

    //VPN - Recibe mensajes de la libreria VPN y de las apps cliente
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message mensajeRecibido) {

            switch (mensajeRecibido.what) {
                case MSG_FORWARD_OPEN://Msg desde libreria VPN
                    enviaEstadoForward(mensajeRecibido.what);
                    break;
                case MSG_FORWARD_CLOSE://Msg desde libreria VPN
                    enviaEstadoForward(mensajeRecibido.what);
                    break;
                case MSG_FIN_INTENTOS_BUSCADOR://Msg desde libreria VPN
                    enviaEvento(mensajeRecibido.what);
                    break;
                case MSG_REGISTER_CLIENT://Msg desde app cliente
                    registraCliente(mensajeRecibido);
                    break;
                case MSG_UNREGISTER_CLIENT://Msg desde app cliente
                    desregistraCliente(mensajeRecibido);
                    break;
                case MSG_REINTENTA_CONECTAR://Msg desde app cliente
                    reintentaConectar();
                    break;
                case MSG_INICIAR_VPN://Msg desde app cliente
                    //Obtiene Bundle de mensaje recibido
                    Bundle mensajeEntrante = (Bundle) mensajeRecibido.obj;
                    msgIniciarVpn(mensajeEntrante);
                    break;
                default:
                    super.handleMessage(mensajeRecibido);
            }
        }
    }

    private void msgIniciarVpn(Bundle mensajeEntrante) {

        if(mensajeEntrante != null) {

            String nombreRed = mensajeEntrante.getString("strNombreRed");
            String id = mensajeEntrante.getString("strId");
            String password = mensajeEntrante.getString("strPassword");
            int puertoServidor = mensajeEntrante.getInt("iPuerto");

            //Inicia la VPN
            iniciarVpn(nombreRed + id, password, puertoServidor);
        }
    }

    private void registraCliente(Message mensajeRecibido) {

        if (mensajeRecibido.replyTo != null) {
            // Duplicates are not filtered; a client registered twice gets each event twice, and
            // one unregister removes only one entry.
            mClients.add(mensajeRecibido.replyTo);
        }
    }

    private void desregistraCliente(Message mensajeRecibido) {

        if (mensajeRecibido.replyTo != null) {
            mClients.remove(mensajeRecibido.replyTo);
        }
    }

    private void enviaEstadoForward(int iEvento) {

        //Se obtiene el puerto y la ip que el cliente debe usar para conectarse
        int iPuerto = objVpn.GetForwardPuertoLocal();
        String strIp = objVpn.GetForwardIpLocal();

        //Creamos el Bundle
        Bundle myBundle = new Bundle();
        myBundle.putInt("iPuerto",iPuerto);
        myBundle.putString("strIp",strIp);

        //Se envia el evento a los clientes registrados
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, iEvento,myBundle));

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    private void enviaEvento(int iEvento) {

        //Se envia el evento a los clientes registrados
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, iEvento));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }
}
