package com.belnovio.cofac.facade2;

/**
 * Interfaz para notificar el estado de un proceso.
 */
public interface TaskListener {
    /**
     * Recibe el estado del proceso.
     *
     * @param taskType tipo de tarea
     */
    void onTask(TaskType taskType);

    /**
     * Notificación de la finalización del proceso.
     */
    void onDone();
}//TaskListener
