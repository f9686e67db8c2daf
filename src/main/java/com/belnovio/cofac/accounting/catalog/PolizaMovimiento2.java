/*
 * Plain holder for one report line. Each constructor fills only the fields its row kind uses and
 * leaves the rest at null or zero, so a reader has to branch on cuentaId before relying on a
 * field. fuente is the only final field, and every constructor sets it.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of the auxiliary accounts report before it becomes a MovimientoAuxiliar. cuentaId holds
 * the row type: 1 account with its starting balance, 2 movement, 3 account total, 4 group total,
 * 5 and 6 hidden accounts and group sums, 7 and 8 their global totals, 9 global total.
 */
final class PolizaMovimiento2 {

    final ReportesContabilidad fuente;
    int cuentaId;
    int polizaId;
    Date fecha;
    int tipo;
    int numero;
    String cuenta;
    String nombre;
    String concepto;
    String referencia;
    BigDecimal cargos;
    BigDecimal abonos;
    BigDecimal saldo;

    /**
     * A totals row (types 3 and 5 to 9).
     */
    PolizaMovimiento2(ReportesContabilidad fuente, int cuentaId, BigDecimal cargos, BigDecimal abonos, BigDecimal saldo) {
        this.fuente = fuente;
        this.cuentaId = cuentaId;
        this.cargos = cargos;
        this.abonos = abonos;
        this.saldo = saldo;
    }

    /**
     * An account header with its starting balance (type 1).
     */
    PolizaMovimiento2(ReportesContabilidad fuente, int cuentaId, String cuenta, String nombre, BigDecimal saldo) {
        // cargos and abonos stay null on header rows, not zero.
        this.fuente = fuente;
        this.cuentaId = cuentaId;
        this.cuenta = cuenta;
        this.nombre = nombre;
        this.saldo = saldo;
    }

    /**
     * A group total labeled with the group's name (type 4).
     */
    PolizaMovimiento2(ReportesContabilidad fuente, int cuentaId, String nombre, BigDecimal cargos, BigDecimal abonos, BigDecimal saldo) {
        // Built on the totals constructor, so cuenta stays null and polizaId, fecha, tipo and
        // numero keep their defaults.
        this(fuente, cuentaId, cargos, abonos, saldo);
        this.nombre = nombre;
    }

    /**
     * A movement with the running balance after it (type 2).
     */
    PolizaMovimiento2(ReportesContabilidad fuente, int cuentaId, int polizaId, Date fecha, int tipo, int numero,
            String concepto, String referencia, BigDecimal cargos, BigDecimal abonos, BigDecimal saldo) {
        // Delegation sets cargos, abonos and saldo in one place. cuenta and nombre stay null on
        // movement rows.
        this(fuente, cuentaId, cargos, abonos, saldo);
        this.polizaId = polizaId;
        this.fecha = fecha;
        this.tipo = tipo;
        this.numero = numero;
        this.concepto = concepto;
        this.referencia = referencia;
    }
}
