package com.priretra.vpn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the plugin in its host with the steps in the property "acciones", separated by
 * ";", each "action JSON-args seconds-to-wait", e.g.
 * iniciarVpn ["red","id","clave",8080] 15; reconectarVpn [] 5; detenerVpn [] 5
 * Not part of the default test run: mvn test -Dtest=Ejemplo -Dacciones='...'
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

    @Test
    public void ejecutar() throws Exception {
        Anfitrion anfitrion = new Anfitrion();
        for (String paso : System.getProperty("acciones", "").split(";")) {
            paso = paso.trim();
            if (!paso.isEmpty()) {
                int finAccion = paso.indexOf(' ');
                int inicioEspera = paso.lastIndexOf(' ');
                anfitrion.ejecutar(paso.substring(0, finAccion), paso.substring(finAccion, inicioEspera));
                anfitrion.esperar(Long.parseLong(paso.substring(inicioEspera + 1)) * 1000);
            }
        }
        anfitrion.cerrar();
    }
}
