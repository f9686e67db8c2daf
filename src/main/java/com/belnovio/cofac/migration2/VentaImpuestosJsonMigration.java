/*
 * Rewrites venta rows whose impuestosjson is not yet a JSON object into a one-tax JSON object. It
 * uses the single tax listed under the clave "Factura". The global step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class VentaImpuestosJsonMigration extends DatabaseUpdate {

	public VentaImpuestosJsonMigration(final ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9963), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {

	}

	@Override
	protected void applyCompanyChanges(EmpresaDto empresa, final String schema) {
		// The check picks rows that do not start with a brace, including empty text. A null
		// impuestosjson makes the comparison null in SQL, so such rows are not selected.
		List<VentaDto> ventas = queryList(
				Query.select(schema, "venta as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.subtotal"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.total"))
				)
				.add(Restrictions.sql("substr(impuestosjson, 1, 1) != '{'"))
				, new SaleRowMapper(this)
		);
		if (ventas.size() == 0) {
			return;
		}
		List<ImpuestoDto> impuestoList = getTableService().listImpuestosPorClave("Factura");
		// With zero or several matching taxes there is no single tax to apply, so no row is
		// changed.
		if (impuestoList.size() != 1) {
			return;
		}
		ImpuestoDto impuesto = impuestoList.get(0);
		for (VentaDto venta : ventas) {
			JSONObject impuestoJson = new JSONObject();
			// The base comes from the sale's tax amount, the tax percentage and the subtotal. The
			// other keys copy the tax's attributes, and v holds the sale's stored tax amount.
			impuestoJson.put("b", CfdiReportUtils.solveTaxBase(venta.getImpuestos(), impuesto.getPorcentaje(), venta.getSubtotal(), null));
			impuestoJson.put("s", impuesto.getSiglas());
			impuestoJson.put("pos", impuesto.getPosicion());
			impuestoJson.put("por", impuesto.getPorcentaje());
			impuestoJson.put("t", impuesto.getTipo());
			impuestoJson.put("l", impuesto.isLocal());
			impuestoJson.put("v", venta.getImpuestos());
			JSONObject impuestosJson = new JSONObject();
			// The object is keyed by the tax's unique name, and each sale is written with its own
			// update.
			impuestosJson.put(impuesto.getNombreUnico(), impuestoJson);
			execute(
					Query.update(schema, "venta")
					.addValue("impuestosjson", impuestosJson.toString())
					.add(Restrictions.eq("id", venta.getId()))
			);
		}
	}

}
