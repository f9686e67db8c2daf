/*
 * Update 4.02 that adds the retention template globally and, in each company schema, links the
 * emitted and received retention payment tables to archivo. It first ensures the integer columns
 * xml_id and cancelacion_id exist on both tables. It then adds each of the four foreign keys only
 * when no constraint with that name exists yet. Columns must be created before the constraints
 * that reference them, and the name checks let the step be rerun.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Se agregan llaves foráneas faltantes.
 */
public class RetencionForeignKeys extends DatabaseUpdate {

	public RetencionForeignKeys(final ApplicationContext context) {
		super(NumericUtils.newBg(4.02), context);
	}

	@Override
	protected void applyGlobalChanges() {
		addRetentionTemplate();
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
		// The results of addColumnIfMissing are ignored here, so a column that already existed
		// keeps its data and still receives the constraint below.
		addColumnIfMissing(schema, "retencionpagoemitido", "xml_id", "integer");
		addColumnIfMissing(schema, "retencionpagoemitido", "cancelacion_id", "integer");
		addColumnIfMissing(schema, "retencionpagorecibido", "xml_id", "integer");
		addColumnIfMissing(schema, "retencionpagorecibido", "cancelacion_id", "integer");
		// Llaves foráneas faltantes hacia la tabla archivo.
		if (!constraintExists(schema, "retencionpagoemitido", "retencionpagoemitido_xml_id_fk")) {
			// PostgreSQL rejects adding this key if any existing xml_id has no matching archivo
			// id.
			executeSql("alter table " + schema
					+ ".retencionpagoemitido add constraint retencionpagoemitido_xml_id_fk foreign key (xml_id) references "
					+ schema + ".archivo (id)");
		}
		// Same pattern for cancelacion_id; the constraint name is what makes the existence check
		// work on reruns.
		if (!constraintExists(schema, "retencionpagoemitido", "retencionpagoemitido_cancelacion_id_fk")) {
			executeSql("alter table " + schema
					+ ".retencionpagoemitido add constraint retencionpagoemitido_cancelacion_id_fk foreign key (cancelacion_id) references "
					+ schema + ".archivo (id)");
		}
		// The received-payments table gets the same pair of keys, with the constraint names
		// following the same naming pattern.
		if (!constraintExists(schema, "retencionpagorecibido", "retencionpagorecibido_xml_id_fk")) {
			executeSql("alter table " + schema
					+ ".retencionpagorecibido add constraint retencionpagorecibido_xml_id_fk foreign key (xml_id) references "
					+ schema + ".archivo (id)");
		}
		if (!constraintExists(schema, "retencionpagorecibido", "retencionpagorecibido_cancelacion_id_fk")) {
			executeSql("alter table " + schema
					+ ".retencionpagorecibido add constraint retencionpagorecibido_cancelacion_id_fk foreign key (cancelacion_id) references "
					+ schema + ".archivo (id)");
		}
	}

}
