/*
 * Per company, renames venta.afectada_id to devuelta_id together with its key and index. It then
 * adds convertida_id and fills it from folio references written in each sale's observaciones. The
 * global step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

public class VentaLinkMigration extends DatabaseUpdate {

	public VentaLinkMigration(final ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9974), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {

	}

	@Override
	protected void applyCompanyChanges(EmpresaDto empresa, final String schema) {
		// After the rename this check fails, so the block runs only once. The index and foreign
		// key are dropped before the rename and rebuilt on devuelta_id, and the rebuilt index
		// keeps the name venta_afectada_id_idx.
		if (columnExists(schema, "venta", "afectada_id")) {
			executeSql("drop index " +schema+".venta_afectada_id_idx");
			executeSql("alter table "+schema+".venta drop constraint venta_afectada_id_fk");
			executeSql("alter table "+schema+".venta rename column afectada_id to devuelta_id");
			executeSql("alter table "+schema+".venta add constraint venta_devuelta_id_fk foreign key (devuelta_id) references "+schema+".venta (id)");
			executeSql("create index venta_afectada_id_idx on "+schema+".venta (devuelta_id)");
		}
		if (addColumnIfMissing(schema, "venta", "convertida_id", "integer")) {
			executeSql("alter table "+schema+".venta add constraint venta_convertida_id_fk foreign key (convertida_id) references "+schema+".venta(id)");
			// Reads sales with non-empty observaciones, oldest first. The mapper trims the text,
			// so whitespace-only observaciones become null and are skipped below.
			List<Object[]> nombreIdList = queryList(
					Query.select(schema, "venta as e")
					.setProjection(
							Projections.createList()
							.add(Projections.property("e.id"))
							.add(Projections.property("e.folio"))
							.add(Projections.property("e.observaciones")))
					.add(Restrictions.sql("length(e.observaciones) > 0"))
					.sortAsc("e.fecha")
					,(rs,fil) -> {
						try {
							return new Object[] {
								rs.getInt(1),
								rs.getString(2),
								StringUtils.trimToNull(rs.getString(3))};
						} catch (Throwable ignore) { throw rethrow(ignore); }
					}
			);
			if (nombreIdList.size() > 0) { // me aseguro que hay ventas con observaciones
				// The map holds only the sales this query returned, so a folio naming a sale
				// without observaciones resolves to null. When a folio repeats, the later sale by
				// fecha overwrites the earlier one.
				Map<String, Integer> mapNombreId = new HashMap<>();
				for (Object[] nombreId : nombreIdList) {
					mapNombreId.put((String) nombreId[1], (Integer) nombreId[0]);
				}
				for (Object[] nombreIdObservaciones : nombreIdList) {
					if (nombreIdObservaciones[2] == null) {
						continue;
					}
					Integer id = (Integer) nombreIdObservaciones[0];
					String observaciones = (String) nombreIdObservaciones[2];
					// The three markers are tried in this order, and only the first one found is
					// used. The folio is all the text after the marker up to the end. Example:
					// "Nota. Proviene de la Remisión: 45" gives folio "45", and convertida_id
					// takes the id mapped to "45". Any text after the folio makes the lookup
					// return null.
					int indice = StringUtils.indexOf(observaciones, "Proviene de la Remisión: ");
					if (indice >= 0) {
						String folio = StringUtils.substring(observaciones, indice + "Proviene de la Remisión: ".length());
						// actualiza el registro
						execute(
								Query.update(schema, "venta")
								.addValue("convertida_id", mapNombreId.get(folio))
								.add(Restrictions.eq("id", id))
						);
					} else {
						indice = StringUtils.indexOf(observaciones, "Se convirtió en la Remisión: ");
						if (indice >= 0) {
							String folio = StringUtils.substring(observaciones, indice + "Se convirtió en la Remisión: ".length());
							// actualiza el registro
							execute(
									Query.update(schema, "venta")
									.addValue("convertida_id", mapNombreId.get(folio))
									.add(Restrictions.eq("id", id))
							);
						} else {
							indice = StringUtils.indexOf(observaciones, "Se convirtió en la Venta: ");
							if (indice >= 0) {
								String folio = StringUtils.substring(observaciones, indice + "Se convirtió en la Venta: ".length());
								// actualiza el registro
								execute(
										Query.update(schema, "venta")
										.addValue("convertida_id", mapNombreId.get(folio))
										.add(Restrictions.eq("id", id))
								);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The generic cast lets a checked exception from the row lambda escape without being wrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
