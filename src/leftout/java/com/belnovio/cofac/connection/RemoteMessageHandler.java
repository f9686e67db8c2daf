/*
 * Receives each whole text message from the session that onOpen registered it on, and forwards it
 * unchanged to RemoteClientEndpoint.processMessage.
 */
package com.belnovio.cofac.connection;

import javax.websocket.MessageHandler;

class RemoteMessageHandler implements MessageHandler.Whole<String> {

  final RemoteClientEndpoint endpoint;

  RemoteMessageHandler(RemoteClientEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  @Override
  public void onMessage(String str) {
    endpoint.processMessage(str);
  }
}
