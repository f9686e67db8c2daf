/*
 * Immutable value returned by the Processor cancel methods. All three fields are set once in the
 * constructors and only read afterwards.
 */
package com.belnovio.aux.dispatch;

import java.time.LocalDateTime;

/**
 * Outcome of a cancellation request: when it was answered, the state it left the CFDI in and the
 * acknowledgement (acuse) returned with it, if any.
 */
public class Event {

    private final LocalDateTime fecha;
    private final String estado;
    private final String acuse;

    public Event(LocalDateTime fecha) {
        // Only the time is known, so state and acuse stay null, and readers must handle null from
        // their getters.
        this(fecha, null, null);
    }

    public Event(LocalDateTime fecha, String estado, String acuse) {
        this.fecha = fecha;
        this.estado = estado;
        this.acuse = acuse;
    }

    public LocalDateTime getFecha() {
        return fecha;
    }

    public String getEstado() {
        return estado;
    }

    public String getAcuse() {
        return acuse;
    }
}
