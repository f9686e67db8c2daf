/*
 * Refreshes three payroll formulas and then ensures a productivity bonus concept exists in the
 * global catalog. The formulas run in a fixed order (payroll, asimilables, severance), and a
 * listener message is sent before each. Per company schema it adds the impuesto.dependede column
 * only when an information_schema lookup shows that the column is absent.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Objects;

import org.springframework.context.ApplicationContext;

public class NominaFormulaUpgrade extends DatabaseUpdate {

  public NominaFormulaUpgrade(final ApplicationContext applicationContext) {
    super(NumericUtils.newBg(2.9911), applicationContext);
  }

  @Override
  protected void applyGlobalChanges() {
    getListener().onMessage("Actualizando fórmula para nomina...");
    addPayrollFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para asimilables...");
    addAsimilablesFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para aguinaldo...");
    addSeveranceFormulaUpdate();

    // Concept 106 is inserted only if no Percepcion with that clave exists. It is linked to SAT
    // key 038 and is capturable.
    if (Objects.isNull(getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", "106"),
        FilterFactory.eq("e.tipo", "Percepcion"))))) {
      var c = new ConceptoNominaDto();
      c.setClave("106");
      c.setDescripcion("Bono por Productividad");
      c.setTipo("Percepcion");
      c.setVirtual(false);
      c.setCapturable(true);
      c.setSatClave("038");
      c.setSatDescripcion("Otros ingresos por salarios");
      getSystemService().saveConceptoNomina(c);
    }
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // This counts the information_schema.columns rows that match this schema, the impuesto table
    // and the dependede column. A count of zero means the column is absent, so the alter below
    // runs once and is skipped on later runs.
    var q = Query.select("information_schema", "columns as e")
        .setProjection(Projections.count("e.*"))
        .add(Restrictions.eq("e.table_schema", schema))
        .add(Restrictions.eq("e.table_name", "impuesto"))
        .add(Restrictions.eq("e.column_name", "dependede"));
    long count = queryCount(q);
    if (count == 0) {
      executeSql("alter table " + schema + ".impuesto add column dependede text");
    }
  }


}
