/*
 * Links one mail account to one company by their int ids and carries the company's alias, rfc and
 * nombre as separate strings, plus an accion string and a permitida flag. No field is checked. The
 * ids default to 0 and permitida to false until set, so a record built without setters reads as
 * not permitted.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;

public class CuentaCorreoEmpresaDto extends AbstractDto {

    int id;
    int cuentaCorreoId;
    int empresaId;
    String empresaAlias;
    String empresaRfc;
    String empresaNombre;
    /**
     * Free text; nothing here relates it to permitida, so the two are set independently.
     */
    String accion;
    /**
     * Primitive boolean, so it is never null and defaults to false.
     */
    boolean permitida;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCuentaCorreoId() {
        return cuentaCorreoId;
    }

    public void setCuentaCorreoId(int cuentaCorreoId) {
        this.cuentaCorreoId = cuentaCorreoId;
    }

    public int getEmpresaId() {
        return empresaId;
    }

    public void setEmpresaId(int empresaId) {
        this.empresaId = empresaId;
    }

    public String getEmpresaAlias() {
        return empresaAlias;
    }

    public void setEmpresaAlias(String empresaAlias) {
        this.empresaAlias = empresaAlias;
    }

    public String getEmpresaRfc() {
        return empresaRfc;
    }

    public void setEmpresaRfc(String empresaRfc) {
        this.empresaRfc = empresaRfc;
    }

    public String getEmpresaNombre() {
        return empresaNombre;
    }

    public void setEmpresaNombre(String empresaNombre) {
        this.empresaNombre = empresaNombre;
    }

    public String getAccion() {
        return accion;
    }

    public void setAccion(String accion) {
        this.accion = accion;
    }

    public boolean isPermitida() {
        return permitida;
    }

    public void setPermitida(boolean permitida) {
        this.permitida = permitida;
    }
}
