/*
 * Carries one ingreso or egreso row through the poliza migration: its amounts, the ids and
 * numbering of up to three linked polizas, and an importes map that is filled after loading.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import java.math.BigDecimal;
import java.util.Map;

final class ComprobanteRow {

    final PolizasContabilidadMigration migration;

    int id;
    String serieFolio;

    BigDecimal subtotal;
    BigDecimal descuento;
    BigDecimal total;

    /**
     * A poliza id of 0 means no poliza of that kind is linked.
     */
    int polizaDiarioId;
    int polizaDiarioEjercicio;
    int polizaDiarioPeriodo;
    int polizaDiarioNumero;

    int polizaIngresoId;
    int polizaIngresoEjercicio;
    int polizaIngresoPeriodo;
    int polizaIngresoNumero;

    int polizaEgresoId;
    int polizaEgresoEjercicio;
    int polizaEgresoPeriodo;
    int polizaEgresoNumero;

    Map<String,BigDecimal> importes;

    ComprobanteRow(PolizasContabilidadMigration migration) {
        this.migration = migration;
    }

}
