/*
 * Keeps SAT sessions keyed by random string ids. openSession loads the certificate and key,
 * creates a stamping or cancellation session and stores it with its SessionData. getConnection
 * returns a StampContext and refreshes the access time, and closeSession removes and closes a
 * session. A daemon thread started by the constructor wakes every ten minutes and closes sessions
 * idle for more than ten minutes. Both maps are read and changed only while holding lock.
 */
package com.belnovio.certs;

import com.belnovio.aux.auX.AuX.records.CfdiStamper;
import com.belnovio.aux.auX.AuX.records.SatCancelacion;
import com.belnovio.aux.auX.AuX.records.SatSession;
import com.belnovio.aux.auX.AuX.records.StampContext;

import java.io.File;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase que maneja conexiones al SAT
 *
 */
public class SatConnectionManager implements Runnable {

    /**
     * Monitor guarding sessions and sessionData, taken by the sweep and by every public method.
     */
    Object lock = new Object();
    Map<String, SatSession> sessions = new HashMap<>();
    Map<String, SessionData> sessionData = new HashMap<>();
    Thread thread = new Thread(this);
    private final SecureRandom random = new SecureRandom();

    /**
     * Inicializa una nueva instancia del administrador de conexiones al SAT
     */
    public SatConnectionManager() {

        this.thread.setName("SatManager");
        // As a daemon, the endless sweep loop does not keep the JVM from exiting.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                synchronized (this.lock) {
                    Date now = new Date();

                    // Keys are copied first so that entries can be removed from sessions without
                    // iterating over the map being changed.
                    List<String> removedSessions = new ArrayList<>();
                    for (String id : this.sessions.keySet()) {
                        removedSessions.add(id);
                    }

                    for (String satid : removedSessions) {
                        SessionData data = this.sessionData.get(satid);

                        // 600000 ms is ten minutes. Because the sweep also sleeps ten minutes, an
                        // idle session lives between ten and about twenty minutes. For example, a
                        // session last used at minute 0 survives a sweep at minute 9 and is closed
                        // by the sweep at minute 19.
                        if ((now.getTime() - data.lastAccess.getTime()) > 600000) {
                            var sat = this.sessions.remove(satid);
                            sat.close();
                            this.sessionData.remove(satid);
                        }
                    }
                }

                // Sleeping outside the synchronized block lets other callers use the maps between
                // sweeps.
                Thread.sleep(600000); // 10  minutos
            } catch (Exception e) {
                // Any exception, including an interrupt during the sleep, is printed and the loop
                // keeps running.
                e.printStackTrace();
            }
        }
    }

    /**
     * Abre una nueva sesión con el SAT
     *
     * @param rfc
     * @param cerFile
     * @param keyFile
     * @param password
     * @param cancellation
     * @param ownerTaxpayerId El RFC del contribuyente dueño de la conexión
     * @return El id con el que se podrá obtener la conexión
     */
    public String openSession(String rfc, File cerFile, File keyFile, String password, String ownerTaxpayerId, boolean cancellation) {

        // 32 random bytes encode to a 43-character URL-safe Base64 string. The loop draws again
        // only if the id clashes with an open one.
        String id = newSessionId();
        synchronized (this.lock) {
            while (this.sessions.containsKey(id)) {
                id = newSessionId();
            }
        }

        // Certificate and key are loaded outside the lock, so reading the files does not block
        // other callers. A failure here throws before anything is stored.
        var cert = CertificateUtils.loadCertificate(cerFile);
        String certificate = CertificateUtils.removeWhitespace(CertificateUtils.encodeCertificate(cert));
        PrivateKey pk = CertificateUtils.loadPrivateKey(keyFile, password);

        // false opens a stamping session (CfdiStamper), and true opens a cancellation session.
        SatCancelacion sat = (!cancellation)
                ? new CfdiStamper(rfc)
                : new SatCancelacion(rfc, true);

        synchronized (this.lock) {
            this.sessions.put(id, sat);
            // The private key must be RSA for this cast. The record starts with the current time
            // as its last access.
            this.sessionData.put(id, new SessionData(this, new Date(), ownerTaxpayerId, certificate, (RSAPrivateKey) pk));
        }
        return id;
    }

    private String newSessionId() {
        byte[] bytes = new byte[32];
        this.random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Obtiene la conexión abierta con el identificador proporcionado
     *
     * @param id
     * @return La conexión al SAT
     */
    public StampContext getConnection(String id) {
        synchronized (this.lock) {
            SatSession sat = this.sessions.get(id);

            if (sat == null) {
                throw new RuntimeException("La conexión al SAT no existe con el id: " + id);
            }

            SessionData data = this.sessionData.get(id);
            // Each lookup resets the idle timer, so a session in steady use is never swept.
            data.lastAccess = new Date();
            return new StampContext(sat, data.taxpayerId, data.certificate, data.privateKey);
        }
    }

    /**
     * Cierra la sesión al SAT
     *
     * @param id El identificador de la sesión
     */
    public void closeSession(String id) {
        synchronized (this.lock) {
            SatSession sat = this.sessions.remove(id);

            // An unknown, already closed or swept id throws instead of being ignored.
            if (sat == null) {
                throw new RuntimeException("La conexión al SAT no existe con el id: " + id);
            }

            sat.close();
            this.sessionData.remove(id);
        }
    }
}
