/*
 * Required update that sets up payroll loans and savings funds. Globally it rewrites two existing
 * perception concepts, adds eight perceptions and five deductions, and refreshes the payroll,
 * asimilables, final settlement and severance formulas. Per company it creates the prestamonomina
 * and movimientonomina tables with their foreign keys when missing. It also adds a tipo column to
 * calculonomina, filled from each row's periodo. Each table is created before the constraints on
 * it, and prestamonomina must exist before the movimientonomina key that references it.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.querier.Query.update;
import static com.belnovio.querier.restriction.Restrictions.eq;
import static com.belnovio.querier.restriction.Restrictions.isNull;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filters;

import org.springframework.context.ApplicationContext;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;

public class PrestamoNominaSetup extends DatabaseUpdate {

  public PrestamoNominaSetup(final ApplicationContext context) {
    super(newBg(4.5), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // Concept 005 is renamed and made non-capturable only while it is still capturable, so a rerun
    // after that change skips it.
    final var oldPer = getSystemService().findConceptoNomina(Filters.on()
        .eq("e.clave", "005")
        .eq("e.tipo", "Percepcion").get());
    if (oldPer != null && oldPer.isCapturable()) {
      oldPer.setDescripcion("Aportación Empresa Fondo de Ahorro");
      oldPer.setCapturable(false);
      getSystemService().updateConceptoNomina(oldPer);
    }
    final var oldPe2 = getSystemService().findConceptoNomina(Filters.on()
        .eq("e.clave", "006")
        .eq("e.tipo", "Percepcion").get());
    // Unlike 005, concept 006 is rewritten whenever it exists, whatever its capturable flag.
    if (oldPe2 != null) {
      oldPe2.setDescripcion("Aportación Empresa Caja de Ahorro");
      oldPe2.setCapturable(false);
      getSystemService().updateConceptoNomina(oldPe2);
    }

    // Each perception gets a code, a description, false, and the catalog name and description it
    // is classified under. All eight perceptions here share the same catalog entry.
    addPerception("116",
        "Préstamo con Intereses",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());

    addPerception("117",
        "Préstamo Fondo de Ahorro",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());
    addPerception("118",
        "Préstamo Caja de Ahorro",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());
    addPerception("119",
        "Pago Fondo de Ahorro Empleado",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());
    addPerception("120",
        "Pago Fondo de Ahorro Empresa",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());
    addPerception("121",
        "Intereses del Fondo de Ahorro",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());

    addPerception("122",
        "Pago Caja de Ahorro",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());
    addPerception("123",
        "Intereses de la Caja de Ahorro",
        false,
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getName(),
        PerceptionTypeCatalog.operationMajorMedicalInsurance.getDescription());

    // Agrega los descuentos para fondo de ahorros y caja de ahorros
    addDeduction("209",
        "Fondo de Ahorro Empleado",
        false,
        PayrollConceptCatalog.OTHER.getName(),
        PayrollConceptCatalog.OTHER.getDescription());

    // Like 209 above, this deduction and the ones after it use the OTHER catalog entry and the
    // same false third argument.
    addDeduction("210",
        "Fondo de Ahorro Empresa",
        false,
        PayrollConceptCatalog.OTHER.getName(),
        PayrollConceptCatalog.OTHER.getDescription());

    addDeduction("211",
        "Caja de Ahorro",
        false,
        PayrollConceptCatalog.OTHER.getName(),
        PayrollConceptCatalog.OTHER.getDescription());

    addDeduction("212",
        "Préstamo Fondo de Ahorro",
        false,
        PayrollConceptCatalog.OTHER.getName(),
        PayrollConceptCatalog.OTHER.getDescription());

    addDeduction("213",
        "Préstamo Caja de Ahorro",
        false,
        PayrollConceptCatalog.OTHER.getName(),
        PayrollConceptCatalog.OTHER.getDescription());

    // The four formula sets are refreshed together after the new perception and deduction concepts
    // have been added.
    addPayrollFormulaUpdate();
    addAsimilablesFormulaUpdate();
    addFinalSettlementFormulaUpdate();
    addSeveranceFormulaUpdate();
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto companyDto, final String schema) {
    // Crea la tabla para registrar los prestamos de nomina
    if (!tableExists(schema, "prestamonomina")) {
      // Built only when the table is missing, so a rerun keeps existing loans. Money columns use
      // decimal(12,4), and amortizacion holds an optional jsonb value.
      final var sbs = new StringBuilder();
      sbs.append("create table " + schema + ".prestamonomina(");
      sbs.append("  id integer primary key,");
      sbs.append("  creacion timestamp not null,");
      sbs.append("  creador text not null,");
      sbs.append("  tipo text not null,");
      sbs.append("  empleado_id integer not null,");
      sbs.append("  folio text null,");
      sbs.append("  monto decimal(12,4) not null,");
      sbs.append("  periodos integer not null,");
      sbs.append("  periodosanio integer not null,");
      sbs.append("  tasainteres decimal(12,4) not null,");
      sbs.append("  tipodescuento text not null,");
      sbs.append("  tipotasa text not null,");
      sbs.append("  interes decimal(12,4) not null,");
      sbs.append("  total decimal(12,4) not null,");
      sbs.append("  fechainicio date not null,");
      sbs.append("  pagadocapital decimal(12,4) not null,");
      sbs.append("  pagadointeres decimal(12,4) not null,");
      sbs.append("  saldo decimal(12,4) not null,");
      sbs.append("  comentarios text null,");
      sbs.append("  pausado boolean not null,");
      sbs.append("  amortizacion jsonb null)");

      executeSql(sbs.toString());
    }

    // Checked on its own, so a prestamonomina table that already exists without the key still
    // receives it. empleadonomina must already exist in the schema.
    if (!constraintExists(schema, "prestamonomina", "prestamonomina_empleado_id_fk")) {
      executeSql("alter table " + schema +
          ".prestamonomina add constraint prestamonomina_empleado_id_fk foreign key (empleado_id) references " +
          schema + ".empleadonomina (id)");
    }

    // Crea la tabla para guardar movimientos sobre prestamos
    if (!tableExists(schema, "movimientonomina")) {
      // Each movement row is tied to one employee. It can also point to a calculonomina row, a
      // calculofiniquito row or a loan, and those three reference columns accept null.
      final var sbs = new StringBuilder();
      sbs.append("create table " + schema + ".movimientonomina(");
      sbs.append("  id integer primary key,");
      sbs.append("  creacion timestamp not null,");
      sbs.append("  empleado_id integer not null,");
      sbs.append("  calculonomina_id integer null,");
      sbs.append("  calculofiniquito_id integer null,");
      sbs.append("  prestamo_id integer null,");
      sbs.append("  control text not null,");
      sbs.append("  tipo text null,");
      sbs.append("  fecha date not null,");
      sbs.append("  montouno decimal(12,4) not null,");
      sbs.append("  montodos decimal(12,4) not null,");
      sbs.append("  interes decimal(12,4) not null,");
      sbs.append("  condonado boolean not null,");
      sbs.append("  anio integer not null,");
      sbs.append("  mes integer not null,");
      sbs.append("  periodo integer not null,");
      sbs.append("  comentarios text null)");

      executeSql(sbs.toString());
    }
    // Each foreign key on movimientonomina is checked and added independently, so an earlier run
    // that stopped partway resumes with the keys still missing.
    if (!constraintExists(schema, "movimientonomina", "movimientonomina_empleado_id_fk")) {
      executeSql("alter table " + schema +
          ".movimientonomina add constraint movimientonomina_empleado_id_fk foreign key (empleado_id) references " +
          schema + ".empleadonomina (id)");
    }

    // calculonomina and calculofiniquito must exist in the schema for these two keys to be
    // created.
    if (!constraintExists(schema, "movimientonomina", "movimientonomina_calculonomina_id_fk")) {
      executeSql("alter table " + schema +
          ".movimientonomina add constraint movimientonomina_calculonomina_id_fk foreign key (calculonomina_id) references " +
          schema + ".calculonomina (id)");
    }

    if (!constraintExists(schema, "movimientonomina", "movimientonomina_calculofiniquito_id_fk")) {
      executeSql("alter table " + schema +
          ".movimientonomina add constraint movimientonomina_calculofiniquito_id_fk foreign key (calculofiniquito_id) references " +
          schema + ".calculofiniquito (id)");
    }

    // The existence check and the added constraint use the same exact name,
    // movimientonominaprestamo_id_fk, so a rerun finds the key and skips it.
    if (!constraintExists(schema, "movimientonomina", "movimientonominaprestamo_id_fk")) {
      executeSql("alter table " + schema +
          ".movimientonomina add constraint movimientonominaprestamo_id_fk foreign key (prestamo_id) references " +
          schema + ".prestamonomina (id)");
    }

    // Agrega el tipo a los calculos de nomina y lo llena segun el periodo
    if (addColumnIfMissing(schema, "calculonomina", "tipo", "text")) {
      // The backfill runs only when the call reports the column as added. Rows with periodo 70
      // become PTU and rows with periodo 60 become Aguinaldo.
      execute(update(schema, "calculonomina")
          .addValue("tipo", "PTU").add(eq("periodo", 70)));
      execute(update(schema, "calculonomina")
          .addValue("tipo", "Aguinaldo").add(eq("periodo", 60)));
      // Runs after the two labelled updates and touches only rows still null, so a row with
      // periodo 12, for example, ends up Regular and the PTU and Aguinaldo labels stay.
      execute(update(schema, "calculonomina")
          .addValue("tipo", "Regular").add(isNull("tipo")));
      // Must come after the backfill, because any row left null would make setting not null fail.
      executeSql("alter table " + schema + ".calculonomina alter column tipo set not null");
    }
  }

  @Override
  public boolean isRequired() {
    return true;
  }
}
