/*
 * Keeps a WebSocket client connection to a server whose host and port come from the
 * cofac.http.server and cofac.http.port system properties. Each JSON text message becomes a list
 * of SolicitudCancelacionDto, published as one AuthResultEvent in the Spring context. After
 * construction a daemon thread running ReconnectTask is started. connect builds a Jetty client
 * container, and onOpen attaches an EndpointMessageHandler that routes messages back to
 * handleMessage. A successful connect sets reconnectDelayMillis to 20 minutes and a failed connect
 * leaves container null; onClose, under lock, stops and clears the container, sets the delay to 10
 * seconds and interrupts the thread.
 */
package com.belnovio.cofac.connector;

import com.belnovio.cofac.event.AuthResultEvent;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.common.util.FormatUtils;

import java.net.URI;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RemoteClientEndpoint extends Endpoint implements ApplicationContextAware {

    /**
     * Monitor that onClose holds while it stops and clears container and resets the delay.
     */
    Object lock;
    private ApplicationContext applicationContext;
    private Thread thread;
    /**
     * Null before the first successful connect, after a failed connect and after onClose.
     */
    ClientContainer container;
    /**
     * Milliseconds: zero until the first successful connect, 20 * 60 * 1000 = 1,200,000 after one,
     * and 10 * 1000 = 10,000 after a close.
     */
    long reconnectDelayMillis;

    public RemoteClientEndpoint() {
        lock = new Object();
    }

    @Override
    public void setApplicationContext(ApplicationContext springContext) {
        applicationContext = springContext;
    }

    @PostConstruct
    public void startThread() {
        // Runs as a daemon so it does not hold the JVM open; onClose interrupts this thread.
        thread = new Thread(new ReconnectTask(this));
        thread.setName("CofacRemotoEndPointThread");
        thread.setDaemon(true);
        thread.start();
    }
    
    final void connect() {
        String server = System.getProperty("cofac.http.server");
        String port = System.getProperty("cofac.http.port");
        String url = "ws://" + server + ":" + port + "/websocket";
        // The pool's thread name carries this endpoint's hash code, telling its threads apart from
        // other clients' pools.
        String name = WebSocketClient.class.getSimpleName() + "@" + hashCode();
        // Exactly three threads, since the minimum and maximum are both 3.
        QueuedThreadPool threadPool = new QueuedThreadPool(3, 3);
        threadPool.setName(name);
        threadPool.setDaemon(true);
        // Jetty 9.4 leases a pool's threads to each selector (by default one for every two cores)
        // before it starts; one selector leaves the 3 threads enough. The client and its pool start
        // and stop with the container.
        HttpClient httpClient = new HttpClient(new HttpClientTransportOverHTTP(1), null);
        httpClient.setExecutor(threadPool);
        container = new ClientContainer(httpClient);
        container.addBean(httpClient, true);
        try {
            // If start fails, the container is stopped to release whatever did start, then
            // cleared; reconnectDelayMillis keeps its previous value.
            container.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                container.stop();
            }
            catch (Exception e2) {}
            container = null;
            return;
        }
        URI uri;
        try {
            uri = new URI(url);
            // Any failure here, including a malformed URI, stops and clears the container just
            // like a failed start.
            container.connectToServer(this, uri);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                container.stop();
            }
            catch (Exception e2) {}
            container = null;
            return;
        }
        // Reached only when start and connect both succeeded.
        this.reconnectDelayMillis = 20 * 60 * 1000;
    }

    public void onOpen(Session session, EndpointConfig config) {
        System.out.println("Client websocket connection open: " + session.getId());
        session.addMessageHandler(new EndpointMessageHandler(this));
    }
    
    final void handleMessage(final String data) {
        System.out.println("Client websocket message: " + data);
        try {
            // The message is one object keyed by index, e.g. {"0":{...},"1":{...}} has length 2,
            // so the keys "0" and "1" are read.
            org.json.JSONObject json = new org.json.JSONObject(data);
            ArrayList<SolicitudCancelacionDto> datas = new ArrayList<SolicitudCancelacionDto>();
            // entries are keyed by their index: "0", "1", ...
            for (int i = 0; i < json.length(); ++i) {
                // A missing index key or a missing required field throws, and the catch below
                // drops the whole message, so no event is published.
                JSONObject item = json.getJSONObject(Integer.toString(i));
                SolicitudCancelacionDto solicitud = new SolicitudCancelacionDto();
                solicitud.setId(item.getInt("id"));
                // serieFolio is the only field read with opt*, so it alone may be absent.
                solicitud.setSerieFolio(item.optString("serieFolio"));
                solicitud.setUuid(item.getString("uuid"));
                solicitud.setProveedorRfc(item.getString("proveedorRfc"));
                solicitud.setProveedor(item.getString("proveedor"));
                solicitud.setFechaExpedicion(FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, item.getString("fechaExp")));
                solicitud.setFechaSolicitud(FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, item.getString("fechaSol")));
                solicitud.setTotal(item.getBigDecimal("total"));
                solicitud.setStatus(item.getString("status"));
                datas.add(solicitud);
            }
            // Published once per message, carrying every entry, and only after all of them parsed.
            applicationContext.publishEvent(new AuthResultEvent(datas));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void onClose(Session session, CloseReason closeReason) {
        System.out.println("Client websocket connection close: " + session.getId());
        // Held so that stopping, clearing and resetting the delay form one step for anything else
        // synchronised on lock.
        synchronized(lock) {
            try {
                container.stop();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                container = null;
                this.reconnectDelayMillis = 10 * 1000;
                thread.interrupt();
            }
        }
    }
    
    /**
     * Only logs the exception type; it neither stops the container nor changes the delay.
     */
    public void onError(Session session, Throwable thr) {
        System.out.println("Client websocket connection exception: " + session.getId() + " threw " + thr.getClass().getSimpleName());
    }
}
