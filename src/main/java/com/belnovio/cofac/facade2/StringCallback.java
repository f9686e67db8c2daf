package com.belnovio.cofac.facade2;

/**
 * Interfaz funcional para notificar el estado de un proceso.
 */
public interface StringCallback {
    /**
     * Recibe la notificación con sus datos en forma de texto.
     */
    void handle(String step, String message, String recordId, String logFile, String jsonPath);
}//StringCallback
