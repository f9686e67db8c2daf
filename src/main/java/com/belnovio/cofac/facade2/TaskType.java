package com.belnovio.cofac.facade2;

/**
 * Tipos de tareas de la aplicación.
 */
public enum TaskType {
    /**
     * Vencimiento de la licencia.
     */
    VENCIMIENTO_LICENCIA,
    /**
     * Respaldo.
     */
    RESPALDO,
    /**
     * Validación del respaldo.
     */
    RESPALDO_VALIDACION,
    /**
     * Importación desde el SAT.
     */
    IMPORTACION_SAT,
    /**
     * Importación de ventas de otro punto de venta.
     */
    IMPORTACION_VENTAS_OTRO_PDV,
    /**
     * Exportación de comprobantes.
     */
    EXPORTACION_COMPROBANTES,
    /**
     * Solicitudes de cancelación.
     */
    SOLICITUDES_CANCELACION,

    /**
     * Actualización.
     */
    ACTUALIZACION,

    /**
     * Notificación de CFDI.
     */
    CFDI_NOTIFIER;

    /**
     * Todos los valores de la enumeración.
     *
     * @return todos los valores de la enumeración.
     */
    public static TaskType[] allValues() {
        // values() already gives a new array; the clone is one more copy that callers may change
        // freely.
        return TaskType.values().clone();
    }//allValues

    /**
     * Obtiene la constante de la enumeración con base a su nombre.
     *
     * @param name nombre del valor.
     * @return la constante de la enumeración.
     */
    public static TaskType fromName(String name) {
        // Matches the exact constant name, e.g. "RESPALDO"; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return Enum.valueOf(TaskType.class, name);
    }//fromName
}//TaskType
