/*
 * Runs the inherited final-settlement formula update as the global step, reporting progress
 * through the listener first. For each company schema it drops the anio, periodo and periodicidad
 * columns from both asistencia and tiempoextra.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class AttendanceColumnRemover extends DatabaseUpdate {

	public AttendanceColumnRemover(ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.99), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
		getListener().onMessage("Actualizando fórmula para finiquito...");
		addFinalSettlementFormulaUpdate();
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schemaName) {
		// None of the six drops checks first whether the column exists, so every column must still
		// be present when a schema reaches this step.
		executeSql("alter table " + schemaName + ".asistencia drop column anio");
		executeSql("alter table " + schemaName + ".asistencia drop column periodo");
		executeSql("alter table " + schemaName + ".asistencia drop column periodicidad");
		executeSql("alter table " + schemaName + ".tiempoextra drop column anio");
		executeSql("alter table " + schemaName + ".tiempoextra drop column periodo");
		executeSql("alter table " + schemaName + ".tiempoextra drop column periodicidad");
	}

}
