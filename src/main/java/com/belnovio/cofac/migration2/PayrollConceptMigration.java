/*
 * Payroll upgrade in two stages. The global stage creates a holiday table in the public schema and
 * fills it with seven fixed holidays, then adjusts payroll concepts found by clave and tipo: some
 * become capturable or non-capturable, some are deleted and missing ones are created, before three
 * formula steps run, each announced to the listener. The company stage, per schema, creates the
 * asistencia and tiempoextra tables tied to empleadonomina, moves faltanomina rows into asistencia
 * and drops faltanomina, adds the redondeo column if missing, and rewrites sales figures.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class PayrollConceptMigration extends DatabaseUpdate {

  public PayrollConceptMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.95), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // The table must exist before the saveDiaFestivo calls below; fecha is its primary key, so
    // only one holiday can be stored per date.
    StringBuilder sb = new StringBuilder();
    sb.append("create table public.diafestivo(");
    sb.append("  fecha timestamp primary key,");
    sb.append("  motivo text not null)");
    executeSql(sb.toString());
    // Each holiday is built by newHoliday from a day-first date string and a reason, then saved
    // through the system service.
    getSystemService().saveDiaFestivo(newHoliday("01/01/2017", "Año Nuevo"));
    getSystemService().saveDiaFestivo(newHoliday("06/02/2017", "Día de la Constitución Mexicana"));
    getSystemService().saveDiaFestivo(newHoliday("20/03/2017", "Natalicio de Benito Juárez"));
    getSystemService().saveDiaFestivo(newHoliday("01/05/2017", "Día del Trabajo "));
    getSystemService().saveDiaFestivo(newHoliday("16/09/2017", "Día de la Independencia de México"));
    getSystemService().saveDiaFestivo(newHoliday("20/11/2017", "Día de la Revolución Mexicana"));
    getSystemService().saveDiaFestivo(newHoliday("25/12/2017", "Navidad"));
    // Every lookup below filters on both clave and tipo, so the same clave under the other tipo is
    // never touched, and a concept that is not found is passed over by the null check.
    ConceptoNominaDto concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "005"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    // Percepcion 005, 006 and 049 become capturable, while 019, 105, 108 and 110 become
    // non-capturable; each change is persisted with updateConceptoNomina on the loaded object.
    if (concepto != null) {
      concepto.setCapturable(true);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "006"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      concepto.setCapturable(true);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "019"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      concepto.setCapturable(false);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "049"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      concepto.setCapturable(true);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "105"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      concepto.setCapturable(false);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "106"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    // Percepcion 106, 107, 109 and 112 are removed by their id when present.
    if (concepto != null) {
      getSystemService().deleteConceptoNomina(concepto.getId());
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "107"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      getSystemService().deleteConceptoNomina(concepto.getId());
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "108"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      concepto.setCapturable(false);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "109"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      getSystemService().deleteConceptoNomina(concepto.getId());
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "110"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      concepto.setCapturable(false);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "111"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    // Percepcion 111, 120, 131, 147, 148 and 149 are created only when the lookup returns null, so
    // an existing concept with that clave and tipo keeps its current fields even if they differ
    // from these.
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("111");
      concepto.setDescripcion("Permiso por Paternidad");
      concepto.setTipo("Percepcion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("001");
      concepto.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "112"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto != null) {
      getSystemService().deleteConceptoNomina(concepto.getId());
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "120"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("120");
      concepto.setDescripcion("Vales de Despensa en Efectivo");
      concepto.setTipo("Percepcion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("029");
      concepto.setSatDescripcion("Vales de despensa");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "131"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("131");
      concepto.setDescripcion("Anticipo de Salarios");
      concepto.setTipo("Percepcion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("001");
      concepto.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "147"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("147");
      concepto.setDescripcion("Ajuste para Timbrado");
      concepto.setTipo("Percepcion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      // 147, 148 and 149 share this SAT key and the same SAT description.
      concepto.setSatClave("OP999");
      concepto.setSatDescripcion("Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "148"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("148");
      concepto.setDescripcion("Ajuste al Neto Nomina Anterior");
      concepto.setTipo("Percepcion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("OP999");
      concepto.setSatDescripcion("Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "149"),
            FilterFactory.eq("e.tipo", "Percepcion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("149");
      concepto.setDescripcion("Ajuste al Neto");
      concepto.setTipo("Percepcion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("OP999");
      concepto.setSatDescripcion("Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "012"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    // Among Deduccion concepts, 012 becomes capturable and 201, 202 and 203 non-capturable.
    if (concepto != null) {
      concepto.setCapturable(true);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "201"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    if (concepto != null) {
      concepto.setCapturable(false);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "202"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    if (concepto != null) {
      concepto.setCapturable(false);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "203"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    if (concepto != null) {
      concepto.setCapturable(false);
      getSystemService().updateConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "205"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    // Deduccion 205, 240, 241, 248 and 249 follow the same create-if-missing rule as the
    // Percepcion ones.
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("205");
      concepto.setDescripcion("Prestamo Empresa");
      concepto.setTipo("Deduccion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("004");
      concepto.setSatDescripcion("Otros");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "240"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("240");
      concepto.setDescripcion("Cuota Patronal");
      concepto.setTipo("Deduccion");
      // 240 and 241 are the only concepts created here as virtual and non-capturable, with both
      // SAT fields set empty.
      concepto.setVirtual(true);
      concepto.setCapturable(false);
      concepto.setSatClave("");
      concepto.setSatDescripcion("");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "241"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("241");
      concepto.setDescripcion("ISR Antes de Subsidio al Empleo");
      concepto.setTipo("Deduccion");
      concepto.setVirtual(true);
      concepto.setCapturable(false);
      concepto.setSatClave("");
      concepto.setSatDescripcion("");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "248"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("248");
      concepto.setDescripcion("Ajuste al Neto Nomina Anterior");
      concepto.setTipo("Deduccion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("004");
      concepto.setSatDescripcion("Otros");
      getSystemService().saveConceptoNomina(concepto);
    }
    concepto = getSystemService()
        .findConceptoNomina(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.clave", "249"),
            FilterFactory.eq("e.tipo", "Deduccion")}));
    if (concepto == null) {
      concepto = new ConceptoNominaDto();
      concepto.setClave("249");
      concepto.setDescripcion("Ajuste al Neto");
      concepto.setTipo("Deduccion");
      concepto.setVirtual(false);
      concepto.setCapturable(true);
      concepto.setSatClave("004");
      concepto.setSatDescripcion("Otros");
      getSystemService().saveConceptoNomina(concepto);
    }
    // Each message reaches the listener just before its formula step, so the listener shows which
    // of the three steps is running.
    getListener().onMessage("Actualizando fórmula para nómina...");
    addPayrollFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para asimilables...");
    addAsimilablesFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para finiquito...");
    addFinalSettlementFormulaUpdate();
  }

  /**
   * LocalDate.parse throws DateTimeParseException when the text does not match
   * LocalDateUtils.SimpleDateFormat; the strings passed in put the day first.
   */
  private DiaFestivoDto newHoliday(String fecha, String motivo) {
    DiaFestivoDto holiday = new DiaFestivoDto();
    holiday.setFecha(LocalDate.parse(fecha, LocalDateUtils.SimpleDateFormat));
    holiday.setMotivo(motivo);
    return holiday;
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto company, String schema) {
    StringBuilder sb = new StringBuilder();
    // The schema name is concatenated into the SQL unquoted, so it must be a plain identifier for
    // these statements to parse.
    sb.append("create table " + schema + ".asistencia(");
    sb.append("  id integer primary key,");
    sb.append("  empleado_id integer not null,");
    sb.append("  anio integer not null,");
    sb.append("  periodo integer not null,");
    sb.append("  periodicidad text not null,");
    sb.append("  fecha timestamp not null,");
    sb.append("  tipo text not null)");
    executeSql(sb.toString());
    // Each empleado_id must reference an existing empleadonomina row in the same schema.
    executeSql("alter table " + schema + ".asistencia add constraint asistencia_empleado_id_fk foreign key (empleado_id) references " + schema + ".empleadonomina(id)");
    executeSql("create index asistencia_fecha_idx on " + schema + ".asistencia(fecha)");
    // This unique index is already in place when faltanomina is copied, so two absences of one
    // employee at the same fecha would violate it during the copy.
    executeSql("create unique index asistencia_empleado_fecha_unique on " + schema + ".asistencia(empleado_id, fecha)");
    sb = new StringBuilder();
    // tiempoextra has the same columns and foreign key but no unique index, so several overtime
    // entries per employee and date are allowed; horas as decimal(4,2) holds values up to 99.99.
    sb.append("create table " + schema + ".tiempoextra(");
    sb.append("  id integer primary key,");
    sb.append("  empleado_id integer not null,");
    sb.append("  anio integer not null,");
    sb.append("  periodo integer not null,");
    sb.append("  periodicidad text not null,");
    sb.append("  fecha timestamp not null,");
    sb.append("  horas decimal(4,2) not null)");
    executeSql(sb.toString());
    executeSql("alter table " + schema + ".tiempoextra add constraint tiempoextra_empleado_id_fk foreign key (empleado_id) references " + schema + ".empleadonomina(id)");
    executeSql("create index tiempoextra_fecha_idx on " + schema + ".tiempoextra(fecha)");
    {
      // Absences move from faltanomina into the new asistencia table
      List<Object[]> values = queryList(Query.select(schema, "faltanomina as e")
          .setProjection(Projections.createList()
              .add(Projections.property("e.id", "id"))
              .add(Projections.property("e.empleado_id", "emplId"))
              .add(Projections.property("e.anio"))
              .add(Projections.property("e.periodo"))
              .add(Projections.property("e.periodicidad"))
              .add(Projections.property("e.fecha")))
          .sortAsc("e.fecha"), new AsistenciaRowMapper(this));
      // Rows arrive in fecha order, and positions 0 to 5 of each array follow the projection order
      // as built by AsistenciaRowMapper.
      for (Object[] value : values) {
        // Unboxing to int throws NullPointerException if id, employee, anio or periodo is null in
        // a row.
        int id = (Integer) value[0];
        int emplId = (Integer) value[1];
        int anio = (Integer) value[2];
        int periodo = (Integer) value[3];
        String periodicidad = (String) value[4];
        Date fecha = (Date) value[5];
        // Each copy keeps its faltanomina id and is tagged tipo FA.
        execute(Query.insert(schema, "asistencia")
            .addValue("id", Integer.valueOf(id))
            .addValue("empleado_id", Integer.valueOf(emplId))
            .addValue("anio", Integer.valueOf(anio))
            .addValue("periodo", Integer.valueOf(periodo))
            .addValue("periodicidad", periodicidad)
            .addValue("fecha", fecha)
            .addValue("tipo", "FA"));
      }
    }
    // The drop comes only after every row has been copied; running it earlier would lose the
    // absences.
    executeSql("drop table " + schema + ".faltanomina");
    // The rounding column is only added when it does not exist yet
    int count = queryCount(Query.select("information_schema", "columns as e")
        .setProjection(Projections.count("e.*"))
        .add(Restrictions.eq("e.table_schema", schema))
        .add(Restrictions.eq("e.table_name", "empleadonomina"))
        .add(Restrictions.eq("e.column_name", "redondeo")));
    // A schema that already has redondeo yields count 1 and skips all three statements.
    if (count == 0) {
      // The column is added nullable, filled with 1 and only then made not null, because existing
      // empleadonomina rows would otherwise have no value for it; decimal(2,1) allows values up to
      // 9.9.
      executeSql("alter table " + schema + ".empleadonomina add column redondeo decimal(2,1)");
      executeSql("update " + schema + ".empleadonomina set redondeo = 1");
      executeSql("alter table " + schema + ".empleadonomina alter column redondeo set not null");
    }
    getListener().onMessage("Actualizando información sobre ventas (puede tardar algunos minutos)...");
    // Sets subtotal equal to total on every sale where the two differ.
    executeSql("update " + schema + ".venta set subtotal = total where subtotal != total");
    // Reads every productoventa row with no restriction, which is why the progress message warns
    // that this may take minutes.
    List<Object[]> rows = queryList(Query.select(schema, "productoventa as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.cantidad"))
            .add(Projections.property("e.precio"))
            .add(Projections.property("e.importe"))
            .add(Projections.property("e.impuestos"))), new ItemRowMapper());
    for (Object[] row : rows) {
      Integer id = (Integer) row[0];
      BigDecimal precio = (BigDecimal) row[2];
      BigDecimal importe = (BigDecimal) row[3];
      String impuestos = (String) row[4];
      // Only lines whose impuestos text is non-null and non-empty are updated, writing precio and
      // importe as returned by ItemRowMapper back to that id.
      if (impuestos != null && impuestos.length() != 0) {
        execute(Query.update(schema, "productoventa")
            .addValue("precio", precio)
            .addValue("importe", importe)
            .add(Restrictions.eq("id", id)));
      }
    }
  }

}
