package com.belnovio.cofac.facade2;

import com.belnovio.cofac.Con.callbacks.Notifier;

/**
 * Interfaz para el estado de ejecución de una tarea.
 */
public interface ProcessMonitor {
  /**
   * Estado de ejecución de la tarea.
   *
   * @return indica si la tarea sigue en proceso.
   */
  boolean isRunning();

  /**
   * Adjunta un oyente para recibir el estatus del proceso.
   *
   * @param errorCallback oyente del estado del proceso
   */
  void attach(final Notifier errorCallback);

  /**
   * Remueve el oyente del estado del proceso.
   *
   * @param errorCallback oyente del estado del proceso
   */
  void detach(final Notifier errorCallback);
}//ProcessMonitor
