/*
 * Adds two payroll concepts to the global catalog and removes two others, then runs the payroll
 * and asimilables formula updates. Each concept step first runs findConceptoNomina on clave plus
 * type "Percepcion", so a rerun creates or deletes nothing twice. In each company schema it makes
 * empleadonomina.sucursal_id nullable and creates the bancomovimiento table. The foreign keys from
 * that table to cuentacontable and poliza are added only after the table exists.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class HolidayConceptSeeder extends DatabaseUpdate {

    public HolidayConceptSeeder(ApplicationContext applicationContext) {
        // Passes the fixed BigDecimal 2.75 and the Spring context to the DatabaseUpdate
        // constructor.
        super(NumericUtils.newBg(2.75), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // The lookup matches clave and type together, so a "108" stored under another type does
        // not stop this insert.
        var concepto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "108"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));

        if (concepto == null) {
            var newL = new ConceptoNominaDto();
            newL.setClave("108");
            newL.setDescripcion("Festivo Trabajado");
            newL.setTipo("Percepcion");
            newL.setVirtual(false);
            newL.setCapturable(false);
            newL.setSatClave("001");
            newL.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
            getSystemService().saveConceptoNomina(newL);
        }

        concepto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "109"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));

        // Unlike "108", concept "109" is created as virtual and capturable, and its SAT key and
        // SAT description are left as empty strings.
        if (concepto == null) {
            var newL = new ConceptoNominaDto();
            newL.setClave("109");
            newL.setDescripcion("Dias Festivos Trabajados");
            newL.setTipo("Percepcion");
            newL.setVirtual(true);
            newL.setCapturable(true);
            newL.setSatClave("");
            newL.setSatDescripcion("");
            getSystemService().saveConceptoNomina(newL);
        }

        concepto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "110"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));

        // Removes "110" by the id of the row that was found; a null result means the concept is
        // already gone and nothing is deleted.
        if (concepto != null) {
            getSystemService().deleteConceptoNomina(concepto.getId());
        }

        concepto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "111"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));

        if (concepto != null) {
            getSystemService().deleteConceptoNomina(concepto.getId());
        }

        // Both formula updates run after the concept changes, so they see "108" and "109" present
        // and "110" and "111" removed.
        getListener().onMessage("Descargando fórmula para nómina...");
        addPayrollFormulaUpdate();

        getListener().onMessage("Descargando fórmula para asimilables...");
        addAsimilablesFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schemaName) {
        // Existing rows keep their values; only the constraint is dropped, so new empleadonomina
        // rows may leave sucursal_id null.
        executeSql("alter table " + schemaName + ".empleadonomina alter column sucursal_id drop not null");

        StringBuilder sql;
        sql = new StringBuilder();
        sql.append("create table " + schemaName + ".bancomovimiento(");
        sql.append("  id integer primary key,");
        sql.append("  cuenta_id integer not null,");
        sql.append("  fecha timestamp not null,");
        sql.append("  sucursal text not null,");
        sql.append("  referencia text not null,");
        sql.append("  concepto text not null,");
        sql.append("  retiro decimal(16,6) not null,");
        sql.append("  deposito decimal(16,6) not null,");
        sql.append("  saldo decimal(16,6) not null,");
        sql.append("  poliza_id integer null)");
        executeSql(sql.toString());

        // Constraints are added after the create statement because they refer to columns of the
        // new table; poliza_id is nullable, so a bank movement can be stored without a poliza.
        executeSql("alter table " + schemaName + ".bancomovimiento add constraint bancomovimiento_cuenta_id_fk foreign key (cuenta_id) references " + schemaName + ".cuentacontable(id)");
        executeSql("alter table " + schemaName + ".bancomovimiento add constraint bancomovimiento_poliza_id_fk foreign key (poliza_id) references " + schemaName + ".poliza(id)");
    }

}
