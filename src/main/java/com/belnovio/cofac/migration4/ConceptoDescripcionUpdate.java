/*
 * Optional global update that registers the CFDI template and then aligns the annual bonus payroll
 * concept with the catalog description. It reads that concept's id and description and writes only
 * when the stored description differs, so a rerun on a row that already matches changes nothing.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.querier.Query.select;
import static com.belnovio.querier.Query.update;
import static com.belnovio.querier.restriction.Restrictions.eq;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.querier.projection.Projections;

import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowMapper;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;

public class ConceptoDescripcionUpdate extends DatabaseUpdate {
  Map<Integer, List<String>> columnsByKey = null;

  public ConceptoDescripcionUpdate(final ApplicationContext context) {
    super(newBg(4.1), context);
  }

  @Override
  protected void applyGlobalChanges() {
    addCfdiTemplate();

    // Column 1 is e.id and lands in count; column 2 is e.descripcion and lands in name. The update
    // below filters by the id held in count.
    final RowMapper<ConfigRowHolder> bowMapper = (rs, rows) -> {
      final var dto = new ConfigRowHolder(this);
      dto.count = rs.getInt(1);
      dto.name = rs.getString(2);
      return dto;
    };

    final var row =
        queryOne(select("conceptonomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.descripcion")))
            .add(eq("e.clave", PerceptionTypeCatalog.annualBonus.getName()))
            .add(eq("e.tipo", "Percepcion")), bowMapper);
    // When no perception row has the annual bonus key, the result is null and the update is
    // skipped.
    if (row != null) {
      if (!PerceptionTypeCatalog.annualBonus.getDescription().equals(row.name)) {
        // Both descripcion and satdescripcion receive the catalog text, even when only descripcion
        // differed.
        execute(update("conceptonomina")
            .addValue("descripcion", PerceptionTypeCatalog.annualBonus.getDescription())
            .addValue("satdescripcion", PerceptionTypeCatalog.annualBonus.getDescription())
            .add(eq("id", row.count)));
      }
    }
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto companyDto, final String schema) {
  }

  @Override
  public boolean isRequired() {
    return false;
  }
}
