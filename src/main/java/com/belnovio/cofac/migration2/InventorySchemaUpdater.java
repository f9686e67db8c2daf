/*
 * Marks five payroll concepts as capturable, then reshapes each company schema's product data and
 * adds inventory tables. The global step looks up concepts by tipo and clave (OP001 and OP005 as
 * Percepcion; 002, 101 and 207 as Deduccion). Per schema, kit products are converted and the kit
 * column becomes congelaentradas, congelasalidas and extra are added to producto, kitproducto rows
 * are folded into producto.extra as JSON, and the inventory tables are created. Each schema step
 * is guarded by a column or table check, and inventario is created before the three tables whose
 * foreign keys reference it.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class InventorySchemaUpdater extends DatabaseUpdate {

	public InventorySchemaUpdater(ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9975), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
		try {
			addSeveranceFormulaUpdate();
		} catch (Exception exc) {

		}
		// A null result means the concept is absent and is skipped. Saving happens only when the
		// flag actually changes, so a concept that is already capturable is left untouched.
		ConceptoNominaDto verifyCtc = getSystemService().findConceptoNomina(CollectionUtils
				.toList(FilterFactory.eq("e.tipo", "Percepcion"), FilterFactory.eq("e.clave", "OP001")));

		if (verifyCtc != null && verifyCtc.isCapturable() == false) {
			verifyCtc.setCapturable(true);
			getSystemService().saveConceptoNomina(verifyCtc);
		}

		verifyCtc = getSystemService().findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.tipo", "Percepcion"),
				FilterFactory.eq("e.clave", "OP005")));

		if (verifyCtc != null && verifyCtc.isCapturable() == false) {
			verifyCtc.setCapturable(true);
			getSystemService().saveConceptoNomina(verifyCtc);
		}

		verifyCtc = getSystemService().findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.tipo", "Deduccion"),
				FilterFactory.eq("e.clave", "002")));

		if (verifyCtc != null && verifyCtc.isCapturable() == false) {
			verifyCtc.setCapturable(true);
			getSystemService().saveConceptoNomina(verifyCtc);
		}

		verifyCtc = getSystemService().findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.tipo", "Deduccion"),
				FilterFactory.eq("e.clave", "101")));

		if (verifyCtc != null && verifyCtc.isCapturable() == false) {
			verifyCtc.setCapturable(true);
			getSystemService().saveConceptoNomina(verifyCtc);
		}

		verifyCtc = getSystemService().findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.tipo", "Deduccion"),
				FilterFactory.eq("e.clave", "207")));

		if (verifyCtc != null && verifyCtc.isCapturable() == false) {
			verifyCtc.setCapturable(true);
			getSystemService().saveConceptoNomina(verifyCtc);
		}

	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schemaName) {
		// Everything in this block depends on the old kit column, so it runs only on schemas that
		// still have it. The order matters: tipo is set from kit before kit is cleared, and only
		// then is the column renamed, so a product with kit true ends with tipo 'Kit/Receta' and
		// congelaentradas false.
		if (columnExists(schemaName, "producto", "kit")) {
			executeSql("update " + schemaName + ".producto set tipo = '" + "Kit/Receta" + "' where kit is true");
			// This update is not tied to kit: every row whose tipo is 'Producto' gets inventario
			// true.
			executeSql("update " + schemaName + ".producto set inventario = true where tipo = '"
					+ "Producto" + "'");
			executeSql("update " + schemaName + ".producto set kit = false where kit is true");
			renameColumnIfExists(schemaName, "producto", "kit", "congelaentradas");
		}

		// The backfill and the not-null constraint run only when addColumnIfMissing returns true.
		// Setting every row to false first is what lets set not null succeed on rows that existed
		// before the column.
		if (addColumnIfMissing(schemaName, "producto", "congelasalidas", "boolean")) {
			executeSql("update " + schemaName + ".producto set congelasalidas = false");
			executeSql("alter table " + schemaName + ".producto alter column congelasalidas set not null");
		}

		if (addColumnIfMissing(schemaName, "producto", "extra", "text")) {
			// Each kitproducto row is read as [origen_id, afectado_id, cantidad], and rows are
			// grouped by origen_id, so one map entry holds all components of one kit product.
			Map<Integer, List<Object[]>> kp = queryList(
					Query.select(schemaName, "kitproducto as e")
							.setProjection(Projections.createList().add(Projections.property("e.origen_id"))
									.add(Projections.property("e.afectado_id")).add(Projections.property("e.cantidad"))),
					(rs, i) -> {
						return new Object[] { rs.getInt(1), rs.getInt(2), rs.getBigDecimal(3) };
					}).stream().collect(Collectors.groupingBy(it -> ((Integer) it[0])));
			for (Integer key : kp.keySet()) {
				JSONObject i2 = new JSONObject();
				for (Object[] objs : kp.get(key)) {
					JSONObject sub = new JSONObject();
					sub.put("aId", ((Integer) objs[1]));
					sub.put("c", ((BigDecimal) objs[2]));
					// Keys are the current size of i2 as a string, giving "0", "1", ... in row
					// order. For origin 7 with rows (12, 2.5) and (15, 1), extra becomes
					// {"kit":{"0":{"aId":12,"c":2.5},"1":{"aId":15,"c":1}}}.
					i2.put(Integer.toString(i2.length()), sub);
				}
				JSONObject prop = new JSONObject();
				prop.put("kit", i2);
				// The whole extra value of the product whose id equals the origin key is replaced
				// by this object; products with no kitproducto rows are not updated here.
				execute(Query.update(schemaName, "producto").addValue("extra", prop.toString())
						.add(Restrictions.eq("id", key)));
			}
			// The table is dropped only inside this branch, after every group has been written;
			// when extra already existed, kitproducto is left as it is.
			executeSql("drop table " + schemaName + ".kitproducto");
		}

		// inventario has to exist before the next three tables, since each adds a foreign key to
		// inventario(id); its own almacen_id key points to almacenproducto.
		if (!tableExists(schemaName, "inventario")) {
			StringBuilder sb = new StringBuilder();
			sb.append("create table " + schemaName + ".inventario(");
			sb.append("  id integer primary key,");
			sb.append("  creacion timestamp not null,");
			sb.append("  creador text not null,");
			sb.append("  tipo text not null,");
			sb.append("  bloqueaentradas boolean not null,");
			sb.append("  bloqueasalidas boolean not null,");
			sb.append("  almacen_id integer not null,");
			sb.append("  comentarios text null,");
			sb.append("  status text not null,");
			sb.append("  cierre timestamp null,");
			sb.append("  cerro text null,");
			sb.append("  productosinicial integer not null,");
			sb.append("  productosfinal integer not null,");
			sb.append("  cantidadinicial decimal(16,6) null,");
			sb.append("  cantidadfinal decimal(16,6) null,");
			sb.append("  costoinicial decimal(16,6) null,");
			sb.append("  costofinal decimal(16,6) null)");
			executeSql(sb.toString());
			executeSql("alter table " + schemaName
					+ ".inventario add constraint inventario_almacen_id_fk foreign key (almacen_id) references "
					+ schemaName + ".almacenproducto(id)");
		}

		// Only inventario_id gets a foreign key here; producto_id and entidad_id stay
		// unconstrained in this table.
		if (!tableExists(schemaName, "inventariobalance")) {
			StringBuilder sb = new StringBuilder();
			sb.append("create table " + schemaName + ".inventariobalance(");
			sb.append("  id integer primary key,");
			sb.append("  inventario_id integer not null,");
			sb.append("  producto_id integer not null,");
			sb.append("  entidad_id integer null,");
			sb.append("  agregado timestamp not null,");
			sb.append("  cantidadinicial decimal(16,6) not null,");
			sb.append("  entradas decimal(16,6) not null,");
			sb.append("  salidas decimal(16,6) not null,");
			sb.append("  cantidadfinal decimal(16,6) not null,");
			sb.append("  variacion decimal(16,6) null)");
			executeSql(sb.toString());
			executeSql("alter table " + schemaName
					+ ".inventariobalance add constraint inventariobalance_inventario_id_fk foreign key (inventario_id) references "
					+ schemaName + ".inventario(id)");
		}

		// The four foreign keys point to inventario, producto, entidadatributo and
		// productomovimiento, so all of those tables must already exist in the schema. entidad_id
		// and ajuste_id are nullable, and a null value skips its check.
		if (!tableExists(schemaName, "inventarioproducto")) {
			StringBuilder sb = new StringBuilder();
			sb.append("create table " + schemaName + ".inventarioproducto(");
			sb.append("  id integer primary key,");
			sb.append("  inventario_id integer not null,");
			sb.append("  producto_id integer not null,");
			sb.append("  entidad_id integer null,");
			sb.append("  ubicacion text not null,");
			sb.append("  cantidad decimal(16,6) not null,");
			sb.append("  entradas decimal(16,6) null,");
			sb.append("  salidas decimal(16,6) null,");
			sb.append("  conteo decimal(16,6) not null,");
			sb.append("  variacion decimal(16,6) null,");
			sb.append("  ajuste_id integer null)");
			executeSql(sb.toString());
			executeSql("alter table " + schemaName
					+ ".inventarioproducto add constraint inventarioproducto_inventario_id_fk foreign key (inventario_id) references "
					+ schemaName + ".inventario(id)");
			executeSql("alter table " + schemaName
					+ ".inventarioproducto add constraint inventarioproducto_producto_id_fk foreign key (producto_id) references "
					+ schemaName + ".producto(id)");
			executeSql("alter table " + schemaName
					+ ".inventarioproducto add constraint inventarioproducto_entidad_id_fk foreign key (entidad_id) references "
					+ schemaName + ".entidadatributo(id)");
			executeSql("alter table " + schemaName
					+ ".inventarioproducto add constraint inventarioproducto_ajuste_id_fk foreign key (ajuste_id) references "
					+ schemaName + ".productomovimiento(id)");
		}

		// Stores a text registro with its creation time and creator, tied to inventario by a
		// foreign key.
		if (!tableExists(schemaName, "inventarioregistro")) {
			StringBuilder sb = new StringBuilder();
			sb.append("create table " + schemaName + ".inventarioregistro(");
			sb.append("  id integer primary key,");
			sb.append("  inventario_id integer not null,");
			sb.append("  creacion timestamp not null,");
			sb.append("  creador text not null,");
			sb.append("  registro text not null)");
			executeSql(sb.toString());
			executeSql("alter table " + schemaName
					+ ".inventarioregistro add constraint inventarioregistro_inventario_id_fk foreign key (inventario_id) references "
					+ schemaName + ".inventario(id)");
		}

	}

}
