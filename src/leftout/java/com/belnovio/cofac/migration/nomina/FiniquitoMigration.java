/*
 * Moves each company's employee terminations from bajanomina into the new calculofiniquito and
 * registrofiniquito tables, then drops bajanomina. For each baja it reads the employee, the
 * matching Baja salary event and the pay period that covers the termination date. It computes
 * seniority in years and in weeks and writes a calculofiniquito row that reuses the baja id. When
 * the baja has a payroll CFDI, its totals and payroll lines are copied across and the original
 * registronomina and cfdinomina rows are removed; otherwise an empty record with generarcfdi false
 * is written.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.mapper.nomina.RegistroNominaMapper;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class FiniquitoMigration extends CompanyUpdater {

  /**
   * Set on the first applyToSchema call and then kept. Every calculofiniquito row written by this
   * instance gets the same creacion timestamp, whatever schema it is in.
   */
  Date fechaCreacion;

  public FiniquitoMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.38), context);
  }

  @Override
  protected void applyGlobalUpdate() {

  }

  @Override
  protected void applyToSchema(EmpresaDto empresa, String schema) {
    if(fechaCreacion == null) {
      fechaCreacion = new Date();
    }
    // The column is added as nullable, filled with 'B' on every existing row, and only then made
    // not null. Setting not null before filling would fail on any table that already has rows.
    execute("alter table " + schema + ".empleadonomina add column zonaeconomica varchar(1)");
    execute("update " + schema + ".empleadonomina set zonaeconomica = '" + "B" + "'");
    execute("alter table " + schema + ".empleadonomina alter column zonaeconomica set not null");
    // calculonomina loses its bajas column before any data is moved; nothing below reads it.
    execute("alter table " + schema + ".calculonomina drop column bajas");

    StringBuilder builder = new StringBuilder();
    builder.append("create table " + schema + ".calculofiniquito(");
    builder.append("  id integer primary key,");
    builder.append("  creacion timestamp not null,");
    builder.append("  creador varchar(128) not null,");
    builder.append("  empleado_id integer not null,");
    builder.append("  fechaingreso timestamp not null,");
    builder.append("  fechabaja timestamp not null,");
    builder.append("  anio integer not null,");
    builder.append("  periodo integer not null,");
    builder.append("  periodicidad varchar(32) not null,");
    builder.append("  motivo varchar(32) not null,");
    builder.append("  salariodiario decimal(16,6) not null,");
    builder.append("  factorintegracion decimal(16,6) not null,");
    builder.append("  salariodiariointegrado decimal(16,6) not null,");
    builder.append("  salariobasecotizacion decimal(16,6) not null,");
    builder.append("  antiguedad decimal(16,6) not null,");
    builder.append("  antiguedadensemanas integer not null,");
    builder.append("  generarcfdi boolean not null,");
    builder.append("  diaspagados integer not null,");
    builder.append("  serie varchar(20) not null,");
    builder.append("  formapago varchar(64) not null,");
    builder.append("  condicionespago varchar(64) not null,");
    builder.append("  metodopago varchar(64) not null,");
    builder.append("  cuentapago varchar(64) not null,");
    builder.append("  importe decimal(16,6) not null,");
    builder.append("  parametros text not null,");
    builder.append("  ingreso_id integer null)");
    execute(builder.toString());

    builder = new StringBuilder();
    builder.append("create table " + schema + ".registrofiniquito(");
    builder.append("  id integer primary key,");
    builder.append("  calculo_id integer not null,");
    builder.append("  concepto varchar(16) not null,");
    builder.append("  conceptodescripcion varchar(128) not null,");
    builder.append("  conceptotipo varchar(10) not null,");
    builder.append("  conceptovirtual boolean not null,");
    builder.append("  conceptosatclave varchar(3) not null,");
    builder.append("  importeexento decimal(16,6) not null,");
    builder.append("  importegravado decimal(16,6) not null)");
    execute(builder.toString());

    // The foreign keys are added after both tables exist and before the inserts. Every empleado_id
    // and ingreso_id inserted below must therefore match an existing row, and registrofiniquito
    // rows must come after their calculofiniquito row.
    execute("alter table " + schema + ".calculofiniquito add constraint calculofiniquito_empleado_id_fk foreign key (empleado_id) references " + schema + ".empleadonomina(id)");
    execute("alter table " + schema + ".calculofiniquito add constraint calculofiniquito_ingreso_id_fk foreign key (ingreso_id) references " + schema + ".ingreso(id)");
    execute("alter table " + schema + ".registrofiniquito add constraint registrofiniquito_calculo_id_fk foreign key (calculo_id) references " + schema + ".calculofiniquito(id)");

    // Reads five columns of every remaining bajanomina row for CalculoFiniquitoRowMapper to turn
    // into CalculoFiniquitoDto objects.
    var query = Query.select(empresa.getId(), "bajanomina as e");
    query.setProjection(Projections.createList()
        .add(Projections.property("e.id"))
        .add(Projections.property("e.empleado_id"))
        .add(Projections.property("e.fecha"))
        .add(Projections.property("e.motivo"))
        .add(Projections.property("e.cfdinomina_id"))
    );
    var bajas = queryList(query, new CalculoFiniquitoRowMapper(this));
    for(CalculoFiniquitoDto baja : bajas) {
      // the row mapper carries the cfdinomina_id column in empleadoNumero
      var cfdiNominaId = baja.getEmpleadoNumero();
      // The employee and the Baja salary event dated exactly on the termination date are assumed
      // to exist; a null from either lookup stops the migration at its first dereference.
      var empleado = getSettingsService().findEmpleadoNomina(FilterFactory.toList(FilterFactory.eq("e.id", baja.getEmpleadoId())));
      var evento = getSettingsService().findEventoSalario(
          FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId()), 
              FilterFactory.eq("e.fecha", baja.getFechaBaja()),
              FilterFactory.eq("e.tipoevento", "Baja")));
      // Counts Baja events strictly before this termination. A count above zero means the employee
      // left at least once before, so seniority starts at the latest Alta event before this date
      // instead of the hire date.
      var totalBajas = getSettingsService().countEventosSalario(
          FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId()),
              FilterFactory.lt("e.fecha", baja.getFechaBaja()),
              FilterFactory.eq("e.tipoevento", "Baja")));
      Date inicioPeriodo = empleado.getFechaIngreso();
      if(totalBajas > 0) {
        // Sorting by fecha descending and taking get(0) picks the most recent Alta before the
        // termination. If there is no such event, get(0) throws IndexOutOfBoundsException.
        EventoSalarioDto eventoAlta = (EventoSalarioDto) getSettingsService().listEventosSalario(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId()),
            FilterFactory.eq("e.tipoevento", "Alta"),
            FilterFactory.lt("e.fecha", baja.getFechaBaja())
        ), Order.toList(Order.desc("e.fecha")), -1, -1).get(0);
        inicioPeriodo = eventoAlta.getFecha();
      }
      // Seniority is whole years plus a fraction. The calendar moves the start date forward by the
      // whole years, and the days from that anniversary to the termination are divided by the
      // length of the termination year. For example, with 5 whole years, 102 leftover days and a
      // termination in 2020, diasAnio is 366 and antiguedad is 5 + 102/366, about 5.2787.
      int antiguedadEnAnios = AnioConfig.yearsBetween(inicioPeriodo, baja.getFechaBaja());
      var calendar = DateUtils.getCalendar();
      calendar.setTime(inicioPeriodo);
      calendar.add(Calendar.YEAR, antiguedadEnAnios);
      int fraccionAniversario = (int) DateUtils.getDatesDifferenceInDays(calendar.getTime(), baja.getFechaBaja());
      // Añadir fraccion de aniversario
      calendar.setTime(baja.getFechaBaja());
      // getActualMaximum(DAY_OF_YEAR) gives 366 in leap years and 365 otherwise. It is taken for
      // the termination year, not the anniversary year.
      int diasAnio = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
      BigDecimal fraccion = NumericUtils.bgDivide(NumericUtils.newBg(fraccionAniversario), NumericUtils.newBg(diasAnio));
      BigDecimal antiguedad = NumericUtils.bgAdd(NumericUtils.newBg(antiguedadEnAnios), fraccion);
      // The period must cover the termination date and match the periodicidad recorded on the Baja
      // event. The company's own periods are tried first, then the common ones, and the code
      // assumes one of them matches.
      var filtrosPeriodos = FilterFactory.toList(FilterFactory.lte("e.inicio", baja.getFechaBaja()),
          FilterFactory.gte("e.termino", baja.getFechaBaja()),
          FilterFactory.eq("e.periodicidad", evento.getEmpleadoPeriodicidad()));
      PeriodoNominaDto periodo = getSettingsService().findPeriodoNomina(filtrosPeriodos);
      if(periodo == null) {
        periodo = getNominaService().findCommonPeriodoNomina(filtrosPeriodos);
      }

      // The cast applies before the division, so this is whole days divided by 7 with the
      // remainder dropped; for example, 1928 days gives 275 weeks. Only the branch without a CFDI
      // uses this value.
      int antiguedadEnSemanas = (int) DateUtils.getDatesDifferenceInDays(inicioPeriodo, baja.getFechaBaja()) / 7;
      // The bajanomina row is deleted before its replacement is inserted, and the new row takes
      // the same id.
      runQuery(Query.delete(empresa.getId(), "bajanomina as e").add(Restrictions.eq("e.id", baja.getId())));
      // A cfdinomina_id above zero means the baja has a payroll CFDI whose data moves over; zero
      // or less takes the else branch.
      if(cfdiNominaId > 0) {
        query = Query.select(empresa.getId(), "cfdinomina as e");
        query.setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.calculo_id"))
            .add(Projections.property("e.empleado_id"))
            .add(Projections.property("e.diaspagados"))
            .add(Projections.property("e.antiguedad"))
            .add(Projections.property("e.serie"))
            .add(Projections.property("e.formapago"))
            .add(Projections.property("e.condicionespago"))
            .add(Projections.property("e.metodopago"))
            .add(Projections.property("e.cuentapago"))
            .add(Projections.property("e.importe"))
            .add(Projections.property("e.ingreso_id"))
        );
        // The filter on e.id selects a single cfdinomina row, and get(0) assumes that row exists.
        var cfdiNominas = queryList(query.add(Restrictions.eq("e.id", cfdiNominaId)), new CfdiNominaRowMapper(this));
        CfdiNominaDto cfdiNomina = (CfdiNominaDto) cfdiNominas.get(0);
        query = Query.select(empresa.getId(), "registronomina as e");
        query.setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.calculo_id", "calculoId"))
            .add(Projections.property("empl.id", "empleadoId"))
            .add(Projections.property("empl.numero", "empleadoNumero"))
            .add(Projections.property("empl.departamento", "empleadoDepartamento"))
            .add(Projections.property("p.id", "personaId"))
            .add(Projections.property("p.nombre", "personaNombre"))
            .add(Projections.property("e.concepto"))
            .add(Projections.property("e.conceptodescripcion"))
            .add(Projections.property("e.conceptotipo"))
            .add(Projections.property("e.conceptovirtual"))
            .add(Projections.property("e.conceptosatclave"))
            .add(Projections.property("e.importeexento"))
            .add(Projections.property("e.importegravado"))
        );
        // Left joins add the employee's number and department and the person's name to each line.
        // Lines whose employee or person row is missing are still returned.
        query.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
        query.leftJoin("persona as p", "p.id", "empl.persona_id");
        // Only this employee's lines within the CFDI's calculation are copied; other employees'
        // lines in the same calculation stay in registronomina.
        List<RegistroNominaDto> registrosNomina = queryList(query
            .add(Restrictions.eq("e.calculo_id", cfdiNomina.getCalculoId()))
            .add(Restrictions.eq("e.empleado_id", baja.getEmpleadoId())), new RegistroNominaMapper());
        // calculofiniquito takes its id from the baja, so its ids are as unique as the bajanomina
        // ids were. In this branch antiguedadensemanas comes from the CFDI's antiguedad, and an
        // ingreso_id of zero or less is stored as null.
        runQuery(Query.insert(empresa.getId(), "calculofiniquito")
            .addValue("id", baja.getId())
            .addValue("creacion", fechaCreacion)
            .addValue("creador", "Administrador")
            .addValue("empleado_id", baja.getEmpleadoId())
            .addValue("fechaingreso", inicioPeriodo)
            .addValue("fechabaja", baja.getFechaBaja())
            .addValue("anio", periodo.getAnio())
            .addValue("periodo", periodo.getPeriodo())
            .addValue("periodicidad", evento.getEmpleadoPeriodicidad())
            .addValue("motivo", baja.getMotivo())
            .addValue("salariodiario", evento.getSalarioDiario())
            .addValue("factorintegracion", evento.getFactorIntegracion())
            .addValue("salariodiariointegrado", evento.getSalarioDiarioIntegrado())
            .addValue("salariobasecotizacion", evento.getSalarioBaseCotizacion())
            .addValue("antiguedad", antiguedad)
            .addValue("antiguedadensemanas", cfdiNomina.getAntiguedad())
            .addValue("generarcfdi", true)
            .addValue("diaspagados", cfdiNomina.getDiasPagados())
            .addValue("serie", cfdiNomina.getSerie())
            .addValue("formapago", cfdiNomina.getFormaPago())
            .addValue("condicionespago", cfdiNomina.getCondicionesPago())
            .addValue("metodopago", cfdiNomina.getMetodoPago())
            .addValue("cuentapago", cfdiNomina.getCuentaPago())
            .addValue("importe", cfdiNomina.getImporte())
            .addValue("ingreso_id", cfdiNomina.getIngresoId() > 0? cfdiNomina.getIngresoId() : null)
            .addValue("parametros", new JSONObject().toString())
        );
        // Each line keeps its registronomina id and points to the new calculofiniquito row through
        // the baja id.
        for(var registro : registrosNomina) {
          runQuery(Query.insert(empresa.getId(), "registrofiniquito")
              .addValue("id", registro.getId())
              .addValue("calculo_id", baja.getId())
              .addValue("concepto", registro.getConcepto())
              .addValue("conceptodescripcion", registro.getConceptoDescripcion())
              .addValue("conceptotipo", registro.getConceptoTipo())
              .addValue("conceptovirtual", registro.isConceptoVirtual())
              .addValue("conceptosatclave", registro.getConceptoSatClave())
              .addValue("importeexento", registro.getImporteExento())
              .addValue("importegravado", registro.getImporteGravado())
          );
        }
        // The lines are removed before the cfdinomina row, using the same two filters that read
        // them, so exactly the copied lines are deleted.
        runQuery(Query.delete(empresa.getId(), "registronomina as e")
            .add(Restrictions.eq("e.calculo_id", cfdiNomina.getCalculoId()))
            .add(Restrictions.eq("e.empleado_id", baja.getEmpleadoId()))
        );
        runQuery(Query.delete(empresa.getId(), "cfdinomina as e").add(Restrictions.eq("e.id", cfdiNomina.getId())));
      }else{
        // Without a CFDI, the record gets generarcfdi false, zero days and zero amount, empty
        // payment fields and no ingreso_id, along with the locally computed week count.
        runQuery(Query.insert(empresa.getId(), "calculofiniquito")
            .addValue("id", baja.getId())
            .addValue("creacion", fechaCreacion)
            .addValue("creador", "Administrador")
            .addValue("empleado_id", baja.getEmpleadoId())
            .addValue("fechaingreso", inicioPeriodo)
            .addValue("fechabaja", baja.getFechaBaja())
            .addValue("anio", periodo.getAnio())
            .addValue("periodo", periodo.getPeriodo())
            .addValue("periodicidad", evento.getEmpleadoPeriodicidad())
            .addValue("motivo", baja.getMotivo())
            .addValue("salariodiario", evento.getSalarioDiario())
            .addValue("factorintegracion", evento.getFactorIntegracion())
            .addValue("salariodiariointegrado", evento.getSalarioDiarioIntegrado())
            .addValue("salariobasecotizacion", evento.getSalarioBaseCotizacion())
            .addValue("antiguedad", antiguedad)
            .addValue("antiguedadensemanas", antiguedadEnSemanas)
            .addValue("generarcfdi", false)
            .addValue("diaspagados", 0)
            .addValue("serie", "")
            .addValue("formapago", "")
            .addValue("condicionespago", "")
            .addValue("metodopago", "")
            .addValue("cuentapago", "")
            .addValue("importe", NumericUtils.ZERO)
            .addValue("ingreso_id", null)
            .addValue("parametros", new JSONObject().toString())
        );
      }
    }

    // Both foreign keys on bajanomina are dropped before the table itself, once all its rows have
    // been moved.
    execute("alter table " + schema + ".bajanomina drop constraint bajanomina_empleado_id_fk");
    execute("alter table " + schema + ".bajanomina drop constraint bajanomina_cfdinomina_id_fk");
    execute("drop table " + schema + ".bajanomina");
  }
}
