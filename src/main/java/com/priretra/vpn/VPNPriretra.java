/*
 * Bridges the native VPN functions and ServicioVPN: the constructor wraps the service's binder in
 * a Messenger, and notificaEvento relays an event code as a bare Message, dropping the detail
 * string. ServicioVPN loads the native library in onCreate, before calling these methods.
 */
package com.priretra.vpn;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

//Clase VPN
public class VPNPriretra {

    /**
     * Stays null for a null binder, and then events are silently dropped.
     */
    Messenger mServicio = null;
    ///////////////////////////
    //CONSTRUCTOR
    ///////////////////////////
    public VPNPriretra(IBinder binder) {

        if(binder != null) {
            mServicio = new Messenger(binder);
        }
    }
    ///////////////////////////
    //EVENTOS
    ///////////////////////////
    public void notificaEvento(int iEvento, String strDetalle){
        //Informa al servicio del nuevo evento
        enviaEvento(iEvento);
    }

    void enviaEvento(int iEvento) {
        //Se envia el evento al servicio
        if(mServicio != null) {
            try {
                // The service reads only what, passing codes 1 to 3 on to its clients; failed
                // sends are ignored.
                mServicio.send(Message.obtain(null, iEvento));
            } catch (RemoteException e) {
            }
        }

    }

    ///////////////////////////
    //FUNCIONES DE C
    ///////////////////////////
    public native void iniciarVpn(String strUsuario, String strClave, int iPuerto, String strLicencia, String strServidor, int iPuertoServidor);
    /**
     * ServicioVPN calls this before iniciarVpn, with 20, 5, 5 and 40000.
     */
    public native void configurarObjetoVpn(int iIntentosConexion, int iSegundosConexion, int iSegundosPausaConexion, int iMSReconexion);
    public native void ReintentaConectar();
    public native void desconectar();
    public native void iniForward();
    public native boolean EstaForwardEnEjecucion();
    public native int GetForwardPuertoLocal();
    public native String GetForwardIpLocal();
}//Fin de Clase VPN
