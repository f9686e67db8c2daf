/*
 * Keeps a WebSocket client connection to the server named by the cofac.http.server and
 * cofac.http.port system properties. Each text message is turned into SolicitudCancelacionDto
 * objects, which are published as one ServerEvent through the Spring context. start runs a daemon
 * thread with a ConnectionRefresher built from this endpoint. onOpen attaches a
 * RemoteMessageHandler that calls back into processMessage. onClose stops the container, sets
 * reconnectDelay to 10 seconds and interrupts that thread.
 */
package com.belnovio.cofac.connection;

import com.belnovio.cofac.connection.events.ServerEvent;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.common.util.FormatUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RemoteClientEndpoint extends Endpoint implements ApplicationContextAware {

  /**
   * onClose synchronizes on this object while it tears down container and resets reconnectDelay.
   */
  Object lock = new Object();

  private ApplicationContext applicationContext;
  private Thread t;
  /**
   * connect sets this back to null when starting or connecting fails, and onClose sets it to null
   * when the connection closes.
   */
  ClientContainer container;
  // 20 minutes after a successful connection, 10 seconds after the connection is closed
  long reconnectDelay;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  /**
   * Runs once after construction. The daemon flag keeps this thread from holding the JVM open at
   * exit.
   */
  @PostConstruct
  public void start() {
    t = new Thread(new ConnectionRefresher(this));
    t.setName("CofacRemotoEndPointThread");
    t.setDaemon(true);
    t.start();
  }

  final void connect() {
    final String host = System.getProperty("cofac.http.server");
    final String port = System.getProperty("cofac.http.port");
    final String name = WebSocketClient.class.getSimpleName() + '@' + this.hashCode();
    // A fixed pool of exactly three daemon threads, named with this endpoint's hash code.
    QueuedThreadPool threadPool = new QueuedThreadPool(3, 3);
    threadPool.setName(name);
    threadPool.setDaemon(true);
    container = new ClientContainer(threadPool);
    // If starting or connecting fails, the container is stopped and cleared and reconnectDelay
    // keeps its previous value. Only a successful connect sets the 20-minute delay.
    try {
      container.start();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        container.stop();
      } catch (Exception e1) {
        //ignore
      }
      container = null;
      return;
    }
    try {
      container.connectToServer(this, new URI("ws://" + host + ":" + port + "/websocket"));
    } catch (Exception e) {
      e.printStackTrace();
      try {
        container.stop();
      } catch (Exception e1) {
        //ignore
      }
      container = null;
      return;
    }
    reconnectDelay = 1200000L;
  }

  @Override
  public void onOpen(Session session, EndpointConfig config) {
    System.out.println("Client websocket connection open: " + session.getId());
    session.addMessageHandler(new RemoteMessageHandler(this));
  }

  final void processMessage(String message) {
    System.out.println("Client websocket message: " + message);
    try {
    JSONObject json = new JSONObject(message);
    List<SolicitudCancelacionDto> dtos = new ArrayList<>();
    // the entries are keyed by their index: "0", "1", ...
    for(int i = 0; i < json.length(); i++) {
      JSONObject object = json.getJSONObject(Integer.toString(i));
      SolicitudCancelacionDto dto = new SolicitudCancelacionDto();
      dto.setId(object.getInt("id"));
      // serieFolio is the only field read with optString, so it alone may be absent. Any other
      // missing field throws.
      dto.setSerieFolio(object.optString("serieFolio"));
      dto.setUuid(object.getString("uuid"));
      dto.setProveedorRfc(object.getString("proveedorRfc"));
      dto.setProveedor(object.getString("proveedor"));
      dto.setFechaExpedicion(FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, object.getString("fechaExp")));
      dto.setFechaSolicitud(FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, object.getString("fechaSol")));
      dto.setTotal(object.getBigDecimal("total"));
      dto.setStatus(object.getString("status"));
      dtos.add(dto);
    }
    // The event is published only after every entry has parsed, so listeners never receive a
    // partial batch.
    applicationContext.publishEvent(new ServerEvent(dtos));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClose(Session session, CloseReason closeReason) {
    System.out.println("Client websocket connection close: " + session.getId());
    // Because the reset happens in finally, container becomes null and reconnectDelay becomes 10
    // seconds before the interrupt, even when stopping the container throws.
    synchronized (lock) {
      try {
        container.stop();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        container = null;
        reconnectDelay = 10000L;
        t.interrupt();
      }
    }
  }

  @Override
  public void onError(Session session, Throwable thr) {
    System.out.println("Client websocket connection exception: " + session.getId() + " threw " + thr.getClass().getSimpleName());
  }
}
