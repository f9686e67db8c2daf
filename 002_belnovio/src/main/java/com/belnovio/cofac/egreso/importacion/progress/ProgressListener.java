package com.belnovio.cofac.egreso.importacion.progress;

/**
 * Window that shows the progress messages of a long operation, one line per message.
 */
public interface ProgressListener {

	void appendLog(String message);
}
