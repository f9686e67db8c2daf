/*
 * Moves each company's termination records from bajanomina into the new calculofiniquito and
 * registrofiniquito tables, then drops bajanomina. applyCompanyChanges first changes the schema
 * and creates both tables with their foreign keys. It then loads every bajanomina row and
 * rebuilds, for each one, the entry date, fractional seniority and payroll period from employee,
 * salary event and period data. When the termination points to a payroll CFDI, the CFDI header and
 * its registronomina lines are copied into the new tables and then deleted. Otherwise a
 * calculofiniquito row is written with zero or empty payment fields. The order of the steps
 * matters because of the foreign keys and because bajanomina is dropped at the end.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.mapper.nomina.RegistroNominaRowMapper;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class SeveranceMigration extends DatabaseUpdate {

    /**
     * Set on the first company processed and reused afterwards, so every migrated row written by
     * this instance carries the same creacion timestamp.
     */
    Date creationDate;

    public SeveranceMigration(ApplicationContext applicationContext) {
        // Passes the fixed BigDecimal 2.38 and the Spring context to the DatabaseUpdate
        // constructor.
        super(NumericUtils.newBg(2.38), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schemaName) {
        if (creationDate == null) {
            creationDate = new Date();
        }

        // The column is added as nullable, then filled with 'B' on every existing row, and only
        // then made NOT NULL; setting NOT NULL first would fail on any table that already has
        // rows.
        executeSql("alter table " + schemaName + ".empleadonomina add column zonaeconomica varchar(1)");
        executeSql("update " + schemaName + ".empleadonomina set zonaeconomica = '" + "B" + "'");
        executeSql("alter table " + schemaName + ".empleadonomina alter column zonaeconomica set not null");

        executeSql("alter table " + schemaName + ".calculonomina drop column bajas");

        // Tabla de finiquitos
        StringBuilder sql = new StringBuilder();
        // Each termination becomes a calculofiniquito row whose id is copied from its bajanomina
        // row. ingreso_id is the only nullable column, and the loop below may store null there.
        sql.append("create table " + schemaName + ".calculofiniquito(");
        sql.append("  id integer primary key,");
        sql.append("  creacion timestamp not null,");
        sql.append("  creador varchar(128) not null,");
        sql.append("  empleado_id integer not null,");
        sql.append("  fechaingreso timestamp not null,");
        sql.append("  fechabaja timestamp not null,");
        sql.append("  anio integer not null,");
        sql.append("  periodo integer not null,");
        sql.append("  periodicidad varchar(32) not null,");
        sql.append("  motivo varchar(32) not null,");
        sql.append("  salariodiario decimal(16,6) not null,");
        sql.append("  factorintegracion decimal(16,6) not null,");
        sql.append("  salariodiariointegrado decimal(16,6) not null,");
        sql.append("  salariobasecotizacion decimal(16,6) not null,");
        sql.append("  antiguedad decimal(16,6) not null,");
        sql.append("  antiguedadensemanas integer not null,");
        sql.append("  generarcfdi boolean not null,");
        sql.append("  diaspagados integer not null,");
        sql.append("  serie varchar(20) not null,");
        sql.append("  formapago varchar(64) not null,");
        sql.append("  condicionespago varchar(64) not null,");
        sql.append("  metodopago varchar(64) not null,");
        sql.append("  cuentapago varchar(64) not null,");
        sql.append("  importe decimal(16,6) not null,");
        sql.append("  parametros text not null,");
        sql.append("  ingreso_id integer null)");
        executeSql(sql.toString());

        // Tabla de registros de finiquitos
        StringBuilder sql2 = new StringBuilder();
        // Each detail row takes its id from the registronomina row it copies, and its calculo_id
        // from the id of the new calculofiniquito row.
        sql2.append("create table " + schemaName + ".registrofiniquito(");
        sql2.append("  id integer primary key,");
        sql2.append("  calculo_id integer not null,");
        sql2.append("  concepto varchar(16) not null,");
        sql2.append("  conceptodescripcion varchar(128) not null,");
        sql2.append("  conceptotipo varchar(10) not null,");
        sql2.append("  conceptovirtual boolean not null,");
        sql2.append("  conceptosatclave varchar(3) not null,");
        sql2.append("  importeexento decimal(16,6) not null,");
        sql2.append("  importegravado decimal(16,6) not null)");
        executeSql(sql2.toString());

        // Foreign keys are added before any data is copied, so every insert in the loop must point
        // to an existing empleadonomina, ingreso or calculofiniquito row.
        executeSql("alter table " + schemaName + ".calculofiniquito add constraint calculofiniquito_empleado_id_fk foreign " +
                "key (empleado_id) references " + schemaName + ".empleadonomina(id)");
        executeSql("alter table " + schemaName + ".calculofiniquito add constraint calculofiniquito_ingreso_id_fk foreign " +
                "key (ingreso_id) references " + schemaName + ".ingreso(id)");
        executeSql("alter table " + schemaName + ".registrofiniquito add constraint registrofiniquito_calculo_id_fk foreign " +
                "key (calculo_id) references " + schemaName + ".calculofiniquito(id)");

        // Only the five bajanomina columns listed are read into CalculoFiniquitoDto by
        // CalculoFiniquitoRowMapper; the loop reads the termination date, employee id, motive, row
        // id, and the value it uses as the CFDI id from the objects this mapper produces.
        List<CalculoFiniquitoDto> lBajas = queryList(
                Query.select(empresa.getId(), "bajanomina as e")
                        .setProjection(
                                Projections.createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("e.empleado_id"))
                                        .add(Projections.property("e.fecha"))
                                        .add(Projections.property("e.motivo"))
                                        .add(Projections.property("e.cfdinomina_id"))
                        ),
                new CalculoFiniquitoRowMapper(this)
        );

        for (CalculoFiniquitoDto baja : lBajas) {
            // Id del cfdi de la baja (cfdinomina_id)
            int calculoId = baja.getEmpleadoNumero();
            EmpleadoNominaDto empleado = getTableService().findEmpleadoNomina(CollectionUtils.toList(
                    FilterFactory.eq("e.id", baja.getEmpleadoId())
            ));
            // The "Baja" salary event on exactly the termination date supplies the periodicity and
            // all salary figures written later, so the loop relies on such an event existing for
            // every termination.
            EventoSalarioDto eventoSalario = getTableService().findEventoSalario(CollectionUtils.toList(
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.eq("e.fecha", baja.getFechaBaja()),
                    FilterFactory.eq("e.tipoevento", "Baja")
            ));
            // Counts terminations strictly before this one; a count above zero means the employee
            // was rehired, so empleadonomina's entry date would overstate seniority.
            int numBajas = getTableService().countEventosSalario(CollectionUtils.toList(
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.lt("e.fecha", baja.getFechaBaja()),
                    FilterFactory.eq("e.tipoevento", "Baja")
            ));
            LocalDate fechaIngreso = empleado.getFechaIngreso();

            if (numBajas > 0) {
                List<EventoSalarioDto> lEvents = getTableService().findEventosSalario(CollectionUtils.toList(
                                FilterFactory.eq("e.empleado_id", empleado.getId()),
                                FilterFactory.eq("e.tipoevento", "Alta"),
                                FilterFactory.lt("e.fecha", baja.getFechaBaja())
                        ),
                        CollectionUtils.toList(
                                Order.desc("e.fecha")
                        ),
                        -1, -1);
                // With the events ordered by descending date, element 0 is the latest "Alta"
                // before this termination, which becomes the start of the employment being
                // settled.
                fechaIngreso = lEvents.get(0).getFecha();
            }

            int anios = PayrollReport.yearsBetweenLocalDates(fechaIngreso, baja.getFechaBaja());
            // Whole years come from PayrollReport.yearsBetweenLocalDates, and the leftover days
            // are counted from the anniversary at that year count. For example, with entry
            // 2015-03-10, termination 2020-06-20 and anios 5, the anniversary is 2020-03-10 and
            // dias is 102.
            int dias = (int) ChronoUnit.DAYS.between(fechaIngreso.plusYears(anios), baja.getFechaBaja());
            int diasAnio = baja.getFechaBaja().lengthOfYear();
            BigDecimal aniosDecimal = NumericUtils.bgDivide(NumericUtils.newBg(dias), NumericUtils.newBg(diasAnio));
            // Seniority is whole years plus the leftover days divided by the length of the
            // termination year. In the example, 102 / 366 (2020 is a leap year) gives about
            // 0.2787, so antiguedad is about 5.2787.
            aniosDecimal = NumericUtils.bgAdd(NumericUtils.newBg(anios), aniosDecimal);

            var lPeriodFilter = CollectionUtils.toList(
                    FilterFactory.lte("e.inicio", baja.getFechaBaja()),
                    FilterFactory.gte("e.termino", baja.getFechaBaja()),
                    FilterFactory.eq("e.periodicidad", eventoSalario.getEmpleadoPeriodicidad())
            );
            // Finds the period that contains the termination date and matches the employee's
            // periodicity, looking in the company first and falling back to the system-wide
            // periods when the company has none.
            PeriodoNominaDto periodo = getTableService().findPeriodoNomina(lPeriodFilter);
            if (periodo == null) {
                periodo = getSystemService().findPeriodoNomina(lPeriodFilter);
            }

            // The bajanomina row is deleted before its id is reused for calculofiniquito; the
            // loaded DTO still holds every value the inserts below need.
            execute(Query.delete(empresa.getId(), "bajanomina as e").add(
                    Restrictions.eq("e.id", baja.getId())
            ));

            if (calculoId > 0) {
                List<CfdiNominaDto> lCfdi = queryList(
                        Query.select(empresa.getId(), "cfdinomina as e")
                                .setProjection(
                                        Projections.createList()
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
                                ).add(
                                        Restrictions.eq("e.id", calculoId)
                                ),
                        new CfdiNominaRowMapper(this)
                );
                // Only the first row is used; the query filters on the primary key, so it returns
                // at most one row.
                CfdiNominaDto cfdi = lCfdi.get(0);
                // Only lines that belong to both the CFDI's calculation and this employee are
                // loaded. The joins to empleadonomina and persona fill the mapper's employee and
                // person fields; only the concept and amount fields are copied to
                // registrofiniquito.
                List<RegistroNominaDto> lRegistrosNomina = queryList(
                        Query.select(empresa.getId(), "registronomina as e")
                                .setProjection(
                                        Projections.createList()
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

                                ).leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id"
                                ).leftJoin("persona as p", "p.id", "empl.persona_id"
                                ).add(
                                        Restrictions.eq("e.calculo_id", cfdi.getCalculoId())
                                ).add(
                                        Restrictions.eq("e.empleado_id", baja.getEmpleadoId())
                                ),
                        new RegistroNominaRowMapper()
                );

                // Movemos los datos del cfdi a calculo finiquito
                execute(Query.insert(empresa.getId(), "calculofiniquito"
                        ).addValue("id", baja.getId()
                        ).addValue("creacion", creationDate
                        ).addValue("creador", "Administrador"
                        ).addValue("empleado_id", baja.getEmpleadoId()
                        ).addValue("fechaingreso", fechaIngreso
                        ).addValue("fechabaja", baja.getFechaBaja()
                        ).addValue("anio", periodo.getAnio()
                        ).addValue("periodo", periodo.getPeriodo()
                        ).addValue("periodicidad", eventoSalario.getEmpleadoPeriodicidad()
                        ).addValue("motivo", baja.getMotivo()
                        ).addValue("salariodiario", eventoSalario.getSalarioDiario()
                        ).addValue("factorintegracion", eventoSalario.getFactorIntegracion()
                        ).addValue("salariodiariointegrado", eventoSalario.getSalarioDiarioIntegrado()
                        ).addValue("salariobasecotizacion", eventoSalario.getSalarioBaseCotizacion()
                        ).addValue("antiguedad", aniosDecimal
                        ).addValue("antiguedadensemanas", cfdi.getAntiguedad()
                        ).addValue("generarcfdi", true
                        ).addValue("diaspagados", cfdi.getDiasPagados()
                        ).addValue("serie", cfdi.getSerie()
                        ).addValue("formapago", cfdi.getFormaPago()
                        ).addValue("condicionespago", cfdi.getCondicionesPago()
                        ).addValue("metodopago", cfdi.getMetodoPago()
                        ).addValue("cuentapago", cfdi.getCuentaPago()
                        ).addValue("importe", cfdi.getImporte()
                        ).addValue("ingreso_id", cfdi.getIngresoId() > 0 ? cfdi.getIngresoId() : null
                        ).addValue("parametros", new JSONObject().toString()
                ));

                // The detail rows are inserted after their calculofiniquito header because of the
                // calculofiniquito_id foreign key; each one points at baja.getId(), the id of the
                // new header.
                for (var registro : lRegistrosNomina) {
                    execute(Query.insert(empresa.getId(), "registrofiniquito"
                            ).addValue("id", registro.getId()
                            ).addValue("calculo_id", baja.getId()
                            ).addValue("concepto", registro.getConcepto()
                            ).addValue("conceptodescripcion", registro.getConceptoDescripcion()
                            ).addValue("conceptotipo", registro.getConceptoTipo()
                            ).addValue("conceptovirtual", registro.isConceptoVirtual()
                            ).addValue("conceptosatclave", registro.getConceptoSatClave()
                            ).addValue("importeexento", registro.getImporteExento()
                            ).addValue("importegravado", registro.getImporteGravado()
                    ));
                }

                // Borrar CFDI
                execute(Query.delete(empresa.getId(), "registronomina as e"
                        ).add(Restrictions.eq("e.calculo_id", cfdi.getCalculoId())
                        ).add(Restrictions.eq("e.empleado_id", baja.getEmpleadoId())
                ));
                execute(Query.delete(empresa.getId(), "cfdinomina as e"
                        ).add(Restrictions.eq("e.id", cfdi.getId())
                ));
            } else {
                // The cast applies to the day count before the division, so this is integer
                // division: 100 days between the dates gives 14 weeks.
                int semanas = (int) ChronoUnit.DAYS.between(fechaIngreso, baja.getFechaBaja()) / 7;
                // Without a CFDI, the row is flagged not to generate one, and its payment fields
                // are zero, empty strings or null.
                execute(Query.insert(empresa.getId(), "calculofiniquito"
                        ).addValue("id", baja.getId()
                        ).addValue("creacion", creationDate
                        ).addValue("creador", "Administrador"
                        ).addValue("empleado_id", baja.getEmpleadoId()
                        ).addValue("fechaingreso", fechaIngreso
                        ).addValue("fechabaja", baja.getFechaBaja()
                        ).addValue("anio", periodo.getAnio()
                        ).addValue("periodo", periodo.getPeriodo()
                        ).addValue("periodicidad", eventoSalario.getEmpleadoPeriodicidad()
                        ).addValue("motivo", baja.getMotivo()
                        ).addValue("salariodiario", eventoSalario.getSalarioDiario()
                        ).addValue("factorintegracion", eventoSalario.getFactorIntegracion()
                        ).addValue("salariodiariointegrado", eventoSalario.getSalarioDiarioIntegrado()
                        ).addValue("salariobasecotizacion", eventoSalario.getSalarioBaseCotizacion()
                        ).addValue("antiguedad", aniosDecimal
                        ).addValue("antiguedadensemanas", semanas
                        ).addValue("generarcfdi", false
                        ).addValue("diaspagados", 0
                        ).addValue("serie", ""
                        ).addValue("formapago", ""
                        ).addValue("condicionespago", ""
                        ).addValue("metodopago", ""
                        ).addValue("cuentapago", ""
                        ).addValue("importe", NumericUtils.ZERO
                        ).addValue("ingreso_id", null
                        ).addValue("parametros", new JSONObject().toString()
                ));
            }
        }

        // Borramos tabla de bajas
        executeSql("alter table " + schemaName + ".bajanomina drop constraint bajanomina_empleado_id_fk");
        // bajanomina is dropped only after the loop has copied and deleted every row, so all
        // termination data is moved first.
        executeSql("alter table " + schemaName + ".bajanomina drop constraint bajanomina_cfdinomina_id_fk");
        executeSql("drop table " + schemaName + ".bajanomina");
    }

}
