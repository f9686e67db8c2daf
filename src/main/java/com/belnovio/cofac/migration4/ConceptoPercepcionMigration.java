/*
 * Calls addCfdiTemplate and then makes the stored description of the annual-bonus perception
 * concept match the catalog. The lookup reads the id and descripcion of the conceptonomina row
 * whose clave is the catalog name and whose tipo is "Percepcion". An update is written only when
 * that row exists and its description differs. No work is done per company schema, and isRequired
 * returns false.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowMapper;

public class ConceptoPercepcionMigration extends DatabaseUpdate {

    Map<Integer, List<String>> conceptos = null;

    public ConceptoPercepcionMigration(final ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.0302), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        addCfdiTemplate();
        // Maps only the two projected columns into a ProcessState: column 1 (e.id) goes into index
        // and column 2 (e.descripcion) into label.
        final RowMapper<ProcessState> mapper = (resultSet, rowNum) -> {
            final var row = new ProcessState(this);
            row.index = resultSet.getInt(1);
            row.label = resultSet.getString(2);
            return row;
        };
        final var concepto = queryOne(
                Query.select("conceptonomina as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.descripcion")))
                        .add(Restrictions.eq("e.clave", PerceptionTypeCatalog.annualBonus.getName()))
                        .add(Restrictions.eq("e.tipo", "Percepcion")),
                mapper);
        // When queryOne gives null because no row matches, nothing is written. An equal
        // description also skips the write, so a rerun changes nothing. When an update is made,
        // descripcion and satdescripcion both get the catalog description.
        if (concepto != null && !PerceptionTypeCatalog.annualBonus.getDescription().equals(concepto.label)) {
            execute(Query.update("conceptonomina")
                    .addValue("descripcion", PerceptionTypeCatalog.annualBonus.getDescription())
                    .addValue("satdescripcion", PerceptionTypeCatalog.annualBonus.getDescription())
                    .add(Restrictions.eq("id", concepto.index)));
        }
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto company, final String schemaName) {
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
