/*
 * Fills in missing SubEmpl calculation metadata for 2017 payroll calculations. applyGlobalChanges
 * makes deduction concept 200 non-capturable, queues the payroll formula update and loads the 2017
 * employment subsidy brackets into subsidiesByPeriodicity. applyCompanyChanges later reads that
 * map through findSubsidy, so the global step must run first. For each company it creates the
 * faltanomina table; then, for each 2017 calculation, it records each employee's salary amount and
 * inserts a SubEmpl value for employees who have other perceptions and no such row yet.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationContext;

public class PayrollSubsidyUpdate extends DatabaseUpdate {

  public PayrollSubsidyUpdate(final ApplicationContext context) {
    super(NumericUtils.newBg(2.71), context);
  }

  @Override
  protected void applyGlobalChanges() {
    final ConceptoNominaDto en = this.getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", "200"),
        FilterFactory.eq("e.tipo", "Deduccion")
    ));
    if (en != null) {
      // The concept is updated only while the flag is still set, so a second run writes nothing.
      if (en.isCapturable()) {
        en.setCapturable(false);
        this.getSystemService().updateConceptoNomina(en);
      }
    }
    this.getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
    this.addPayrollFormulaUpdate();
    final List<SubsidioEmpleoDto> list = this.getSystemService()
        .findSubsidiosEmpleo(
            CollectionUtils.toList(FilterFactory.eq("e.anio", 2017)),
            CollectionUtils.toList(
                Order.asc("e.periodicidad"),
                Order.asc("e.limiteinferior")
            ),
            -1,
            -1
        );
    // Rebuilt on each global run. The query orders by periodicidad and then limiteinferior, and
    // entries are appended in that order, so each list is sorted by ascending lower limit;
    // findSubsidy depends on that order.
    this.subsidiesByPeriodicity = new HashMap<>();
    for (final SubsidioEmpleoDto sub : list) {
      List<SubsidioEmpleoDto> l1 = this.subsidiesByPeriodicity.get(sub.getPeriodicidad());
      if (l1 == null) {
        l1 = new ArrayList<>();
        this.subsidiesByPeriodicity.put(
            sub.getPeriodicidad(),
            l1
        );
      }
      l1.add(sub);
    }
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto currentCompany, final String schema) {
    final StringBuilder builder = new StringBuilder();
    // The table is created with no existence check, so this step assumes faltanomina is not yet in
    // the schema; the foreign key to empleadonomina is added after the create.
    builder.append("create table " + schema + ".faltanomina(");
    builder.append("  id int primary key,");
    builder.append("  empleado_id int not null,");
    builder.append("  anio int not null,");
    builder.append("  periodo int not null,");
    builder.append("  periodicidad text not null,");
    builder.append("  fecha timestamp not null)");
    executeSql(builder.toString());
    this.executeSql(
        "alter table " + schema + ".faltanomina add constraint faltanomina_empleado_id_fk foreign key"
            + " (empleado_id) references " + schema + ".empleadonomina(id)"
    );
    final List<CalculoNominaDto> calculos = this.getTableService().findCalculosNomina(
        CollectionUtils.toList(
            FilterFactory.eq("e.anio", 2017)
        ),
        null,
        -1,
        -1
    );
    for (final CalculoNominaDto calculo : calculos) {
      // Only registros with claves 001 and 017 are fetched for this calculation.
      final List<RegistroNominaDto> registros = this.getTableService().findRegistrosNominaPorClaves(
          calculo.getId(),
          null,
          CollectionUtils.toList("001", "017")
      );
      final Map<Integer, BigDecimal> gravadoMap = new HashMap<>();
      final Set<Integer> foundSet = new HashSet<>();
      for (final RegistroNominaDto registro : registros) {
        // Deductions are ignored. Of the remaining perceptions, a salary one sets the employee's
        // taxable amount, and every other one marks the employee as needing a subsidy row.
        if ("Deduccion".equals(registro.getConceptoTipo())) {
          continue;
        }
        if (PerceptionTypeCatalog.salary.getName().equals(registro.getConceptoSatClave())) {
          // Stores gravado plus exento, for example 1200.00 + 300.00 = 1500.00; a second salary
          // registro for the same employee replaces the first instead of adding to it.
          gravadoMap.put(
              registro.getEmpleadoId(),
              NumericUtils.bgAdd(registro.getImporteGravado(), registro.getImporteExento())
          );
        } else {
          foundSet.add(registro.getEmpleadoId());
        }
      }
      // Only employees in foundSet get a row, so an employee with nothing but a salary perception
      // gets none.
      for (final Integer empleadoId : foundSet) {
        final int count = this.queryCount(
            Query.select(
                    schema,
                    "metadatocalculonomina as e"
                )
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.calculo", "CalculoNomina"))
                .add(Restrictions.eq("e.calculo_id", calculo.getId()))
                .add(Restrictions.eq("e.empleado_id", empleadoId))
                .add(Restrictions.eq("e.metadato", "SubEmpl"))
        );
        // Existing SubEmpl rows are left as they are, which keeps a second run from inserting
        // duplicates.
        if (count == 0) {
          final SubsidioEmpleoDto subsidy = this.findSubsidy(
              calculo.getPeriodicidad(),
              gravadoMap.get(empleadoId)
          );
          this.execute(
              Query.insert(schema, "metadatocalculonomina")
                  .addValue("calculo", "CalculoNomina")
                  .addValue("calculo_id", calculo.getId())
                  .addValue("empleado_id", empleadoId)
                  .addValue("metadato", "SubEmpl")
                  .addValue("valor", subsidy.getSubsidio())
          );
        }
      }
    }
  }

  /**
   * Returns the first bracket where limiteInferior <= gravado <= limiteSuperior, with both ends
   * inclusive, scanning in ascending lower-limit order. With brackets 0–100, 100.01–200 and
   * 200.01–300, a gravado of 150 picks the second bracket, 100 picks the first, and 500 matches
   * none.
   */
  private SubsidioEmpleoDto findSubsidy(final String periodicidad, final BigDecimal gravado) {
    final List<SubsidioEmpleoDto> l1 = this.subsidiesByPeriodicity.get(periodicidad);
    SubsidioEmpleoDto subsidio = null;
    for (final SubsidioEmpleoDto sub : l1) {
      if (NumericUtils.gte(gravado, sub.getLimiteInferior()) && NumericUtils
          .lte(gravado, sub.getLimiteSuperior())) {
        subsidio = sub;
        break;
      }
    }
    // Falls back to the last bracket when no range matches
    if (subsidio == null) {
      // Because of the sort order, the last bracket has the highest lower limit, so the 500 in the
      // example above receives the 200.01–300 bracket.
      subsidio = l1.get(l1.size() - 1);
    }
    return subsidio;
  }

  /**
   * Maps each periodicity to its brackets; null until applyGlobalChanges has run.
   */
  Map<String, List<SubsidioEmpleoDto>> subsidiesByPeriodicity;

}
