/*
 * Holds one group of related CFDI entries that share a relation type, bound to JSON by Jackson
 * through the two annotated fields; unlike the retentions class, unknown keys are not ignored
 * here.
 */
package com.belnovio.cofac.dto.empresa.extra;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * CFDIs relacionados agrupados por {@link #tipoRelacion}
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class CfdiRelacionadoGrupoExtra {
    @JsonProperty(value = "tipoRelacion", required = true)
    String tipoRelacion;
    @JsonProperty(value = "uuids", required = true)
    List<CfdiRelacionadoExtra> uuids;

    /**
     * Jackson uses this empty constructor and then fills the fields.
     */
    public CfdiRelacionadoGrupoExtra() {
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show here.
     */
    public CfdiRelacionadoGrupoExtra(String tipoRelacion, List<CfdiRelacionadoExtra> uuids) {
        this.tipoRelacion = tipoRelacion;
        this.uuids = uuids;
    }

    public String getTipoRelacion() {
        return tipoRelacion;
    }

    public void setTipoRelacion(String tipoRelacion) {
        this.tipoRelacion = tipoRelacion;
    }

    public List<CfdiRelacionadoExtra> getUuids() {
        return uuids;
    }

    public void setUuids(List<CfdiRelacionadoExtra> uuids) {
        this.uuids = uuids;
    }
}
