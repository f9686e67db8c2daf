/*
 * Holds the amounts for one month of an annual detail, keyed by name in a HashMap created empty by
 * the constructor. Equality and hashing use only mes.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class RegistroDetallesAnualDto {
    String mes;
    Map<String, BigDecimal> importesMap;

    public RegistroDetallesAnualDto(String mes) {
        super();

        this.mes = mes;
        importesMap = new HashMap<>();
    }

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
    }

    public Map<String, BigDecimal> getImportesMap() {
        return importesMap;
    }

    public void setImportesMap(Map<String, BigDecimal> importesMap) {
        this.importesMap = importesMap;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RegistroDetallesAnualDto) {
            // Calls equals on the other object's mes, so both mes values must be non-null.
            return ((RegistroDetallesAnualDto) o).getMes().equals(getMes());
        }
        return false;

    }

    @Override
    public int hashCode() {
        // mes must be non-null here or hashCode throws a NullPointerException.
        return mes.hashCode();
    }
}
