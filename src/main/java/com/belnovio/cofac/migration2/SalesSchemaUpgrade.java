/*
 * Extends the sales tables in each company schema and does no global work. Each new column goes
 * through addColumnIfMissing, and its boolean result gates follow-up steps: foreign keys,
 * backfills and not-null constraints run only in the same call that added the column. On a rerun,
 * where nothing is added, those steps are skipped.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SalesSchemaUpgrade extends DatabaseUpdate {

  public SalesSchemaUpgrade(final ApplicationContext applicationContext) {
    super(NumericUtils.newBg(2.9984), applicationContext);
  }

  @Override
  protected void applyGlobalChanges() {
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
    // The foreign key is added only when the column was just created, so it is not re-added on a
    // rerun. It references productoventa itself, which lets a row point to another row in the same
    // table.
    if (addColumnIfMissing(schema, "productoventa", "padre_id", "integer")) {
      executeSql("alter table " + schema
          + ".productoventa add constraint productoventa_padre_id_fk foreign key (padre_id) references "
          + schema + ".productoventa(id)");
    }
    addColumnIfMissing(schema, "productoventa", "descripcion", "text");
    addColumnIfMissing(schema, "productoventa", "extra", "text");

    if (addColumnIfMissing(schema, "tickettemporal", "folio", "text")) {
      // Existing rows are backfilled before the column is set not null, because an existing row
      // still holding null would make that alter fail. folioi below follows the same pattern with
      // 0.
      executeSql("update " + schema + ".tickettemporal set folio = ''");
      executeSql("alter table " + schema + ".tickettemporal alter column folio set not null");
    }

    if (addColumnIfMissing(schema, "tickettemporal", "folioi", "integer")) {
      executeSql("update " + schema + ".tickettemporal set folioi = 0");
      executeSql("alter table " + schema + ".tickettemporal alter column folioi set not null");
    }

    if (addColumnIfMissing(schema, "tickettemporal", "remision", "boolean")) {
      // A correlated subquery sets each row's remision to true when the caja matched through
      // terminal_id has tipo 'Remisiones', and to false for any other tipo.
      executeSql("update " + schema
          + ".tickettemporal set remision = (select case when e.tipo = '"
          + "Remisiones" + "' then true else false end from " + schema
          + ".caja as e where e.id = tickettemporal.terminal_id)");
      executeSql("alter table " + schema + ".tickettemporal alter column remision set not null");
    }

    if (addColumnIfMissing(schema, "tickettemporal", "domicilio_id", "integer")) {
      executeSql("alter table " + schema
          + ".tickettemporal add constraint tickettemporal_domicilio_id_fk foreign key (domicilio_id) references "
          + schema + ".domiciliofiscal (id)");
    }

    addColumnIfMissing(schema, "tickettemporal", "entregadomicilio", "boolean");

    if (addColumnIfMissing(schema, "venta", "fechapago", "timestamp")) {
      // fechapago is copied from fecha only for rows whose status is not 'Pendiente'. Pending
      // rows, and rows with a null status, keep a null fechapago.
      executeSql("update " + schema + ".venta set fechapago = fecha where status != '"
          + "Pendiente" + "'");
    }

    if (addColumnIfMissing(schema, "venta", "domicilio_id", "integer")) {
      executeSql("alter table " + schema
          + ".venta add constraint venta_domicilio_id_fk foreign key (domicilio_id) references "
          + schema + ".domiciliofiscal (id)");
    }

    addColumnIfMissing(schema, "ventacaja", "reaperturas", "integer");

  }
}
