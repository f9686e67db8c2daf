/*
 * Pushes cancellation-request lists to every connected websocket client: each ServerEvent from
 * Spring becomes a JSON object that is cached and sent to all open sessions, and a session that
 * opens later first receives the cached object. The sessions list is shared between the
 * container's open and close callbacks and the thread delivering events.
 */
package com.belnovio.cofac.connection;

import com.belnovio.cofac.connection.events.ServerEvent;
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
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class CancelacionWebSocket extends Endpoint implements ApplicationListener<ServerEvent> {
	
	List<Session> sessions = new ArrayList<>();
	/**
	 * Most recent payload sent; null until the first event, so sessions opened before then get
	 * nothing on open.
	 */
	JSONObject lastPayload;

	@SuppressWarnings("unchecked")
	public void broadcast(ServerEvent appEvent) {
		System.out.println("Server websocket appEvent, sessions: " + sessions.size());
		JSONObject payload = new JSONObject();
		// A source that is not a List yields an empty object, which still replaces lastPayload and
		// is sent.
		if(appEvent.getSource() instanceof List){
			for(SolicitudCancelacionDto dto : (List<SolicitudCancelacionDto>)appEvent.getSource()){
				JSONObject object = new JSONObject();
				object.put("id", dto.getId());
				object.put("serieFolio", dto.getSerieFolio());
				object.put("uuid", dto.getUuid());
				object.put("proveedorRfc", dto.getProveedorRfc());
				object.put("proveedor", dto.getProveedor());
				object.put("fechaExp", FormatUtils.FullDateTimeSecsFormat.format(dto.getFechaExpedicion()));
				object.put("fechaSol", FormatUtils.FullDateTimeSecsFormat.format(dto.getFechaSolicitud()));
				object.put("total", dto.getTotal());
				object.put("status", dto.getStatus());
				// Keys are the count before each put, so rows land under "0", "1", "2" in list
				// order.
				payload.put(Integer.toString(payload.length()), object);
			}
		}
		lastPayload = payload;
		for(Session s : sessions){
			// A failed send to one session is printed and the loop moves on to the rest.
			try { s.getBasicRemote().sendText(lastPayload.toString()); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	@Override public void onOpen(Session session, EndpointConfig config) {
		System.out.println("Server websocket connection open: " + session.getId());
		synchronized (sessions) {
			sessions.add(session);
		}
		if(lastPayload != null){
			try { session.getBasicRemote().sendText(lastPayload.toString()); } catch (IOException e) {	e.printStackTrace(); }
		}
	}
	
	@Override public void onClose(Session session, CloseReason closeReason) {
		System.out.println("Server websocket connection close: " + session.getId());
		synchronized(sessions){
			sessions.remove(session);
		}
	}
	
	@Override public void onError(Session session, Throwable throwable) {
		System.out.println("Server websocket connection exception: " 
				+ session.getId() + " threw " 
				+ throwable.getClass().getSimpleName());
	}

	/**
	 * Entry point for published ServerEvents; all work happens in broadcast.
	 */
	@Override public void onApplicationEvent(ServerEvent event) { broadcast((ServerEvent)event); }

}
