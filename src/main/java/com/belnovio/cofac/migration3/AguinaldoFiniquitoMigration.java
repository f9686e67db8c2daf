/*
 * Runs two global formula refreshes, each announced to the listener first. Then, for each company
 * schema, it folds five boolean configuration keys into one and changes the ingreso folio column
 * to text. The company step reads all five flags before deleting any of their rows, then writes
 * the combined value back under __340__, so a single true among the five survives as true.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class AguinaldoFiniquitoMigration extends DatabaseUpdate {

    public AguinaldoFiniquitoMigration(ApplicationContext applicationContext) {
        // Passes 2.59, built through NumericUtils.newBg, and the Spring context to DatabaseUpdate.
        super(NumericUtils.newBg(2.59), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        getListener().onMessage("Actualizando fórmula para el cálculo de aguinaldo...");
        addSeveranceFormulaUpdate();
        getListener().onMessage("Actualizando fórmula para el cálculo de finiquito...");
        addFinalSettlementFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
        // All five lookups come before the deletes below, so each flag is read while its row still
        // exists.
        boolean _340 = getTableService().existePorClave("__340__");
        boolean _341 = getTableService().existePorClave("__341__");
        boolean _342 = getTableService().existePorClave("__342__");
        boolean _343 = getTableService().existePorClave("__343__");
        boolean _344 = getTableService().existePorClave("__344__");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__340__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__341__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__342__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__343__'");
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__344__'");
        // the five flags are merged into __340__
        boolean value = _340 || _341 || _342 || _343 || _344;
        // Example: if only _343 was true, value is true, and __340__ is written back as true even
        // though _340 itself was false.
        getUpdateService().setConfiguracionBoolean("__340__", value);
        executeSql("alter table " + empresaSchema + ".ingreso alter column folio type text");
    }
}
