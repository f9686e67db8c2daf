/*
 * Reworks the payroll tables in the company schema named by namespace. empleadonomina loses its
 * two work-location columns and gains a sucursal_id link to sucursal. nomina gains a required
 * tipo, which is set from the partidaingreso descriptions of linked non-imported ingresos.
 * cfdinomina rows paid on or after a cut-off get fixed payment fields, and the
 * metadatocalculonomina index is rebuilt. The global step does nothing, isDone reports true, and
 * vacuumSchema re-analyzes the three altered tables.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.mapper.common.IntegerPairRowMapper;
import com.belnovio.cofac.mapper.common.IntegerRowMapper;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class NominaTypeMigration extends DatabaseUpdate {

  public NominaTypeMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.72d), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // Nothing needs to be done at a global level
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String namespace) {
    // Removing work location columns from employee nomina
    executeSql("alter table " + namespace + ".empleadonomina drop column ciudadtrabajo");
    executeSql("alter table " + namespace + ".empleadonomina drop column estadotrabajo");
    // Adding new branch column to employee nomina
    executeSql("alter table " + namespace + ".empleadonomina add column sucursal_id integer");
    executeSql(
        "alter table "
            + namespace
            + ".empleadonomina add constraint empleadonomina_sucursal_id_fk foreign key (sucursal_id) references "
            + namespace
            + ".sucursal(id)");
    // Adding new type column to nomina
    executeSql("alter table " + namespace + ".nomina add column tipo text");
    // Updating nomina type based on ingreso relation
    List<Integer[]> nominaIngreso =
        queryList(
            Query.select(namespace, "ingreso as e")
                .setProjection(
                    Projections.createList() //
                        .add(Projections.property("e.id")) //
                        .add(Projections.property("e.nomina_id")) //
                    ) //
                .add(Restrictions.isNotNull("e.nomina_id")) //
                .add(Restrictions.eq("e.importado", Boolean.FALSE)), //
            new IntegerPairRowMapper());
    // Several ingresos may point at one nomina; each pass overwrites tipo, so the ingreso read
    // last decides that nomina's type.
    for (Integer[] ids : nominaIngreso) {
      Integer ingresoId = ids[0];
      Integer nominaId = ids[1];
      List<String> metadataRows =
          queryList(
              Query.select(namespace, "partidaingreso as e") //
                  .setProjection(Projections.property("e.descripcion")) //
                  .add(Restrictions.eq("e.ingreso_id", ingresoId)), //
              new StringRowMapper());
      // Each ingreso needs at least one partidaingreso row, or get(0) throws. Only the first row
      // returned is checked. The match ignores case and looks for substrings: "Pago PTU"
      // lowercases to "pago ptu", contains "ptu", and gives extraordinary.
      String description = metadataRows.get(0).toLowerCase();
      // Descriptions matching none of the three words keep ordinary; for example "Sueldo semanal"
      // stays ordinary.
      String type = PayrollTypeCatalog.ordinary.getDescription();
      if ((description.contains("aguinaldo"))
          || (description.contains("finiquito"))
          || (description.contains("ptu"))) {
        type = PayrollTypeCatalog.extraordinary.getDescription();
      }
      execute(
          Query.update(namespace, "nomina") //
              .addValue("tipo", type) //
              .add(Restrictions.eq("id", nominaId)));
    }
    // Nominas the loop never touched still hold null, and setting them to ordinary here is what
    // lets the not-null change below succeed.
    executeSql(
        "update "
            + namespace
            + ".nomina set tipo = '"
            + PayrollTypeCatalog.ordinary.getDescription()
            + "' where tipo is null");
    executeSql("alter table " + namespace + ".nomina alter column tipo set not null");
    // Updating payment data of CFDI Nomina paid since 01/01/2017
    Date cutOffDate = FormatUtils.parse(FormatUtils.SimpleDateFormat, "01/01/2017");
    // Because of the left join, a cfdinomina with no matching calculonomina has a null pago, fails
    // the ge test and is not selected.
    List<Integer> cfdiNominaIds =
        queryList(
            Query.select(namespace, "cfdinomina as e") //
                .setProjection(Projections.createList().add(Projections.property("e.id"))) //
                .add(Restrictions.ge("cal.pago", cutOffDate)) //
                .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id"), //
            new IntegerRowMapper());
    // The bulk update runs only when ids matched, so the in restriction is never built from an
    // empty list.
    if (cfdiNominaIds.size() > 0) {
      // formapago gets fixed text, condicionespago and cuentapago become empty strings, and
      // metodopago joins the NOT_APPLICABLE name and description with a slash.
      execute(
          Query.update(namespace, "cfdinomina") //
              .addValue("formapago", "Pago en una sola exhibición") //
              .addValue("condicionespago", "") //
              .addValue(
                  "metodopago",
                  PaymentCatalog.NOT_APPLICABLE.getName()
                      + "/"
                      + PaymentCatalog.NOT_APPLICABLE.getDescription()) //
              .addValue("cuentapago", "") //
              .add(Restrictions.in("id", cfdiNominaIds)));
    }
    // Recreating index on metadatocalculonomina
    executeSql("drop index " + namespace + ".metadatocalculonomina_calculo");
    // The drop just before has no if-exists guard, so the index must already exist; it is rebuilt
    // on the same (calculo, calculo_id) columns PayrollSchemaMigration first used.
    executeSql(
        "create index metadatocalculonomina_calculo on "
            + namespace
            + ".metadatocalculonomina(calculo, calculo_id)");
  }

  @Override
  public boolean isDone() {
    // Returns true unconditionally, with no check of the schema.
    return true;
  }

  @Override
  public void vacuumSchema(Connection connection, String schema) {
    // Works on the connection and schema it is handed rather than on the namespace from
    // applyCompanyChanges, and re-analyzes the three tables changed here.
    executeStatement(connection, "VACUUM ANALYZE " + schema + ".empleadonomina");
    executeStatement(connection, "VACUUM ANALYZE " + schema + ".nomina");
    executeStatement(connection, "VACUUM ANALYZE " + schema + ".cfdinomina");
  }
}
