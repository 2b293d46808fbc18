/*
 * Runs the Cordova plugin against real sockets: a relay process and a local echo server are
 * started once per class, and each test drives actions through a fresh Anfitrion and reads the
 * JSON results from the session callback. A working session yields Evento 2 first, then Evento 1
 * with the forward's address, and "hola" sent through that forward must come back from the echo
 * server. The last test skips the plugin and talks to ServicioVPN's Messenger directly, to check
 * client registration and that a second start does not open a new forward.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.priretra.vpn.Anfitrion.Respuesta;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClienteVpnTest {

    private static Process relay;
    /** The server that the VPN reaches: it echoes what it gets. */
    private static ServerSocket eco;
    private Anfitrion anfitrion;

    @BeforeClass
    public static void iniciarRelayYEco() throws Exception {
        String direccion = System.getenv("CLIENTEVPN_RELAY");
        String host = direccion.substring(0, direccion.lastIndexOf(':'));
        int puerto = Integer.parseInt(direccion.substring(direccion.lastIndexOf(':') + 1));
        // Only the port goes to the relay, which runs as single-file source on the same Java
        // installation; the host is used only by the readiness probe below.
        relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Relay.java",
                String.valueOf(puerto)).inheritIO().start();
        // Port 0 lets the system pick a free port; tests pass eco.getLocalPort() as the port the
        // VPN should reach.
        eco = new ServerSocket(0);
        new Thread(() -> {
            try {
                // The loop ends only when eco.close() after the tests makes accept throw.
                while (true) {
                    Socket conexion = eco.accept();
                    new Thread(() -> {
                        try (conexion) {
                            conexion.getInputStream().transferTo(conexion.getOutputStream());
                        } catch (IOException e) {
                            // The other side closed.
                        }
                    }).start();
                }
            } catch (IOException e) {
                // Closed after the tests.
            }
        }).start();
        // Polls every 100 ms until the relay accepts a connection; after 30 seconds the last
        // IOException fails the class setup. The probe sends no login line, so the relay drops it.
        for (long fin = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket prueba = new Socket(host, puerto)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > fin) {
                    throw e;
                }
            }
        }
    }

    @AfterClass
    public static void detenerRelayYEco() throws IOException {
        relay.destroy();
        eco.close();
    }

    @Before
    public void crearAnfitrion() {
        anfitrion = new Anfitrion();
    }

    @After
    public void cerrarServicio() {
        // Destroys the service if it was created, so the next test's Anfitrion binds a new one.
        anfitrion.cerrar();
    }

    /**
     * Builds iniciarVpn's arguments: args(5000) gives ["red","id","clave",5000], and args("\"x\"")
     * puts the string "x" where the port goes.
     */
    private static String args(Object puerto) {
        return "[\"red\",\"id\",\"clave\"," + puerto + "]";
    }

    private static JSONObject resultado(Respuesta respuesta, int i) throws Exception {
        return new JSONObject(respuesta.resultados.get(i).getMessage());
    }

    /** Lets messages flow until the condition holds, for 10 seconds at most. */
    private void esperarHasta(BooleanSupplier condicion) throws InterruptedException {
        // 200 rounds of about 50 ms give the 10 seconds; on timeout it returns quietly and the
        // caller's next read or assert fails.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            anfitrion.esperar(50);
        }
    }

    /** Lets messages flow until the callback holds n results, and returns the last one. */
    private JSONObject esperarResultado(Respuesta respuesta, int n) throws Exception {
        // If fewer than n results arrive, the get inside resultado throws
        // IndexOutOfBoundsException.
        esperarHasta(() -> respuesta.resultados.size() >= n);
        return resultado(respuesta, n - 1);
    }

    /** Sends "hola" through the forward and returns what comes back. */
    private static String pasarPorForward(JSONObject forward) throws Exception {
        try (Socket conexion = new Socket(forward.getString("forwardIp"), forward.getInt("forwardPuerto"))) {
            conexion.setSoTimeout(10000);
            conexion.getOutputStream().write("hola".getBytes());
            // Blocks until the four echoed bytes arrive, up to the 10-second read timeout.
            return new String(conexion.getInputStream().readNBytes(4));
        }
    }

    private Respuesta abrirForward() throws Exception {
        Respuesta sesion = anfitrion.ejecutar("iniciarVpn", args(eco.getLocalPort()));
        // The second result must be Evento 1, which carries forwardIp and forwardPuerto.
        assertEquals(1, esperarResultado(sesion, 2).getInt("Evento"));
        return sesion;
    }

    @Test
    public void iniciarVpnAbreUnForwardHastaElPuertoPedido() throws Exception {
        Respuesta sesion = abrirForward();
        assertEquals(2, resultado(sesion, 0).getInt("Evento"));
        JSONObject abierto = resultado(sesion, 1);
        assertEquals("true", abierto.getString("forwardActivo"));
        assertEquals("hola", pasarPorForward(abierto));

        // A second iniciarVpn while the forward is open must stay silent on its own callback.
        Respuesta segunda = anfitrion.ejecutar("iniciarVpn", args(eco.getLocalPort()));
        anfitrion.esperar(200);
        assertTrue(segunda.resultados.isEmpty());
    }

    @Test
    public void iniciarVpnConArgsErroneosDaErrorYLaSiguienteLlamadaArranca() throws Exception {
        // One argument list lacks the port and the other has a non-numeric one; both must give the
        // same error without blocking the next start.
        for (String erroneos : new String[] {"[\"red\",\"id\",\"clave\"]", args("\"x\"")}) {
            PluginResult error = anfitrion.ejecutar("iniciarVpn", erroneos).resultados.get(0);
            assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
            assertEquals("\"Ocurri un error al iniciar la VPN\"", error.getMessage());
        }
        abrirForward();
    }

    @Test
    public void losEventosDeLaLibreriaLleganAlCallbackDeLaSesion() throws Exception {
        Respuesta sesion = abrirForward();
        // Events are raised straight on the service's library object, standing in for the
        // library's own notifications.
        VPNPriretra libreria = anfitrion.servicio.get().objVpn;
        libreria.notificaEvento(ServicioVPN.MSG_FORWARD_CLOSE, "");
        libreria.notificaEvento(ServicioVPN.MSG_FIN_INTENTOS_BUSCADOR, "");
        JSONObject cerrado = esperarResultado(sesion, 3);
        assertEquals(2, cerrado.getInt("Evento"));
        assertEquals("false", cerrado.getString("forwardActivo"));
        assertEquals("{\"Evento\":3}", esperarResultado(sesion, 4).toString());
    }

    @Test
    public void reconectarVpnConElForwardAbiertoRepiteElEvento1() throws Exception {
        Respuesta sesion = abrirForward();
        // The action's own callback gets only a confirmation; the repeated Evento 1 goes to the
        // session callback and keeps the same port.
        Respuesta reconectar = anfitrion.ejecutar("reconectarVpn", "[]");
        assertEquals("\"Se ejecut el mtodo reconectarVpn\"", reconectar.resultados.get(0).getMessage());
        JSONObject otraVez = esperarResultado(sesion, 3);
        assertEquals(1, otraVez.getInt("Evento"));
        assertEquals(resultado(sesion, 1).getInt("forwardPuerto"), otraVez.getInt("forwardPuerto"));
    }

    @Test
    public void detenerVpnDesenlazaElServicioYCierraElForward() throws Exception {
        JSONObject abierto = resultado(abrirForward(), 1);
        // detenerVpn leaves no bound connection, so Anfitrion.ejecutar destroys the service, and
        // the forward port then refuses connections.
        Respuesta detener = anfitrion.ejecutar("detenerVpn", "[]");
        assertEquals("\"Se ejecut el mtodo detenerVpn\"", detener.resultados.get(0).getMessage());
        assertTrue(shadowOf(anfitrion.app).getBoundServiceConnections().isEmpty());
        assertThrows(ConnectException.class, () -> pasarPorForward(abierto));

        // The cached state comes first; the new forward follows.
        Respuesta otra = anfitrion.ejecutar("iniciarVpn", args(eco.getLocalPort()));
        // The second result of the new session carries the new forward.
        assertEquals("hola", pasarPorForward(esperarResultado(otra, 2)));
    }

    @Test
    public void unaAccionDesconocidaNoSeEjecuta() throws Exception {
        // Calls execute directly, so Anfitrion does not turn the false into an INVALID_ACTION
        // result.
        assertFalse(anfitrion.plugin.execute("pausarVpn", new JSONArray(), new Respuesta("pausarVpn")));
    }

    private static Messenger cliente(List<Integer> recibidos) {
        // Each incoming message's what is recorded on the main looper; add returns true, so the
        // message counts as handled.
        return new Messenger(new Handler(Looper.getMainLooper(), mensaje -> recibidos.add(mensaje.what)));
    }

    private static void enviar(Messenger destino, int what, Messenger replyTo, Bundle datos) throws Exception {
        // The Bundle travels as the message's obj, not as its data.
        Message mensaje = Message.obtain(null, what, datos);
        mensaje.replyTo = replyTo;
        destino.send(mensaje);
    }

    @Test
    public void elServicioAvisaACadaClienteRegistradoYNoArrancaDosVeces() throws Exception {
        // This service is built here rather than through Anfitrion, so it must be destroyed at the
        // end; anfitrion is used only to run the main looper.
        ServiceController<ServicioVPN> controlador = Robolectric.buildService(ServicioVPN.class).create();
        ServicioVPN servicio = controlador.get();
        Messenger alServicio = new Messenger(servicio.onBind(null));
        List<Integer> a = new ArrayList<>(), b = new ArrayList<>(), desregistrado = new ArrayList<>();
        Messenger fuera = cliente(desregistrado);
        for (Messenger registrado : List.of(cliente(a), cliente(b), fuera)) {
            enviar(alServicio, ServicioVPN.MSG_REGISTER_CLIENT, registrado, null);
        }
        // The third client unregisters before the start, so it must receive nothing.
        enviar(alServicio, ServicioVPN.MSG_UNREGISTER_CLIENT, fuera, null);
        Bundle inicio = new Bundle();
        inicio.putString("strNombreRed", "red");
        inicio.putString("strId", "id");
        inicio.putString("strPassword", "clave");
        inicio.putInt("iPuerto", eco.getLocalPort());
        enviar(alServicio, ServicioVPN.MSG_INICIAR_VPN, null, inicio);
        esperarHasta(() -> !a.isEmpty());
        // The forward port is kept to show that the second start request does not open a new
        // forward.
        int puerto = servicio.objVpn.GetForwardPuertoLocal();

        enviar(alServicio, ServicioVPN.MSG_INICIAR_VPN, null, inicio);
        servicio.objVpn.notificaEvento(ServicioVPN.MSG_FIN_INTENTOS_BUSCADOR, "");
        anfitrion.esperar(100);
        assertEquals(puerto, servicio.objVpn.GetForwardPuertoLocal());
        // Each registered client expects what 1 once per start request and then 3 from the
        // search-end event.
        assertEquals(List.of(1, 1, 3), a);
        assertEquals(List.of(1, 1, 3), b);
        assertTrue(desregistrado.isEmpty());
        controlador.destroy();
    }
}
