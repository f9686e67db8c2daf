/*
 * Adapts the WebSocket whole-text-message callback so each received string goes unchanged to
 * RemoteClientEndpoint.handleMessage.
 */
package com.belnovio.cofac.connector;

import javax.websocket.MessageHandler;

class EndpointMessageHandler implements MessageHandler.Whole<String> {
    final RemoteClientEndpoint endpoint;
    
    EndpointMessageHandler(final RemoteClientEndpoint endpoint) {
        this.endpoint = endpoint;
    }
    
    @Override
    public void onMessage(final String data) {
        endpoint.handleMessage(data);
    }
}
