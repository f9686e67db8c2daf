/*
 * Only when the global payroll concept catalog is not empty, it marks concepts 010 and 038
 * capturable, adds concept 130 if it is missing, and refreshes the payroll and asimilables
 * formulas. For each company schema it adds a rest-day column to empleadonomina, filled with
 * Domingo in every row. It also creates a statusdirecto table with one column per month plus a
 * status column.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class DiaDescansoMigration extends DatabaseUpdate {

    public DiaDescansoMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.52), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // An empty catalog skips every global change, both formula refreshes included; the count
        // is taken with a null filter argument.
        if (getSystemService().countConceptosNomina(null) > 0) {
            ConceptoNominaDto bonoDto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                    FilterFactory.eq("e.clave", "010"),
                    FilterFactory.eq("e.tipo", "Percepcion")
            ));
            // Writes only when the concept exists and is not yet capturable, so a missing or
            // already capturable concept causes no update.
            if (bonoDto != null && !bonoDto.isCapturable()) {
                bonoDto.setCapturable(true);
                getSystemService().updateConceptoNomina(bonoDto);
            }
            ConceptoNominaDto descansosTrabajados = getSystemService().findConceptoNomina(CollectionUtils.toList(
                    FilterFactory.eq("e.clave", "038"),
                    FilterFactory.eq("e.tipo", "Percepcion")
            ));
            // Same rule as for 010: no write when 038 is absent or already capturable.
            if (descansosTrabajados != null && !descansosTrabajados.isCapturable()) {
                descansosTrabajados.setCapturable(true);
                getSystemService().updateConceptoNomina(descansosTrabajados);
            }
            // asimilables
            ConceptoNominaDto asimilables = getSystemService().findConceptoNomina(CollectionUtils.toList(
                    FilterFactory.eq("e.clave", "130"),
                    FilterFactory.eq("e.tipo", "Percepcion")
            ));
            // Created only when absent, as a virtual, capturable concept with empty SAT key and
            // description.
            if (asimilables == null) {
                asimilables = new ConceptoNominaDto();
                asimilables.setClave("130");
                asimilables.setDescripcion("Ajuste al Sueldo por Asimilados a Salarios");
                asimilables.setTipo("Percepcion");
                asimilables.setVirtual(true);
                asimilables.setCapturable(true);
                asimilables.setSatClave("");
                asimilables.setSatDescripcion("");
                getSystemService().saveConceptoNomina(asimilables);
            }
            // The payroll formula is refreshed before the asimilables formula, each after its own
            // listener message.
            getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
            addPayrollFormulaUpdate();
            getListener().onMessage("Actualizando fórmula para el cálculo de asimilables...");
            addAsimilablesFormulaUpdate();
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
        // The column is added nullable, every existing row is set to Domingo, and only then is NOT
        // NULL applied; applying the constraint first would fail on rows still holding null.
        executeSql("alter table " + empresaSchema + ".empleadonomina add column diadescanso varchar(9)");
        executeSql("update " + empresaSchema + ".empleadonomina set diadescanso = 'Domingo'");
        executeSql("alter table " + empresaSchema + ".empleadonomina alter column diadescanso set not null");
        StringBuilder builder = new StringBuilder();
        // The twelve month columns, ene to dic, and status are each varchar(12) and not null.
        builder.append("create table " + empresaSchema + ".statusdirecto(");
        builder.append("  id integer primary key,");
        builder.append("  ene varchar(12) not null,");
        builder.append("  feb varchar(12) not null,");
        builder.append("  mar varchar(12) not null,");
        builder.append("  abr varchar(12) not null,");
        builder.append("  may varchar(12) not null,");
        builder.append("  jun varchar(12) not null,");
        builder.append("  jul varchar(12) not null,");
        builder.append("  ago varchar(12) not null,");
        builder.append("  sep varchar(12) not null,");
        builder.append("  oct varchar(12) not null,");
        builder.append("  nov varchar(12) not null,");
        builder.append("  dic varchar(12) not null,");
        builder.append("  status varchar(12) not null)");
        executeSql(builder.toString());
    }

}
