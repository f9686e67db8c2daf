/*
 * Pushes cancellation requests to every open websocket session each time Spring publishes an
 * AuthResultEvent. onApplicationEvent hands the event to broadcast, which builds one JSON object
 * from the event's source list, stores it as lastPayload and sends it to every registered session.
 * onOpen and onClose add and remove sessions under the list's own monitor. A session that opens
 * after at least one broadcast is sent lastPayload at once.
 */
package com.belnovio.cofac.connector;

import com.belnovio.cofac.event.AuthResultEvent;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.common.util.FormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.json.JSONObject;
import org.springframework.context.ApplicationListener;

public class CancelacionEndpoint extends Endpoint implements ApplicationListener<AuthResultEvent> {

    /**
     * Container threads in onOpen and onClose and the event thread in broadcast all use this list,
     * so every access synchronizes on the list itself.
     */
    List<Session> sessions=new ArrayList<>();

    /**
     * Holds null until the first event, and onOpen sends nothing while it is null.
     */
    JSONObject lastPayload;

    public void broadcast(AuthResultEvent e) {
        System.out.println("Server websocket appEvent, sessions: " + sessions.size());
        JSONObject json=new JSONObject();
        // If the source is not a List, json stays empty and "{}" is still stored and sent.
        if(e.getSource() instanceof List) {
            List<SolicitudCancelacionDto> list=(List<SolicitudCancelacionDto>)e.getSource();
            for(SolicitudCancelacionDto s:list) {
                JSONObject p=new JSONObject();
                p.put("id",s.getId());
                p.put("serieFolio",s.getSerieFolio());
                p.put("uuid",s.getUuid());
                p.put("proveedorRfc",s.getProveedorRfc());
                p.put("proveedor",s.getProveedor());
                p.put("fechaExp",FormatUtils.FullDateTimeSecsFormat.format(s.getFechaExpedicion()));
                p.put("fechaSol",FormatUtils.FullDateTimeSecsFormat.format(s.getFechaSolicitud()));
                p.put("total",s.getTotal());
                p.put("status",s.getStatus());
                // Each key is the entry count so far, so three requests become keys "0", "1" and
                // "2" in list order.
                json.put(Integer.toString(json.length()),p);
            }
        }
        lastPayload=json;
        synchronized(sessions) {
            for(Session session : sessions) {
                try {
                    // A failed send is printed and the loop moves on to the next session, which
                    // stays registered.
                    session.getBasicRemote().sendText(lastPayload.toString());
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override public void onOpen(Session session, EndpointConfig endpointConfig) {
        System.out.println("Server websocket connection open: " + session.getId());
        synchronized(sessions) {
            sessions.add(session);
        }
        if(lastPayload != null) {
            try {
                session.getBasicRemote().sendText(lastPayload.toString());
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override public void onClose(Session session, CloseReason closeReason) {
        System.out.println("Server websocket connection close: " + session.getId());
        synchronized(sessions) {
            sessions.remove(session);
        }
    }

    /**
     * The session is only logged here; onClose is the only place it leaves the list.
     */
    @Override public void onError(Session session, Throwable throwable) {
        System.out.println("Server websocket connection exception: " + session.getId() + " threw " + throwable.getClass().getSimpleName());
    }

    @Override public void onApplicationEvent(AuthResultEvent appEvent) {
        broadcast(appEvent);
    }
}
