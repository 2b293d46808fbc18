/*
 * Stand-in for the native VPN library "ClienteVpn" that VPNPriretra calls (its C side), not the
 * real library. It logs in to a relay over TCP, opens a forward on 127.0.0.1 at a port the system
 * picks and pipes each connection accepted there through a new relay connection. Events go back
 * through VPNPriretra.notificaEvento. The environment variable CLIENTEVPN_RELAY (host:port)
 * points it at a relay; unset, the server handed to iniciarVpn is used. It checks no licence.
 * Login line: "usuario clave puerto\n"; the relay answers "OK\n".
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MSG_FORWARD_OPEN 1
#define MSG_FORWARD_CLOSE 2
#define MSG_FIN_INTENTOS_BUSCADOR 3

static JavaVM *jvm;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static jobject objeto;                 /* el VPNPriretra que llamó a iniciarVpn */
static int intentos, segundosConexion, segundosPausa, msReconexion;
static char login[1024], servidor[256], puertoServidor[16];
static int sesion;                     /* cambia al iniciar y al desconectar: los hilos de otra sesión terminan */
static int buscando;                   /* un hilo de la sesión busca el relay o tiene el forward abierto */
static int escucha = -1, relay = -1;   /* el forward y la primera conexión al relay */

static int vigente(int s) {
    pthread_mutex_lock(&mutex);
    int sigue = s == sesion;
    pthread_mutex_unlock(&mutex);
    return sigue;
}

/* Espera ms milisegundos; devuelve 0 si la sesión terminó entretanto. */
static int esperar(int s, int ms) {
    for (; ms > 0 && vigente(s); ms -= 100) {
        usleep((ms < 100 ? ms : 100) * 1000);
    }
    return vigente(s);
}

static void notificar(JNIEnv *env, int s, int evento, const char *detalle) {
    (*env)->PushLocalFrame(env, 8);
    pthread_mutex_lock(&mutex);
    jobject obj = s == sesion ? (*env)->NewLocalRef(env, objeto) : NULL;
    pthread_mutex_unlock(&mutex);
    if (obj != NULL) {
        jmethodID metodo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj),
                                               "notificaEvento", "(ILjava/lang/String;)V");
        (*env)->CallVoidMethod(env, obj, metodo, evento, (*env)->NewStringUTF(env, detalle));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
    }
    (*env)->PopLocalFrame(env, NULL);
}

static int enviar(int fd, const char *datos, ssize_t n) {
    for (ssize_t escritos; n > 0; datos += escritos, n -= escritos) {
        if ((escritos = send(fd, datos, n, MSG_NOSIGNAL)) <= 0) {
            return 0;
        }
    }
    return 1;
}

/* Conexión nueva al relay con el login de la sesión; -1 si no contesta OK a tiempo. */
static int conectarRelay(void) {
    struct addrinfo pista = {.ai_socktype = SOCK_STREAM}, *dir;
    if (getaddrinfo(servidor, puertoServidor, &pista, &dir) != 0) {
        return -1;
    }
    int fd = socket(dir->ai_family, SOCK_STREAM, 0);
    struct timeval limite = {segundosConexion, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &limite, sizeof limite);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &limite, sizeof limite);
    char respuesta[3];
    int conectado = connect(fd, dir->ai_addr, dir->ai_addrlen) == 0
                    && enviar(fd, login, strlen(login))
                    && recv(fd, respuesta, 3, MSG_WAITALL) == 3
                    && memcmp(respuesta, "OK\n", 3) == 0;
    freeaddrinfo(dir);
    if (!conectado) {
        close(fd);
        return -1;
    }
    return fd;
}

