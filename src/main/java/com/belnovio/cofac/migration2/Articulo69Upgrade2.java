/*
 * Creates the global public.articulo69 table, with an index on rfc, the first time the update
 * runs. It changes nothing in company schemas. The constructor passes DatabaseUpdate a BigDecimal
 * built by NumericUtils.newBg, together with the Spring application context.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class Articulo69Upgrade2 extends DatabaseUpdate {

  public Articulo69Upgrade2(final ApplicationContext applicationContext) {
    super(NumericUtils.newBg(2.9972), applicationContext);
  }

  @Override
  protected void applyGlobalChanges() {
    // The table and its index share this one guard, so a rerun after the table exists skips both,
    // and a table that exists without the index does not get one here.
    if (!tableExists("public", "articulo69")) {
      var sb = new StringBuilder();
      sb.append("create table public.articulo69(");
      sb.append("  id integer primary key,");
      sb.append("  rfc text not null,");
      sb.append("  nombre text not null,");
      sb.append("  situacion text not null,");
      // Besides the required rfc, nombre and situacion, the twelve nullable text columns form four
      // groups of three (presuncion, desvirtuados, definitivos, sentenciafavorable), each holding
      // numerofechaoficioglobal, publicacionsat and publicaciondof.
      sb.append("  numerofechaoficioglobalpresuncion text null,");
      sb.append("  publicacionsatpresuntos text null,");
      sb.append("  publicaciondofpresuntos text null,");
      sb.append("  numerofechaoficioglobaldesvirtuados text null,");
      sb.append("  publicacionsatdesvirtuados text null,");
      sb.append("  publicaciondofdesvirtuados text null,");
      sb.append("  numerofechaoficioglobaldefinitivos text null,");
      sb.append("  publicacionsatdefinitivos text null,");
      sb.append("  publicaciondofdefinitivos text null,");
      sb.append("  numerofechaoficioglobalsentenciafavorable text null,");
      sb.append("  publicacionsatsentenciafavorable text null,");
      sb.append("  publicaciondofsentenciafavorable text null)");
      executeSql(sb.toString());
      executeSql("create index articulo69_rfc_idx on public.articulo69(rfc)");
    }
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
  }

}
