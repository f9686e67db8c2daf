package com.belnovio.aux.cfdi.node;

import com.belnovio.aux.base.VersionedElement;

/**
 * A fixed version plus the authorization number, authorization date and legend of a donee. Their
 * XML names and output are left to subclasses.
 */
public abstract class VersionedNode extends VersionedElement {

    String noAutorizacion;
    String fechaAutorizacion;
    String leyenda;

    public VersionedNode(String version) {
        super(version);
    }

    public String getNoAutorizacion() {
        return noAutorizacion;
    }

    public void setNoAutorizacion(String noAutorizacion) {
        this.noAutorizacion = noAutorizacion;
    }

    public String getFechaAutorizacion() {
        return fechaAutorizacion;
    }

    public void setFechaAutorizacion(String fechaAutorizacion) {
        this.fechaAutorizacion = fechaAutorizacion;
    }

    public String getLeyenda() {
        return leyenda;
    }

    public void setLeyenda(String leyenda) {
        this.leyenda = leyenda;
    }
}