/* Pasa los bytes de una conexión del forward y su conexión al relay en ambos sentidos. */
static void *tuberia(void *arg) {
    int *par = arg;
    struct pollfd fds[2] = {{par[0], POLLIN, 0}, {par[1], POLLIN, 0}};
    char datos[8192];
    for (int abierta = 1; abierta && vigente(par[2]) && poll(fds, 2, 100) >= 0;) {
        for (int i = 0; i < 2 && abierta; i++) {
            if (fds[i].revents) {
                ssize_t n = recv(fds[i].fd, datos, sizeof datos, 0);
                abierta = n > 0 && enviar(fds[1 - i].fd, datos, n);
            }
        }
    }
    close(par[0]);
    close(par[1]);
    free(par);
    return NULL;
}

/* Atiende el forward hasta que el relay cierra la primera conexión o la sesión termina. */
static void atenderForward(int s, int l, int fd) {
    struct pollfd fds[2] = {{l, POLLIN, 0}, {fd, POLLIN, 0}};
    char datos[256];
    while (vigente(s) && poll(fds, 2, 100) >= 0) {
        if (fds[1].revents && recv(fd, datos, sizeof datos, 0) <= 0) {
            return;
        }
        if (fds[0].revents) {
            int cliente = accept(l, NULL, NULL);
            if (cliente < 0) {
                return;
            }
            int *par = malloc(3 * sizeof(int));
            par[0] = cliente;
            par[2] = s;
            if ((par[1] = conectarRelay()) < 0) {
                close(cliente);
                free(par);
                continue;
            }
            pthread_t hilo;
            pthread_create(&hilo, NULL, tuberia, par);
            pthread_detach(hilo);
        }
    }
}

/* Toma la búsqueda si nadie la tiene; se llama con el mutex tomado. */
static int tomarBusqueda(int s) {
    int libre = s == sesion && !buscando;
    if (libre) {
        buscando = 1;
    }
    return libre;
}

