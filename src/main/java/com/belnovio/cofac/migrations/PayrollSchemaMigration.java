/*
 * Brings the global and per-company payroll and invoicing tables to a new layout. The global step
 * drops two public tables, deletes settings and four payroll concepts, then saves seven concepts
 * built from catalog entries through createConceptoNomina. The per-company step adds columns after
 * checking information_schema and converts many columns of empleadonomina, percepcion, deduccion,
 * the registro tables, ingreso and egreso to text. It also creates subcontracting and metadata
 * tables, pads one-character regimenfiscal values, and drops the pdf columns of ingreso and egreso
 * after collecting their ids for the update service. vacuumSchema then re-analyzes the touched
 * tables.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

public class PayrollSchemaMigration extends DatabaseUpdate {

  public PayrollSchemaMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.7d), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // Removing global tables and settings
    executeSql("drop table public.satbanco");
    executeSql("drop table public.satmoneda");
    // Each delete matches by setting name; a name with no row deletes nothing, so these statements
    // do not fail on absent settings.
    executeSql("delete from public.configuracion where nombre = '__030__'");
    executeSql("delete from public.configuracion where nombre = '__050__'");
    executeSql("delete from public.configuracion where nombre = '__701__'");
    executeSql("delete from public.configuracion where nombre = '__710__'");
    // Removes the four concept claves in one statement, before the new concepts are saved below.
    executeSql("delete from public.conceptonomina where clave in ('007', '008', '016', '018')");
    // Registering payroll concepts from the catalogs
    List<ConceptoNominaDto> conceptosNomina = new ArrayList<>();
    // All seven share virtual = false; five are Percepcion and two Deduccion, and only the annual
    // bonus is created with capturable = false.
    ConceptoNominaDto operationSalary =
        createConceptoNomina(PerceptionTypeCatalog.operationSalary, "Percepcion", false, true);
    conceptosNomina.add(operationSalary);
    ConceptoNominaDto operationBonus =
        createConceptoNomina(PerceptionTypeCatalog.operationAnnualBonus, "Percepcion", false, false);
    conceptosNomina.add(operationBonus);
    ConceptoNominaDto operationPtu =
        createConceptoNomina(PerceptionTypeCatalog.operationProfitSharing, "Percepcion", false, true);
    conceptosNomina.add(operationPtu);
    ConceptoNominaDto operationMer =
        createConceptoNomina(
            PerceptionTypeCatalog.operationMedicalReimbursement, "Percepcion", false, true);
    conceptosNomina.add(operationMer);
    ConceptoNominaDto operationCmme =
        createConceptoNomina(
            PerceptionTypeCatalog.operationMajorMedicalInsurance, "Percepcion", false, true);
    conceptosNomina.add(operationCmme);
    ConceptoNominaDto localTaxes =
        createConceptoNomina(PayrollConceptCatalog.LOCAL_TAXES, "Deduccion", false, true);
    conceptosNomina.add(localTaxes);
    ConceptoNominaDto voluntaryContributions =
        createConceptoNomina(
            PayrollConceptCatalog.VOLUNTARY_CONTRIBUTIONS, "Deduccion", false, true);
    conceptosNomina.add(voluntaryContributions);
    // Unlike the clave 110 check in PayrollFormulaMigration, nothing here looks for an existing
    // concept before saving.
    for (ConceptoNominaDto conceptoNomina : conceptosNomina) {
      getSystemService().saveConceptoNomina(conceptoNomina);
    }
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String namespace) {
    // Adding sindicalizado column to employee nomina if missing
    long count =
        queryCount(
            Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", namespace))
                .add(Restrictions.eq("e.table_name", "empleadonomina"))
                .add(Restrictions.eq("e.column_name", "sindicalizado")));
    if (count == 0) {
      // The column is added nullable, filled with false, and only then made not null; making it
      // not null while existing rows hold null would fail.
      executeSql(
          "alter table " + namespace + ".empleadonomina add column sindicalizado boolean");
      executeSql("update " + namespace + ".empleadonomina set sindicalizado = false");
      executeSql(
          "alter table "
              + namespace
              + ".empleadonomina alter column sindicalizado set not null");
    }
    long columnCount =
        queryCount(
            Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", namespace))
                .add(Restrictions.eq("e.table_name", "empleadonomina"))
                .add(Restrictions.eq("e.column_name", "bancodescripcion")));
    // bancodescripcion is dropped only when the count found it, so this step behaves the same on
    // schemas with or without the column.
    if (columnCount > 0) {
      executeSql("alter table " + namespace + ".empleadonomina drop column bancodescripcion");
    }
    long columnCiudadTrabajoCount =
        queryCount(
            Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", namespace))
                .add(Restrictions.eq("e.table_name", "empleadonomina"))
                .add(Restrictions.eq("e.column_name", "ciudadtrabajo")));
    // ciudadtrabajo follows the same add, fill, require pattern with an empty string as the fill;
    // NominaTypeMigration later drops this column without a guard.
    if (columnCiudadTrabajoCount == 0) {
      executeSql("alter table " + namespace + ".empleadonomina add column ciudadtrabajo text");
      executeSql("update " + namespace + ".empleadonomina set ciudadtrabajo = ''");
      executeSql(
          "alter table "
              + namespace
              + ".empleadonomina alter column ciudadtrabajo set not null");
    }
    // From here on each type change runs without a guard, so every listed column must exist in the
    // schema.
    executeSql("alter table " + namespace + ".empleadonomina alter column nombre type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column paterno type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column materno type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column sexo type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column estadonacimiento type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column regimenfiscal type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column imss type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column infonavit type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column fonacot type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column departamento type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column puesto type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column tipocontrato type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column jornada type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column periodicidad type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column clabe type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column banco type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column zonaeconomica type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column diadescanso type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column status type text");
    executeSql("alter table " + namespace + ".empleadonomina alter column cfdiserie type text");
    executeSql(
        "alter table "
            + namespace
            + ".empleadonomina alter column cfdiformapago type text");
    executeSql(
        "alter table "
            + namespace
            + ".empleadonomina alter column cfdicondicionespago type text");
    executeSql(
        "alter table "
            + namespace
            + ".empleadonomina alter column cfdimetodopago type text");
    executeSql(
        "alter table "
            + namespace
            + ".empleadonomina alter column cfdicuentapago type text");
    executeSql(
        "alter table "
            + namespace
            + ".empleadonomina alter column tablavacaciones type text");
    executeSql(
        "alter table " + namespace + ".empleadonomina alter column motivobaja type text");
    // The same conversion covers the concept columns of percepcion, deduccion, registronomina and
    // registrofiniquito.
    executeSql("alter table " + namespace + ".percepcion alter column clave type text");
    executeSql("alter table " + namespace + ".percepcion alter column descripcion type text");
    executeSql("alter table " + namespace + ".percepcion alter column satclave type text");
    executeSql("alter table " + namespace + ".deduccion alter column clave type text");
    executeSql("alter table " + namespace + ".deduccion alter column descripcion type text");
    executeSql("alter table " + namespace + ".deduccion alter column satclave type text");
    executeSql("alter table " + namespace + ".registronomina alter column concepto type text");
    executeSql(
        "alter table "
            + namespace
            + ".registronomina alter column conceptodescripcion type text");
    executeSql(
        "alter table " + namespace + ".registronomina alter column conceptotipo type text");
    executeSql(
        "alter table "
            + namespace
            + ".registronomina alter column conceptosatclave type text");
    executeSql("alter table " + namespace + ".registrofiniquito alter column concepto type text");
    executeSql(
        "alter table "
            + namespace
            + ".registrofiniquito alter column conceptodescripcion type text");
    executeSql(
        "alter table " + namespace + ".registrofiniquito alter column conceptotipo type text");
    executeSql(
        "alter table "
            + namespace
            + ".registrofiniquito alter column conceptosatclave type text");
    // Creating new table to store employee sub-contractors
    StringBuilder subcontratacionnomina = new StringBuilder();
    // id is a plain int primary key with no default, so every insert must supply its own id; hasta
    // and actividad are the only nullable columns.
    subcontratacionnomina.append("create table ").append(namespace).append(".subcontratacionnomina(");
    subcontratacionnomina.append("  id int primary key,");
    subcontratacionnomina.append("  empleado_id int not null,");
    subcontratacionnomina.append("  empresa text not null,");
    subcontratacionnomina.append("  rfc text not null,");
    subcontratacionnomina.append("  desde timestamp not null,");
    subcontratacionnomina.append("  hasta timestamp null,");
    subcontratacionnomina.append("  actividad text null)");
    executeSql(subcontratacionnomina.toString());
    // The foreign key ties each row to an empleadonomina and is added as a separate statement once
    // the table exists.
    executeSql(
        "alter table "
            + namespace
            + ".subcontratacionnomina add constraint subcontratacionnomina_empleado_id_fk foreign key (empleado_id) references "
            + namespace
            + ".empleadonomina(id)");
    // Creating MetaData support on calculo de nomina per employee
    StringBuilder metadatocalculonomina = new StringBuilder();
    // The table has no primary key or unique constraint, so one employee may hold several rows
    // with the same calculo, calculo_id and metadato.
    metadatocalculonomina.append("create table ").append(namespace).append(".metadatocalculonomina(");
    metadatocalculonomina.append("  calculo text not null,");
    metadatocalculonomina.append("  calculo_id int not null,");
    metadatocalculonomina.append("  empleado_id int not null,");
    metadatocalculonomina.append("  metadato text not null,");
    metadatocalculonomina.append("  valor text not null)");
    executeSql(metadatocalculonomina.toString());
    executeSql(
        "alter table "
            + namespace
            + ".metadatocalculonomina add constraint metadatocalculonomina_empleado_id_fk foreign key (empleado_id) references "
            + namespace
            + ".empleadonomina(id)");
    // The index serves lookups by calculo and calculo_id; NominaTypeMigration drops it by this
    // name and creates it again.
    executeSql(
        "create index metadatocalculonomina_calculo on "
            + namespace
            + ".metadatocalculonomina(calculo, calculo_id)");
    // Creating MetaData support on nomina
    StringBuilder metadatonomina = new StringBuilder();
    // metadatonomina also has no key, and its foreign key requires each nomina_id to exist in
    // nomina.
    metadatonomina.append("create table ").append(namespace).append(".metadatonomina(");
    metadatonomina.append("  nomina_id int not null,");
    metadatonomina.append("  metadato text not null,");
    metadatonomina.append("  valor text not null)");
    executeSql(metadatonomina.toString());
    executeSql(
        "alter table "
            + namespace
            + ".metadatonomina add constraint metadatonomina_nomina_id_fk foreign key (nomina_id) references "
            + namespace
            + ".nomina(id)");
    // Updating regimen fiscal
    List<Object[]> list =
        queryList(
            Query.select(namespace, "empleadonomina as e")
                .setProjection(Projections.createList() //
                    .add(Projections.property("e.id")) //
                    .add(Projections.property("e.regimenfiscal"))) //
                , new IdNameRowMapper(this));
    // Each row is read as the id at index 0 and regimenfiscal at index 1, in the order the
    // projection lists them.
    for (Object[] row : list) {
      Integer id = (Integer) row[0];
      String regimenFiscal = (String) row[1];
      // Only one-character codes are padded, so "2" becomes "02" while "12" stays;
      // StringUtils.length returns 0 for null, so null values are skipped too.
      if (StringUtils.length(regimenFiscal) == 1) {
        execute(
            Query.update(namespace, "empleadonomina") //
                .addValue("regimenfiscal", "0" + regimenFiscal) //
                .add(Restrictions.eq("id", id)));
      }
    }
    // Removing settings
    executeSql("delete from " + namespace + ".configuracion where nombre = '__280__'");
    // These deletes hit the company schema's configuracion, which is separate from the public one
    // cleared in the global step.
    executeSql("delete from " + namespace + ".configuracion where nombre = '__300__'");
    executeSql("delete from " + namespace + ".configuracion where nombre = '__310__'");
    executeSql("delete from " + namespace + ".configuracion where nombre = '__410__'");
    // Adding ignorar column to ingreso and egreso
    count =
        queryCount(
            Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", namespace))
                .add(Restrictions.eq("e.table_name", "ingreso"))
                .add(Restrictions.eq("e.column_name", "ignorar")));
    // count is reused from the sindicalizado check; each ignorar column gets the same add, fill
    // with false, require sequence, guarded by its own lookup.
    if (count == 0) {
      executeSql("alter table " + namespace + ".ingreso add column ignorar boolean");
      executeSql("update " + namespace + ".ingreso set ignorar = false");
      executeSql("alter table " + namespace + ".ingreso alter column ignorar set not null");
    }
    count =
        queryCount(
            Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", namespace))
                .add(Restrictions.eq("e.table_name", "egreso"))
                .add(Restrictions.eq("e.column_name", "ignorar")));
    if (count == 0) {
      executeSql("alter table " + namespace + ".egreso add column ignorar boolean");
      executeSql("update " + namespace + ".egreso set ignorar = false");
      executeSql("alter table " + namespace + ".egreso alter column ignorar set not null");
    }
    // Adding origen_id column to ingreso
    long countOrigin =
        queryCount(
            Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", namespace))
                .add(Restrictions.eq("e.table_name", "ingreso"))
                .add(Restrictions.eq("e.column_name", "origen_id")));
    // The column and its self-referencing foreign key are added together, only when origen_id is
    // missing, so a rerun adds neither; the column stays nullable, so an ingreso need not point at
    // another.
    if (countOrigin == 0) {
      executeSql("alter table " + namespace + ".ingreso add column origen_id integer");
      executeSql(
          "alter table "
              + namespace
              + ".ingreso add constraint ingreso_origen_id_fk foreign key (origen_id) references "
              + namespace
              + ".ingreso(id)");
    }
    // Removing PDF columns on ingreso and egreso along with the referenced files
    IdRowMapper idMapper = new IdRowMapper(this);
    // The pdf ids must be read before the column is dropped, since the drop discards them; the
    // update service is called for each id only after the drop, and the same idMapper serves the
    // egreso query.
    List<Integer> ingresoPdf =
        queryList(
            Query.select(namespace, "ingreso as e")
                .setProjection(Projections.createList().add(Projections.property("e.pdf_id"))) //
                .add(Restrictions.isNotNull("e.pdf_id")), //
            idMapper);
    // Like the select just above, this drop has no existence check, so pdf_id must still be
    // present.
    executeSql("alter table " + namespace + ".ingreso drop column pdf_id");
    for (Integer id : ingresoPdf) {
      getUpdateService().cancelCotizacionLegacy(id);
    }
    // egreso follows the same read, drop, then call order, and its ids go to
    // cancelCotizacionLegacy the same way.
    List<Integer> egresoPdf =
        queryList(
            Query.select(namespace, "egreso as e")
                .setProjection(Projections.createList().add(Projections.property("e.pdf_id"))) //
                .add(Restrictions.isNotNull("e.pdf_id")), //
            idMapper);
    executeSql("alter table " + namespace + ".egreso drop column pdf_id");
    for (Integer id : egresoPdf) {
      getUpdateService().cancelCotizacionLegacy(id);
    }
    // Changing fields of ingreso and egreso to type text
    executeSql("alter table " + namespace + ".ingreso alter column modalidad type text");
    executeSql("alter table " + namespace + ".ingreso alter column categoria type text");
    executeSql("alter table " + namespace + ".ingreso alter column status type text");
    executeSql("alter table " + namespace + ".ingreso alter column aplicapara type text");
    executeSql("alter table " + namespace + ".ingreso alter column acumulable type text");
    executeSql("alter table " + namespace + ".ingreso alter column serie type text");
    executeSql("alter table " + namespace + ".ingreso alter column formaPago type text");
    executeSql("alter table " + namespace + ".ingreso alter column condicionesPago type text");
    executeSql("alter table " + namespace + ".ingreso alter column tipoComprobante type text");
    executeSql("alter table " + namespace + ".ingreso alter column metodoPago type text");
    executeSql("alter table " + namespace + ".ingreso alter column cuentaPago type text");
    executeSql("alter table " + namespace + ".ingreso alter column lugarExpedicion type text");
    executeSql("alter table " + namespace + ".ingreso alter column motivoDescuento type text");
    executeSql("alter table " + namespace + ".ingreso alter column moneda type text");
    executeSql("alter table " + namespace + ".ingreso alter column totalLetra type text");
    executeSql("alter table " + namespace + ".ingreso alter column uuid type text");
    executeSql("alter table " + namespace + ".ingreso alter column enviado type text");
    executeSql("alter table " + namespace + ".ingreso alter column enviadocancelacion type text");
    executeSql(
        "alter table " + namespace + ".ingreso alter column certificadoemisor type text");
    // egreso's list adds deducible, numeroAprobacion and folio and leaves out categoria,
    // acumulable, totalLetra, enviado, enviadocancelacion and certificadoemisor.
    executeSql("alter table " + namespace + ".egreso alter column modalidad type text");
    executeSql("alter table " + namespace + ".egreso alter column status type text");
    executeSql("alter table " + namespace + ".egreso alter column aplicapara type text");
    executeSql("alter table " + namespace + ".egreso alter column deducible type text");
    executeSql("alter table " + namespace + ".egreso alter column numeroAprobacion type text");
    executeSql("alter table " + namespace + ".egreso alter column serie type text");
    executeSql("alter table " + namespace + ".egreso alter column folio type text");
    executeSql("alter table " + namespace + ".egreso alter column formaPago type text");
    executeSql("alter table " + namespace + ".egreso alter column condicionesPago type text");
    executeSql("alter table " + namespace + ".egreso alter column tipoComprobante type text");
    executeSql("alter table " + namespace + ".egreso alter column metodoPago type text");
    executeSql("alter table " + namespace + ".egreso alter column cuentaPago type text");
    executeSql("alter table " + namespace + ".egreso alter column lugarExpedicion type text");
    executeSql("alter table " + namespace + ".egreso alter column motivoDescuento type text");
    executeSql("alter table " + namespace + ".egreso alter column moneda type text");
    executeSql("alter table " + namespace + ".egreso alter column uuid type text");
  }

  @Override
  public boolean isDone() {
    // Returns true with no check, as NominaTypeMigration does.
    return true;
  }

  @Override
  public void vacuumSchema(Connection connection, String schema) {
    // Plain VACUUM ANALYZE refreshes statistics on the three reshaped tables; archivo alone gets
    // VACUUM FULL, which rewrites the table and hands freed space back.
    executeStatement(connection, "VACUUM ANALYZE " + schema + ".ingreso");
    executeStatement(connection, "VACUUM ANALYZE " + schema + ".egreso");
    executeStatement(connection, "VACUUM ANALYZE " + schema + ".empleadonomina");
    executeStatement(connection, "VACUUM FULL ANALYZE " + schema + ".archivo");
  }

  /**
   * Copies the catalog entry's name into both clave and satClave and its description into both
   * descripcion and satDescripcion, so the concept and its SAT fields match; type, virtual and
   * capturable come from the caller.
   */
  private ConceptoNominaDto createConceptoNomina(
      NamedDescription concept, String type, boolean virtual, boolean capturable) {
    ConceptoNominaDto conceptoNominaDto = new ConceptoNominaDto();
    conceptoNominaDto.setClave(concept.getName());
    conceptoNominaDto.setDescripcion(concept.getDescription());
    conceptoNominaDto.setTipo(type);
    conceptoNominaDto.setVirtual(virtual);
    conceptoNominaDto.setCapturable(capturable);
    conceptoNominaDto.setSatClave(concept.getName());
    conceptoNominaDto.setSatDescripcion(concept.getDescription());
    return conceptoNominaDto;
  }
}
