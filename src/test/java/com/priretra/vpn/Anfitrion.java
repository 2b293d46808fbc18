package com.priretra.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, which a Cordova app on Android does: it creates the plugin on an activity, calls
 * execute for each action and delivers every PluginResult; ServicioVPN is created when the plugin
 * binds it and destroyed when the plugin unbinds it, as Android does.
 */
class Anfitrion {

    final Application app = RuntimeEnvironment.getApplication();
    final ClienteVpn plugin = new ClienteVpn();
    ServiceController<ServicioVPN> servicio = null;
    boolean creado = false;

    Anfitrion() {
        AppCompatActivity actividad = Robolectric.buildActivity(AppCompatActivity.class).get();
        plugin.privateInitialize("ClienteVpn", new CordovaInterfaceImpl(actividad), null, null);
    }

    /** A Cordova callback that prints and keeps each result as it arrives. */
    static class Respuesta extends CallbackContext {
        final List<PluginResult> resultados = new ArrayList<>();

        Respuesta(String accion) {
            super(accion, null);
        }

        @Override
        public void sendPluginResult(PluginResult resultado) {
            resultados.add(resultado);
            System.out.println(getCallbackId() + ": " + PluginResult.Status.values()[resultado.getStatus()]
                    + " " + resultado.getMessage());
        }
    }

    /** Calls the action as Cordova does: false from execute is its invalid action. */
    Respuesta ejecutar(String accion, String args) throws JSONException {
        ShadowApplication aplicacion = shadowOf(app);
        if (servicio == null) {
            // Robolectric takes the binder when bindService is called, so it is handed over first.
            servicio = Robolectric.buildService(ServicioVPN.class);
            aplicacion.setComponentNameAndServiceForBindService(
                    new ComponentName(app, ServicioVPN.class), servicio.get().onBind(null));
        }
        Respuesta respuesta = new Respuesta(accion);
        if (!plugin.execute(accion, new JSONArray(args), respuesta)) {
            respuesta.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        if (!creado && !aplicacion.getBoundServiceConnections().isEmpty()) {
            servicio.create();
            creado = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (creado && aplicacion.getBoundServiceConnections().isEmpty()) {
            cerrar();
        }
        return respuesta;
    }

    /** Lets the messages flow for the given milliseconds. */
    void esperar(long ms) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < fin);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the service, as Android does when its last client unbinds. */
    void cerrar() {
        if (creado) {
            servicio.destroy();
            creado = false;
        }
        servicio = null;
    }
}
