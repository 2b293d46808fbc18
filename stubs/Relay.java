/*
 * Stand-in for the relay server that the native library stand-in (stubs/ClienteVpn.c) logs in to,
 * not the real server. Run as: java stubs/Relay.java PORT
 * For each connection it reads the login line "usuario clave puerto", connects to that port on
 * 127.0.0.1 (this machine stands for the remote network), answers "OK" and pipes bytes both ways
 * until either side closes; when the port can't be reached it closes without answering. It checks
 * no password or licence.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Relay {

    public static void main(String[] args) throws IOException {
        try (ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Relay escuchando en el puerto " + servidor.getLocalPort());
            while (true) {
                Socket cliente = servidor.accept();
                new Thread(() -> atender(cliente)).start();
            }
        }
    }

    static void atender(Socket cliente) {
        try (cliente) {
            InputStream entrada = cliente.getInputStream();
            StringBuilder login = new StringBuilder();
            for (int c; (c = entrada.read()) >= 0 && c != '\n'; ) {
                login.append((char) c);
            }
            String[] campos = login.toString().trim().split(" ");
            try (Socket destino = new Socket("127.0.0.1", Integer.parseInt(campos[campos.length - 1]))) {
                cliente.getOutputStream().write("OK\n".getBytes());
                new Thread(() -> copiar(destino, cliente)).start();
                copiar(cliente, destino);
            }
        } catch (IOException | RuntimeException e) {
            // A login without a reachable port closes the connection without an answer.
        }
    }

    /** Copies until one side closes, then closes both so the other direction ends too. */
    static void copiar(Socket de, Socket a) {
        try {
            de.getInputStream().transferTo(a.getOutputStream());
        } catch (IOException e) {
            // Either side closed.
        } finally {
            try {
                de.close();
                a.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
