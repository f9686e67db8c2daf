/*
 * Holds one polizapartida row for the migration, with its comprobante id list parsed and its
 * poliza id kept for grouping.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import java.util.List;

final class PolizaPartida {

    final PolizasContabilidadMigration migration;

    int id;
    String descripcion;
    String agrupacion;
    int numeroMovimiento;
    List<Integer> contabilidadIds;
    int polizaId;

    PolizaPartida(PolizasContabilidadMigration migration) {
        this.migration = migration;
    }
    
}
