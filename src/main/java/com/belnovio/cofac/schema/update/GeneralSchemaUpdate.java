/*
 * Version 3.0 schema update with no global work; for each company schema it adds nullable text
 * columns for fiscal regimes, export, tax object and taxes, adds a required grupo column to the
 * two related-CFDI tables, creates the issued and received payment-withholding tables with their
 * foreign keys to persona, and drops configuracionimpuestos. Every step checks existing structure
 * first or uses if exists, so rerunning on a partly updated schema only adds what is missing.
 */
package com.belnovio.cofac.schema.update;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class GeneralSchemaUpdate extends DatabaseUpdate {

	public GeneralSchemaUpdate(ApplicationContext context) {
		super(NumericUtils.newBg(3.0), context);
	}

	@Override
	protected void applyGlobalChanges() {

	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schema) {
		// Plain additions with no not-null constraint, so existing rows need no backfill.
		addColumnIfMissing(schema, "persona", "regimenesfiscales", "text");
		addColumnIfMissing(schema, "ingreso", "exportacion", "text");
		addColumnIfMissing(schema, "egreso", "exportacion", "text");
		addColumnIfMissing(schema, "partidaingreso", "objetoimpuesto", "text");
		addColumnIfMissing(schema, "partidaegreso", "objetoimpuesto", "text");
		// When grupo is newly added, every existing related-CFDI row is put in group 1 before not
		// null is applied; setting the constraint first would fail on the null rows, and a column
		// that was already present is left untouched.
		if (addColumnIfMissing(schema, "cfdirelacionadoingreso", "grupo", "integer")) {
			executeSql("update " + schema + ".cfdirelacionadoingreso set grupo = 1");
			executeSql("alter table " + schema + ".cfdirelacionadoingreso alter column grupo set not null");
		}
		if (addColumnIfMissing(schema, "cfdirelacionadoegreso", "grupo", "integer")) {
			executeSql("update " + schema + ".cfdirelacionadoegreso set grupo = 1");
			executeSql("alter table " + schema + ".cfdirelacionadoegreso alter column grupo set not null");
		}
		// The payment-movement columns and both withholding tables are also created by
		// RetencionPagoSchemaUpdate; the existence checks let both updates run on the same schema
		// without clashing.
		addColumnIfMissing(schema, "pagoingreso", "impuestos", "text");
		addColumnIfMissing(schema, "pagoegreso", "impuestos", "text");
		addColumnIfMissing(schema, "movimientopagoingreso", "impuestos", "text");
		addColumnIfMissing(schema, "movimientopagoingreso", "objetoimpuesto", "text");
		addColumnIfMissing(schema, "movimientopagoegreso", "impuestos", "text");
		addColumnIfMissing(schema, "movimientopagoegreso", "objetoimpuesto", "text");
		// The issued table keeps receptor_id plus importado, enviado and enviadocancelacion
		// columns that the received table lacks; amounts use decimal(16,6).
		if (!tableExists(schema, "retencionpagoemitido")) {
			StringBuilder sql = new StringBuilder();
			sql.append("create table ").append(schema).append(".retencionpagoemitido(");
			sql.append("  id integer primary key,");
			sql.append("  receptor_id integer not null,");
			sql.append("  version text not null,");
			sql.append("  complemento text null,");
			sql.append("  status text not null,");
			sql.append("  fechaexpedicion timestamp not null,");
			sql.append("  fechacancelacion timestamp null,");
			sql.append("  lugarexpedicion text null,");
			sql.append("  tipo text not null,");
			sql.append("  descripcion text null,");
			sql.append("  folio text null,");
			sql.append("  inicio date not null,");
			sql.append("  termino date not null,");
			sql.append("  totaloperacion decimal(16,6) not null,");
			sql.append("  totalgravado decimal(16,6) not null,");
			sql.append("  totalexento decimal(16,6) not null,");
			sql.append("  totalretenido decimal(16,6) not null,");
			sql.append("  utilidadbimestral decimal(16,6) null,");
			sql.append("  isrcorrespondiente decimal(16,6) null,");
			sql.append("  impuestos text null,");
			sql.append("  extra text null,");
			sql.append("  uuid text null,");
			sql.append("  importado boolean not null,");
			sql.append("  enviado text null,");
			sql.append("  enviadocancelacion text null,");
			sql.append("  statusbanco text null,");
			sql.append("  tipodocumento text null)");
			this.executeSql(sql.toString());
		}
		// The foreign key is checked separately from the table, so a table that already exists
		// without it still gains the constraint; persona must exist in the same schema.
		if (!constraintExists(schema, "retencionpagoemitido", "retencionpagoemitido_receptor_id_fk")) {
			this.executeSql("alter table " + schema + ".retencionpagoemitido add constraint retencionpagoemitido_receptor_id_fk foreign key (receptor_id) references " + schema + ".persona (id)");
		}
		// Mirror of the issued table for received documents, keyed by emisor_id.
		if (!tableExists(schema, "retencionpagorecibido")) {
			StringBuilder sql = new StringBuilder();
			sql.append("create table ").append(schema).append(".retencionpagorecibido(");
			sql.append("  id integer primary key,");
			sql.append("  emisor_id integer not null,");
			sql.append("  version text not null,");
			sql.append("  complemento text null,");
			sql.append("  status text not null,");
			sql.append("  fechaexpedicion timestamp not null,");
			sql.append("  fechacancelacion timestamp null,");
			sql.append("  lugarexpedicion text null,");
			sql.append("  tipo text not null,");
			sql.append("  descripcion text null,");
			sql.append("  folio text null,");
			sql.append("  inicio date not null,");
			sql.append("  termino date not null,");
			sql.append("  totaloperacion decimal(16,6) not null,");
			sql.append("  totalgravado decimal(16,6) not null,");
			sql.append("  totalexento decimal(16,6) not null,");
			sql.append("  totalretenido decimal(16,6) not null,");
			sql.append("  utilidadbimestral decimal(16,6) null,");
			sql.append("  isrcorrespondiente decimal(16,6) null,");
			sql.append("  impuestos text null,");
			sql.append("  extra text null,");
			sql.append("  uuid text null,");
			sql.append("  statusbanco text null,");
			sql.append("  tipodocumento text null)");
			this.executeSql(sql.toString());
		}
		if (!constraintExists(schema, "retencionpagorecibido", "retencionpagorecibido_emisor_id_fk")) {
			this.executeSql("alter table " + schema + ".retencionpagorecibido add constraint retencionpagorecibido_emisor_id_fk foreign key (emisor_id) references " + schema + ".persona (id)");
		}
		// Runs on every pass; if exists keeps the drop from failing once the table is gone.
		executeSql("drop table if exists " + schema + ".configuracionimpuestos");
	}
}
