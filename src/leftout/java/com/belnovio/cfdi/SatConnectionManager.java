package com.belnovio.cfdi;

import com.belnovio.aux.cancel.CfdiCanceller;
import com.belnovio.aux.cancel.SatConnection;
import com.belnovio.aux.cancel.SatConnection2;
import com.belnovio.aux.cancel.SatFielCfdiConnection;
import com.belnovio.aux.cancel.SatPasswordCfdiConnection;

import java.io.File;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase para almacenar y abstraer una conexion al SAT y sus respectivos datos de sesión.
 */

public class SatConnectionManager implements Runnable {

    //El tiempo de vida máximo en caso de no haber transacciones será de 10 minutos.
    //La idea es cerrar las Conexiones en caso de no ser utilizadas

    //El manejador de bloqueos
    Object lock = new Object();

    //Generador de llaves de conexión
    private static final SecureRandom keyGenerator = new SecureRandom();

    //Los elementos conectados al SAT por llave
    Map<String, SatConnection> connections = new HashMap<>();

    //Los datos de sesión de la conexion al SAT por llave
    Map<String, TaxLabels> sessions = new HashMap<>();

    //El hilo se inicia en background para realizar el trabjo de eliminar las llaves (de conexiones, de sesiones)
    //que ya no sean utilizadas
    Thread cleanupThread = new Thread(this);

    /**
     * Each instance starts its own cleanup thread. It is a daemon so it does not keep the JVM
     * alive, and its loop has no exit, so it runs until the JVM stops.
     */
    public SatConnectionManager() {
        cleanupThread.setName("SatManager");
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    //Cada 10 minutos se hará el cleanup, para ver si hay conecciones que expiraron
    public void run() {
        // connections and sessions are only touched under lock, and entries are added and removed
        // in pairs, so every key in connections has a session.
        while (true) {
            try {
                synchronized (lock) {
                    //Obteniendo el system date
                    Date now = new Date();
                    //Obteniendo la lista de llaves registradas
                    List<String> removables = new ArrayList<>();
                    // Keys are copied first so that removing entries does not modify the map being
                    // iterated, which would throw ConcurrentModificationException.
                    for (String key : connections.keySet()) {
                        removables.add(key);
                    }
                    //Eliminando las llaves a los objetos que ya no se utilizaron.
                    for (String key : removables) {
                        // An entry idle for more than 600000 ms (10 minutes) at sweep time is
                        // closed. Sweeps are also 10 minutes apart, so an idle connection can live
                        // nearly 20 minutes: last used at 0:01, it is kept at the 0:10 sweep (9
                        // min idle) and closed at the 0:20 sweep (19 min).
                        TaxLabels sessionInfo = sessions.get(key);
                        //10 minutos, 600,000
                        if (now.getTime() - sessionInfo.lastAccess.getTime() > 600000L) {
                            SatConnection connection = connections.remove(key);
                            connection.close();
                            sessions.remove(key);
                        }
                    }
                }
                // Sleeping outside the lock lets other callers work during the wait.
                Thread.sleep(600000L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the key that callers pass to getConnection and closeConnection. Files are read and
     * the key loaded outside the lock, so slow I/O does not block other sessions. An exception
     * before the final put leaves nothing registered.
     */
    public String openConnection(String rfc, File pemCertFile, File pemKeyFile, String pemKeyPwd, String password, boolean isEmisor, boolean forCancel) {
        String activeKey = newActiveKey();
        synchronized (lock) {
            // Regenerates until the key is not in use; with 128 random bits a repeat is
            // practically never seen.
            while (connections.containsKey(activeKey)) {
                activeKey = newActiveKey();
            }
        }
        byte[] cer = CryptoUtil.readBytes(pemCertFile);
        cer = CryptoUtil.normalizeCertificate(cer);
        String stringCer = CryptoUtil.encodeCertificate(cer);
        PrivateKey key = CryptoUtil.loadPrivateKey(pemKeyFile, pemKeyPwd);
        CfdiCanceller connection = null;
        // Non-emisor sessions use SatPasswordCfdiConnection. Emisor sessions use
        // SatFielCfdiConnection, or CfdiCanceller when forCancel is set.
        if (!isEmisor) {
            connection = new SatPasswordCfdiConnection(rfc);
        } else {
            if (!forCancel) {
                connection = new SatFielCfdiConnection(rfc);
            } else {
                connection = new CfdiCanceller(rfc, true);
            }
        }
        synchronized (lock) {
            connections.put(activeKey, connection);
            // The cast throws ClassCastException for a non-RSA key. lastAccess starts at the time
            // of opening.
            sessions.put(activeKey, new TaxLabels(this, new Date(), password, stringCer, (RSAPrivateKey) key));
        }
        return activeKey;
    }

    /**
     * 16 random bytes become 32 lowercase hex characters. %02x pads to two digits and treats
     * negative bytes as unsigned, e.g. 10 becomes "0a" and -1 becomes "ff".
     */
    private static String newActiveKey() {
        byte[] bytes = new byte[16];
        keyGenerator.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * An unknown or already expired key throws RuntimeException. Each call resets the idle timer,
     * and the returned wrapper is built under the lock from the stored credentials.
     */
    public SatConnection2 getConnection(String activeKey) {
        SatConnection conn = null;
        TaxLabels sesInfo = null;
        SatConnection2 result;
        synchronized (lock) {
            conn = connections.get(activeKey);
            if (conn == null) {
                throw new RuntimeException("La conexión al SAT no existe con el id: " + activeKey);
            }
            sesInfo = sessions.get(activeKey);
            sesInfo.lastAccess = new Date();
            result = new SatConnection2(conn, sesInfo.password,
                    sesInfo.certificate, sesInfo.privateKey);
        }
        return result;
    }

    /**
     * Throws for a key that is unknown, already closed, or removed by the cleanup sweep. Otherwise
     * the connection is closed and both entries are dropped under the lock.
     */
    public void closeConnection(String activeKey) {
        synchronized (lock) {
            SatConnection conn = connections.remove(activeKey);
            if (conn == null) {
                throw new RuntimeException("La conexión al SAT no existe con el id: " + activeKey);
            }
            conn.close();
            sessions.remove(activeKey);
        }
    }

}