static void *buscador(void *arg) {
    int s = (int) (intptr_t) arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    int sigue;
    do {
        int fd = -1;
        for (int i = 0; i < intentos && fd < 0 && (i == 0 || esperar(s, segundosPausa * 1000)); i++) {
            fd = conectarRelay();
        }
        if (fd < 0) {
            pthread_mutex_lock(&mutex);
            if (s == sesion) {
                buscando = 0;
            }
            pthread_mutex_unlock(&mutex);
            notificar(env, s, MSG_FIN_INTENTOS_BUSCADOR, "Terminaron los intentos del buscador");
            break;
        }
        struct sockaddr_in dir = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
        int l = socket(AF_INET, SOCK_STREAM, 0);
        bind(l, (struct sockaddr *) &dir, sizeof dir);
        listen(l, 16);
        pthread_mutex_lock(&mutex);
        if (s == sesion) {
            escucha = l;
            relay = fd;
        }
        pthread_mutex_unlock(&mutex);
        notificar(env, s, MSG_FORWARD_OPEN, "Forward abierto");
        atenderForward(s, l, fd);
        pthread_mutex_lock(&mutex);
        if (s == sesion) {
            escucha = relay = -1;
            buscando = 0;
        }
        pthread_mutex_unlock(&mutex);
        close(l);
        close(fd);
        notificar(env, s, MSG_FORWARD_CLOSE, "Forward cerrado");
        sigue = esperar(s, msReconexion);
        pthread_mutex_lock(&mutex);
        sigue = sigue && tomarBusqueda(s);
        pthread_mutex_unlock(&mutex);
    } while (sigue);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void lanzarBuscador(int s) {
    pthread_t hilo;
    pthread_create(&hilo, NULL, buscador, (void *) (intptr_t) s);
    pthread_detach(hilo);
}

/* Termina la sesión: cierra el forward y la primera conexión; se llama con el mutex tomado. */
static void terminarSesion(void) {
    sesion++;
    buscando = 0;
    if (escucha >= 0) {
        shutdown(escucha, SHUT_RDWR);
        shutdown(relay, SHUT_RDWR);
    }
    escucha = relay = -1;
}

JNIEXPORT void JNICALL Java_com_priretra_vpn_VPNPriretra_configurarObjetoVpn(
        JNIEnv *env, jobject obj, jint iIntentosConexion, jint iSegundosConexion,
        jint iSegundosPausaConexion, jint iMSReconexion) {
    pthread_mutex_lock(&mutex);
    intentos = iIntentosConexion;
    segundosConexion = iSegundosConexion;
    segundosPausa = iSegundosPausaConexion;
    msReconexion = iMSReconexion;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_priretra_vpn_VPNPriretra_iniciarVpn(
        JNIEnv *env, jobject obj, jstring strUsuario, jstring strClave, jint iPuerto,
        jstring strLicencia, jstring strServidor, jint iPuertoServidor) {
    const char *usuario = (*env)->GetStringUTFChars(env, strUsuario, NULL);
    const char *clave = (*env)->GetStringUTFChars(env, strClave, NULL);
    const char *nombreServidor = (*env)->GetStringUTFChars(env, strServidor, NULL);
    const char *relayConfigurado = getenv("CLIENTEVPN_RELAY");
    const char *dosPuntos = relayConfigurado ? strrchr(relayConfigurado, ':') : NULL;
    (*env)->GetJavaVM(env, &jvm);
    pthread_mutex_lock(&mutex);
    terminarSesion();
    snprintf(login, sizeof login, "%s %s %d\n", usuario, clave, iPuerto);
    if (dosPuntos != NULL) {
        snprintf(servidor, sizeof servidor, "%.*s", (int) (dosPuntos - relayConfigurado), relayConfigurado);
        snprintf(puertoServidor, sizeof puertoServidor, "%s", dosPuntos + 1);
    } else {
        snprintf(servidor, sizeof servidor, "%s", nombreServidor);
        snprintf(puertoServidor, sizeof puertoServidor, "%d", iPuertoServidor);
    }
    if (objeto != NULL) {
        (*env)->DeleteGlobalRef(env, objeto);
    }
    objeto = (*env)->NewGlobalRef(env, obj);
    tomarBusqueda(sesion);
    lanzarBuscador(sesion);
    pthread_mutex_unlock(&mutex);
    (*env)->ReleaseStringUTFChars(env, strUsuario, usuario);
    (*env)->ReleaseStringUTFChars(env, strClave, clave);
    (*env)->ReleaseStringUTFChars(env, strServidor, nombreServidor);
}

JNIEXPORT void JNICALL Java_com_priretra_vpn_VPNPriretra_ReintentaConectar(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&mutex);
    if (tomarBusqueda(sesion)) {
        lanzarBuscador(sesion);
    }
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_priretra_vpn_VPNPriretra_desconectar(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&mutex);
    terminarSesion();
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jboolean JNICALL Java_com_priretra_vpn_VPNPriretra_EstaForwardEnEjecucion(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&mutex);
    jboolean abierto = escucha >= 0;
    pthread_mutex_unlock(&mutex);
    return abierto;
}

/* La dirección del forward, leída del socket; 0 si no hay forward abierto. */
static int direccionForward(struct sockaddr_in *dir) {
    socklen_t n = sizeof *dir;
    pthread_mutex_lock(&mutex);
    int abierto = escucha >= 0 && getsockname(escucha, (struct sockaddr *) dir, &n) == 0;
    pthread_mutex_unlock(&mutex);
    return abierto;
}

JNIEXPORT jint JNICALL Java_com_priretra_vpn_VPNPriretra_GetForwardPuertoLocal(JNIEnv *env, jobject obj) {
    struct sockaddr_in dir;
    return direccionForward(&dir) ? ntohs(dir.sin_port) : 0;
}

JNIEXPORT jstring JNICALL Java_com_priretra_vpn_VPNPriretra_GetForwardIpLocal(JNIEnv *env, jobject obj) {
    struct sockaddr_in dir;
    char ip[INET_ADDRSTRLEN] = "";
    if (direccionForward(&dir)) {
        inet_ntop(AF_INET, &dir.sin_addr, ip, sizeof ip);
    }
    return (*env)->NewStringUTF(env, ip);
}
