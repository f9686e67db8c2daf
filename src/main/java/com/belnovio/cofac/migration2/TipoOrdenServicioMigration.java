/*
 * Creates three related tables in each company schema when they are missing: service order types,
 * service orders and their product lines. The global step does nothing. Each table gets its
 * foreign keys and indexes inside the same guarded block, so a table that already exists is left
 * as it is, including any constraint it lacks. The blocks run in dependency order, because each
 * later table's foreign keys point at tables created before it.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class TipoOrdenServicioMigration extends DatabaseUpdate {

	public TipoOrdenServicioMigration(final ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9970), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
		// This table is created first because ordenservicio.tipo_id references it.
		if (!tableExists(schema, "tipoordenservicio")) {
			StringBuilder builder = new StringBuilder();
			builder.append("create table "+schema+".tipoordenservicio(");
			builder.append("  id integer primary key,");
			builder.append("  nombre text not null,");
			builder.append("  serie text not null,");
			builder.append("  descripcion text not null,");
			builder.append("  reparacion boolean not null,");
			builder.append("  desglosarservicio boolean not null,");
			builder.append("  desglosarmaterial boolean not null,");
			builder.append("  deshabilitado boolean not null)");
			executeSql(builder.toString());
		}
		// reporte, retorno, diagnostico, observaciones, impuestosjson, venta_id and ingreso_id may
		// be null, and the foreign keys on venta_id and ingreso_id accept null. The referenced
		// persona, venta and ingreso tables must already exist in the schema, or the alter
		// statements fail.
		if (!tableExists(schema, "ordenservicio")) {
			StringBuilder builder = new StringBuilder();
			builder.append("create table "+schema+".ordenservicio(");
			builder.append("  id integer primary key,");
			builder.append("  status text not null,");
			builder.append("  vendedor text not null,");
			builder.append("  cliente_id integer not null,");
			builder.append("  tipo_id integer not null,");
			builder.append("  fecha timestamp not null,");
			builder.append("  responsable text not null,");
			builder.append("  serie text not null,");
			builder.append("  folio integer not null,");
			builder.append("  reporte text null,");
			builder.append("  descripcion text not null,");
			builder.append("  lugar text not null,");
			builder.append("  retorno timestamp null,");
			builder.append("  diagnostico text null,");
			builder.append("  observaciones text null,");
			// decimal(16,6) keeps 6 of its 16 digits after the point, so amounts reach at most
			// 9999999999.999999.
			builder.append("  totalservicio decimal(16,6) not null,");
			builder.append("  totalmateriales decimal(16,6) not null,");
			builder.append("  subtotal decimal(16,6) not null,");
			builder.append("  descuento decimal(16,6) not null,");
			builder.append("  impuestos decimal(16,6) not null,");
			builder.append("  total decimal(16,6) not null,");
			builder.append("  impuestosjson text null,");
			builder.append("  venta_id integer null,");
			builder.append("  ingreso_id integer null)");
			executeSql(builder.toString());
			executeSql("alter table "+schema+".ordenservicio add constraint ordenservicio_cliente_id_fk foreign key (cliente_id) references "+schema+".persona(id)");
			executeSql("alter table "+schema+".ordenservicio add constraint ordenservicio_tipo_id_fk foreign key (tipo_id) references "+schema+".tipoordenservicio(id)");
			executeSql("alter table "+schema+".ordenservicio add constraint ordenservicio_venta_id_fk foreign key (venta_id) references "+schema+".venta(id)");
			executeSql("alter table "+schema+".ordenservicio add constraint ordenservicio_ingreso_id_fk foreign key (ingreso_id) references "+schema+".ingreso(id)");
		}
		// This table depends on ordenservicio, producto and productomovimiento, which must exist
		// first. entidad_id gets no foreign key, and impuestosjson is required here, unlike on
		// ordenservicio.
		if (!tableExists(schema, "productoordenservicio")) {
			StringBuilder builder = new StringBuilder();
			builder.append("create table "+schema+".productoordenservicio(");
			builder.append("  id integer primary key,");
			builder.append("  orden_id integer not null,");
			builder.append("  producto_id integer not null,");
			builder.append("  entidad_id integer null,");
			builder.append("  cantidad decimal(16,6) not null,");
			builder.append("  precio decimal(16,6) not null,");
			builder.append("  importe decimal(16,6) not null,");
			builder.append("  descuento decimal(16,6) not null,");
			builder.append("  impuestos decimal(16,6) not null,");
			builder.append("  total decimal(16,6) not null,");
			builder.append("  impuestosjson text not null,");
			builder.append("  movimiento_id integer null)");
			executeSql(builder.toString());
			executeSql("alter table "+schema+".productoordenservicio add constraint productoordenservicio_orden_id_fk foreign key (orden_id) references "+schema+".ordenservicio(id)");
			executeSql("alter table "+schema+".productoordenservicio add constraint productoordenservicio_producto_id_fk foreign key (producto_id) references "+schema+".producto(id)");
			executeSql("alter table "+schema+".productoordenservicio add constraint productoordenservicio_movimiento_id_fk foreign key (movimiento_id) references "+schema+".productomovimiento(id)");
			// Each of the three foreign-key columns gets its own index, for looking up lines by
			// order, product or movement.
			executeSql("create index productoordenservicio_orden_id_idx on "+schema+".productoordenservicio (orden_id)");
			executeSql("create index productoordenservicio_producto_id_idx on "+schema+".productoordenservicio (producto_id)");
			executeSql("create index productoordenservicio_movimiento_id_idx on "+schema+".productoordenservicio (movimiento_id)");
		}
	}

}
