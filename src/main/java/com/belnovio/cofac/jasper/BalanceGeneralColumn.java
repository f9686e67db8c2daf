/*
 * Holds one column of a balance sheet report: a type label, its groups, its accounts and a total,
 * all fixed at construction and read back through getters.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class BalanceGeneralColumn implements Serializable {
    String tipo;
    List<BalanceGeneralGrupo> grupos;
    List<BalanceGeneralCuenta> cuentas;
    BigDecimal total;

    /**
     * Lists are kept by reference, so later changes by the caller show through; total is stored as
     * given, not summed from the accounts.
     */
    public BalanceGeneralColumn(String tipo, List<BalanceGeneralGrupo> grupos, List<BalanceGeneralCuenta> cuentas, BigDecimal total) {
        this.tipo = tipo;
        this.grupos = grupos;
        this.cuentas = cuentas;
        this.total = total;
    }

    public String getTipo() {
        return tipo;
    }

    public List<BalanceGeneralGrupo> getGrupos() {
        return grupos;
    }

    public List<BalanceGeneralCuenta> getCuentas() {
        return cuentas;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
