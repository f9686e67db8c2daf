/*
 * Rebuilds the global minimum-salary table with fixed zone A and zone B rates. Then, in each
 * company schema, it removes the aguinaldo tables, moves contact fields from contacto into
 * domiciliofiscal, links ingreso and empleadonomina to that data, and strips old columns from
 * persona. The global step recreates the table before saving rows through the system service, and
 * buildSalarioMinimo turns each rate's text range into a SalarioMinimoDto. Company steps are raw
 * SQL with dbName prefixed to every table, so their order matters: data is copied out of contacto
 * and persona before those columns and that table are dropped.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.springframework.context.ApplicationContext;

public class PayrollSalaryMigration extends DatabaseUpdate {

    public PayrollSalaryMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.46), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // The table is dropped and created again in its new shape (zone, year, desde/hasta range,
        // six-decimal salary) rather than altered, so only the rows saved below remain in it.
        executeSql("drop table public.salariominimo");
        StringBuilder sb = new StringBuilder();
        sb.append("create table public.salariominimo(");
        sb.append("  id integer primary key,");
        sb.append("  zona varchar(1) not null,");
        sb.append("  anio integer not null,");
        sb.append("  desde timestamp not null,");
        sb.append("  hasta timestamp not null,");
        sb.append("  salario decimal(16,6) not null)");
        executeSql(sb.toString());
        // Zone A gets a single row per year, and every save runs after the create statement above.
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("A", 2014, "01/01/2014 00:00:00", "31/12/2014 23:59:59", NumericUtils.newBg(67.29)));
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("A", 2015, "01/01/2015 00:00:00", "31/12/2015 23:59:59", NumericUtils.newBg(70.10)));
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("A", 2016, "01/01/2016 00:00:00", "31/12/2016 23:59:59", NumericUtils.newBg(73.04)));
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("B", 2014, "01/01/2014 00:00:00", "31/12/2014 23:59:59", NumericUtils.newBg(63.77)));
        // Zone B has three rows for one year whose ranges meet end to end: one ends in March, one
        // runs April to September, and one starts in October, so each day falls in exactly one
        // range.
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("B", 2015, "01/01/2015 00:00:00", "31/03/2015 23:59:59", NumericUtils.newBg(66.45)));
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("B", 2015, "01/04/2015 00:00:00", "30/09/2015 23:59:59", NumericUtils.newBg(68.28)));
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("B", 2015, "01/10/2015 00:00:00", "31/12/2015 23:59:59", NumericUtils.newBg(70.10)));
        getSystemService().saveSalarioMinimo(buildSalarioMinimo("B", 2016, "01/01/2016 00:00:00", "31/12/2016 23:59:59", NumericUtils.newBg(73.04)));
        // The listener gets the message before addPayrollFormulaUpdate runs, so the progress text
        // appears ahead of that step.
        getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
        addPayrollFormulaUpdate();
    }

    /**
     * Parses both range strings with LocalDateUtils.FullDateTimeSecsFormat, and a string that does
     * not match makes LocalDate.parse throw DateTimeParseException. LocalDate keeps no time of
     * day, so the 00:00:00 and 23:59:59 parts are dropped and desde and hasta hold only days.
     */
    private SalarioMinimoDto buildSalarioMinimo(String zona, int anio,
            String desde, String hasta, BigDecimal salario) {
        SalarioMinimoDto s = new SalarioMinimoDto();
        s.setId(0);
        s.setZona(zona);
        s.setAnio(anio);
        s.setDesde(LocalDate.parse(desde, LocalDateUtils.FullDateTimeSecsFormat));
        s.setHasta(LocalDate.parse(hasta, LocalDateUtils.FullDateTimeSecsFormat));
        s.setSalario(salario);
        return s;
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String dbName) {
        // The index and the foreign keys on pagoaguinaldo and aguinaldo are removed first, so
        // neither table is still tied by a constraint when it is dropped.
        executeSql("drop index " + dbName + ".aguinaldo_empleado_version_anio_idx");
        executeSql("alter table " + dbName + ".pagoaguinaldo drop constraint aguinaldo_aguinaldo_id_fk");
        executeSql("alter table " + dbName + ".pagoaguinaldo drop constraint aguinaldo_calculopago_id_fk");
        executeSql("alter table " + dbName + ".aguinaldo drop constraint aguinaldo_empleado_id_fk");
        executeSql("drop table " + dbName + ".aguinaldo");
        executeSql("drop table " + dbName + ".pagoaguinaldo");
        executeSql("alter table " + dbName + ".calculonomina drop column empleados");
        // These columns start nullable so they can be added to a populated table; they are filled
        // next and only then made not null.
        executeSql("alter table " + dbName + ".domiciliofiscal add column contacto text");
        executeSql("alter table " + dbName + ".domiciliofiscal add column telefonooficina text");
        executeSql("alter table " + dbName + ".domiciliofiscal add column telefonocelular text");
        executeSql("alter table " + dbName + ".domiciliofiscal add column correoelectronico text");
        executeSql("alter table " + dbName + ".domiciliofiscal add column paginaweb text");
        executeSql("alter table " + dbName + ".domiciliofiscal add column predeterminado boolean");
        // Each update is a correlated subquery matching contacto by persona_id. A domiciliofiscal
        // row with no matching contacto gets null, which makes the later set not null fail, and
        // more than one match makes the update itself fail.
        executeSql("update " + dbName + ".domiciliofiscal set contacto = (select persona from " + dbName + ".contacto where persona_id = domiciliofiscal.persona_id)");
        executeSql("update " + dbName + ".domiciliofiscal set telefonooficina = (select telefonooficina from " + dbName + ".contacto where persona_id = domiciliofiscal.persona_id)");
        executeSql("update " + dbName + ".domiciliofiscal set telefonocelular = (select telefonocelular from " + dbName + ".contacto where persona_id = domiciliofiscal.persona_id)");
        executeSql("update " + dbName + ".domiciliofiscal set correoelectronico = (select correoelectronico from " + dbName + ".contacto where persona_id = domiciliofiscal.persona_id)");
        executeSql("update " + dbName + ".domiciliofiscal set paginaweb = (select paginaweb from " + dbName + ".contacto where persona_id = domiciliofiscal.persona_id)");
        executeSql("update " + dbName + ".domiciliofiscal set predeterminado = true");
        executeSql("alter table " + dbName + ".domiciliofiscal alter column contacto set not null");
        executeSql("alter table " + dbName + ".domiciliofiscal alter column telefonooficina set not null");
        executeSql("alter table " + dbName + ".domiciliofiscal alter column telefonocelular set not null");
        executeSql("alter table " + dbName + ".domiciliofiscal alter column correoelectronico set not null");
        executeSql("alter table " + dbName + ".domiciliofiscal alter column paginaweb set not null");
        executeSql("alter table " + dbName + ".domiciliofiscal alter column predeterminado set not null");
        // domicilio_id is copied from persona's domiciliofiscal_id, so this must run before that
        // persona column is dropped further down. The column stays nullable, so an ingreso without
        // a match keeps null.
        executeSql("alter table " + dbName + ".ingreso add column domicilio_id integer null");
        executeSql("update " + dbName + ".ingreso set domicilio_id = (select e.domiciliofiscal_id from " + dbName + ".persona as e where e.id = ingreso.persona_id)");
        executeSql("alter table " + dbName + ".ingreso add constraint ingreso_domicilio_id_fk foreign key (domicilio_id) references " + dbName + ".domiciliofiscal(id)");
        executeSql("alter table " + dbName + ".empleadonomina add column lugartrabajo text");
        // lugartrabajo copies lugarExpedicion before that column is dropped two steps later. An
        // employee whose persona has no domiciliofiscal row gets null, and then the not null
        // change fails.
        executeSql("update " + dbName + ".empleadonomina set lugartrabajo = (select e.lugarExpedicion from " + dbName + ".domiciliofiscal as e where e.persona_id = empleadonomina.persona_id)");
        executeSql("alter table " + dbName + ".empleadonomina alter column lugartrabajo set not null");
        executeSql("alter table " + dbName + ".domiciliofiscal drop column lugarExpedicion");
        executeSql("alter table " + dbName + ".persona drop column domicilioFiscal_id");
        executeSql("alter table " + dbName + ".persona drop column contacto_id");
        // contacto is dropped only after its values were copied into domiciliofiscal and after
        // persona's contacto_id column was removed.
        executeSql("drop table " + dbName + ".contacto");
        executeSql("alter table " + dbName + ".persona drop column tipo");
        executeSql("alter table " + dbName + ".persona drop column cuentacliente_id");
        executeSql("alter table " + dbName + ".persona drop column cuentaproveedor_id");
        // The entry is deleted by exact nombre, and a missing entry deletes nothing.
        executeSql("delete from " + dbName + ".configuracion where nombre = '__001__'");
    }
}
