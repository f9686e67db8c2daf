package com.belnovio.cofac.metadata.index;

/**
 * Callback receiving text messages.
 */
public interface ScriptSink {
	/**
	 * Receives each text message; the interface fixes no destination or format.
	 */
	void onMessage(String text);
}
