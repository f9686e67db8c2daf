/*
 * Holds one CFDI reference of a póliza as a Serializable bean that is filled only through its
 * constructor and exposes getters alone, so the fields are never reassigned after creation,
 * although the Date it holds is a mutable shared reference.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A CFDI linked to a póliza of the journal print: expedition date, serie, folio, uuid and total.
 */
public class PolizaCfdi implements Serializable {
    Date fecha;
    String serie;
    String folio;
    String uuid;
    BigDecimal total;

    public PolizaCfdi(Date fecha, String serie, String folio, String uuid, BigDecimal total) {
        this.fecha = fecha;
        this.serie = serie;
        this.folio = folio;
        this.uuid = uuid;
        this.total = total;
    }

    public Date getFecha() {
        return fecha;
    }

    public String getSerie() {
        return serie;
    }

    public String getFolio() {
        return folio;
    }

    public String getUuid() {
        return uuid;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
