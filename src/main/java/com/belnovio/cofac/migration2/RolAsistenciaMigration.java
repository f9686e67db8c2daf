/*
 * The global step reruns the payroll formula update and ignores any failure. Per company, it
 * creates rolasistencia if it is absent and adds two tickettemporal columns.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class RolAsistenciaMigration extends DatabaseUpdate {

	public RolAsistenciaMigration(final ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9982), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
		try {
			getListener().onMessage("Actualizando fórmula para el cálculo de nomina...");
			addPayrollFormulaUpdate();
		} catch (Exception ignore) {
		}
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto empresa, final String schema) {
		// The foreign key needs empleadonomina in the same schema. The unique index allows one row
		// per employee per date, and the constraints are added only together with a new table.
		if (!tableExists(schema, "rolasistencia")) {
			StringBuilder builder = new StringBuilder();
			builder.append("create table "+schema+".rolasistencia(");
			builder.append("  id integer primary key,");
			builder.append("  empleado_id integer not null,");
			builder.append("  fecha date not null,");
			builder.append("  descanso boolean not null,");
			builder.append("  horas decimal(4,2) not null)");
			executeSql(builder.toString());
			executeSql("alter table "+schema+".rolasistencia add constraint rolasistencia_empleado_id_fk foreign key (empleado_id) references "+schema+".empleadonomina(id)");
			executeSql("create index rolasistencia_fecha_idx on "+schema+".rolasistencia(fecha)");
			executeSql("create unique index rolasistencia_empleado_fecha_unique on "+schema+".rolasistencia(empleado_id, fecha)");
		}
		// The foreign key is added only when the column was just created, so a rerun does not add
		// it a second time.
		if (addColumnIfMissing(schema, "tickettemporal", "listaprecios_id", "integer")) {
			executeSql("alter table "+schema+".tickettemporal add constraint tickettemporal_listaprecios_id_fk foreign key (listaprecios_id) references "+schema+".listaprecio(id)");
		}
		// Existing rows are set to false first, because setting not null over null values would
		// fail.
		if (addColumnIfMissing(schema, "tickettemporal", "incluirimpuestos", "boolean")) {
			executeSql("update "+schema+".tickettemporal set incluirimpuestos = false");
			executeSql("alter table "+schema+".tickettemporal alter column incluirimpuestos set not null");
		}
	}

}
