/*
 * Serializable company summary (id, alias, nombre, rfc, emision, recepcion) whose natural order is
 * by alias.
 */
package com.belnovio.cofac.dto.global.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class EmpresaDescargaMasivaDtoSupport implements Serializable, Comparable<EmpresaDescargaMasivaDtoSupport> {
    int id;
    String alias;
    String emision;
    String nombre;
    String recepcion;
    String rfc;

    /**
     * StringUtils.compare ranks a null alias before any non-null one, so sorting puts entries
     * without an alias first; a null other throws NullPointerException.
     */
    @Override
    public int compareTo(EmpresaDescargaMasivaDtoSupport other) {
        return StringUtils.compare(alias, other.alias);
    }
}
