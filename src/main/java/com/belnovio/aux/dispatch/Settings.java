/*
 * Immutable status snapshot returned by Mapper.queryStatus. All four fields are raw strings kept
 * exactly as the source reports them, with no parsing or validation.
 */
package com.belnovio.aux.dispatch;

/**
 * Status of a CFDI as the tax authority or the stamping provider reports it: whether it can be
 * cancelled, its state (Vigente, Cancelado, En Proceso...), the state of its cancellation and the
 * CFDI status code.
 */
public class Settings {

    private final String esCancelable;
    private final String estado;
    private final String estatusCancelacion;
    private final String estatusCfdi;

    public Settings(String estado) {
        // For sources that report only the state: cancelability, cancellation status and CFDI code
        // stay null, so readers of those getters must handle null.
        this(null, estado, null, null);
    }

    public Settings(String esCancelable, String estado, String estatusCancelacion, String estatusCfdi) {
        this.esCancelable = esCancelable;
        this.estado = estado;
        this.estatusCancelacion = estatusCancelacion;
        this.estatusCfdi = estatusCfdi;
    }

    public String getEsCancelable() {
        return esCancelable;
    }

    public String getEstado() {
        return estado;
    }

    public String getEstatusCancelacion() {
        return estatusCancelacion;
    }

    public String getEstatusCfdi() {
        return estatusCfdi;
    }
}
