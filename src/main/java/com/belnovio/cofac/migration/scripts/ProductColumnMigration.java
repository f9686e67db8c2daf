/*
 * Adds inventory-related columns to each company's producto table and fills every existing row
 * with defaults. The global step reports a message and calls addPayrollFormulaUpdate.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ProductColumnMigration extends DatabaseUpdate {

    public ProductColumnMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.84), context);
    }

    @Override
    protected void applyGlobalChanges() {
        getListener().onMessage("Descargando fórmula para la nómina...");
        addPayrollFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // Columns are added without constraints, filled by one update, and only then set to not
        // null. Adding them as not null with no default would fail on a table that already has
        // rows.
        executeSql("alter table " + schema + ".producto add column tipo text");
        executeSql("alter table " + schema + ".producto add column seccion text");
        executeSql("alter table " + schema + ".producto add column perecedero boolean");
        executeSql("alter table " + schema + ".producto add column cantidaddos decimal(16,6)");
        executeSql("alter table " + schema + ".producto add column costoventados decimal(16,6)");
        executeSql("alter table " + schema + ".producto add column cantidadtres decimal(16,6)");
        executeSql("alter table " + schema + ".producto add column costoventatres decimal(16,6)");
        executeSql("alter table " + schema + ".producto add column metodoinventario text");
        executeSql("alter table " + schema + ".producto add column pareto text");
        // There is no where clause, so every existing product gets tipo 'Servicio', an empty
        // seccion, perecedero false, zero quantities and costs, and metodoinventario 'PEPS'.
        // pareto is not set and stays null.
        executeSql("update " + schema + ".producto set tipo = 'Servicio', seccion = '', perecedero = false, cantidaddos = 0, costoventados = 0, cantidadtres = 0, costoventatres = 0, metodoinventario = 'PEPS'");
        // These succeed only because the update above left no nulls. Rows inserted later must
        // supply all eight values. pareto is the one new column left nullable.
        executeSql("alter table " + schema + ".producto alter column tipo set not null");
        executeSql("alter table " + schema + ".producto alter column seccion set not null");
        executeSql("alter table " + schema + ".producto alter column perecedero set not null");
        executeSql("alter table " + schema + ".producto alter column cantidaddos set not null");
        executeSql("alter table " + schema + ".producto alter column costoventados set not null");
        executeSql("alter table " + schema + ".producto alter column cantidadtres set not null");
        executeSql("alter table " + schema + ".producto alter column costoventatres set not null");
        executeSql("alter table " + schema + ".producto alter column metodoinventario set not null");
    }
}
