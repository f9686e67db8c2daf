/*
 * Fills in the tax JSON for sales whose impuestos is positive and whose impuestosjson is still
 * "{}". It loads the Factura taxes ordered by posicion, then the items of those sales joined to
 * their product's extra. For each sale, per-tax bases and values are summed over its items: either
 * from an item's existing JSON, or estimated from the product's "imps" list and the tax
 * percentages, in which case the item JSON is written when the estimate matches the item's
 * impuestos. The sale JSON is written only when its summed values equal the sale's impuestos.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class SalesTaxRecalculator extends DatabaseUpdate {

	public SalesTaxRecalculator(ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9983), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
		// no global changes here
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schemaName) {
		// retrieve sales with positive taxes and no taxes json yet
		List<VentaDto> sales = queryList(
				Query.select(schemaName, "venta as e")
						.setProjection(Projections.createList().add(Projections.property("e.id"))
								.add(Projections.property("e.impuestos")))
						.add(Restrictions.gt("e.impuestos", NumericUtils.ZERO))
						.add(Restrictions.eq("e.impuestosjson", "{}")),
				(rs, i) -> {
					VentaDto vi = new VentaDto();
					vi.setId(rs.getInt(1));
					vi.setImpuestos(rs.getBigDecimal(2));
					return vi;
				});
		// With no candidate sales, the tax and item queries are skipped, so anyEq is never built
		// from an empty id list.
		if (sales.size() > 0) {
			List<ImpuestoDto> taxes = queryList(Query.select(schemaName, "impuesto as e")
					.setProjection(Projections.createList().add(Projections.property("e.nombreUnico"))
							.add(Projections.property("e.siglas")).add(Projections.property("e.descripcion"))
							.add(Projections.property("e.posicion")).add(Projections.property("e.porcentaje"))
							.add(Projections.property("e.tipo")).add(Projections.property("e.local")))
					.add(Restrictions.eq("e.categoria", "Factura")).sortAsc("e.posicion"), (rs, i) -> {
						ImpuestoDto m = new ImpuestoDto();
						m.setNombreUnico(rs.getString("nombreUnico"));
						m.setSiglas(rs.getString("siglas"));
						m.setDescripcion(rs.getString("descripcion"));
						m.setPosicion(rs.getInt("posicion"));
						m.setPorcentaje(rs.getBigDecimal("porcentaje"));
						m.setTipo(rs.getString("tipo"));
						m.setLocal(rs.getBoolean("local"));
						return m;
					});
			// Collectors.toMap throws IllegalStateException on a duplicate key, so nombreUnico
			// must be unique among the Factura taxes.
			Map<String, ImpuestoDto> taxesMap = taxes.stream()
					.collect(Collectors.toMap(ImpuestoDto::getNombreUnico, it -> it));
			// retrieve sale items related to sales...
			Map<Integer, List<ProductoVentaDto>> productsBySaleMap = queryList(
					Query.select(schemaName, "productoventa as e")
							.setProjection(Projections.createList().add(Projections.property("e.id"))
									.add(Projections.property("e.venta_id")).add(Projections.property("e.importe"))
									.add(Projections.property("e.descuento")).add(Projections.property("e.impuestos"))
									.add(Projections.property("e.impuestosjson")).add(Projections.property("p.extra")))
							.leftJoin("producto as p", "p.id", "e.producto_id")
							.add(Restrictions.anyEq("e.venta_id",
									sales.stream().map(VentaDto::getId).collect(Collectors.toList()))),
					(rs, i) -> {
						ProductoVentaDto pvi = new ProductoVentaDto();
						pvi.setId(rs.getInt("id"));
						pvi.setVentaId(rs.getInt("venta_id"));
						pvi.setImporte(rs.getBigDecimal("importe"));
						pvi.setDescuento(rs.getBigDecimal("descuento"));
						pvi.setImpuestos(rs.getBigDecimal("impuestos"));
						pvi.setImpuestosJson(rs.getString("impuestosjson"));
						// The product's extra JSON is carried in the productoCodigo field; the
						// left join leaves it null for items without a product.
						pvi.setProductoCodigo(rs.getString("extra"));
						return pvi;
					}).stream().collect(Collectors.groupingBy(ProductoVentaDto::getVentaId));
			for (VentaDto saleItem : sales) {
				List<ProductoVentaDto> products = productsBySaleMap.get(saleItem.getId());
				// A sale with no items is left with its "{}" JSON.
				if (products == null || products.size() == 0) {
					continue;
				}
				Map<String, BigDecimal> basesMap = new HashMap<>();
				Map<String, BigDecimal> taxesValueMap = new HashMap<>();
				for (ProductoVentaDto product : products) {
					// Items with zero impuestos add nothing to the sums, and their JSON is not
					// touched.
					if (NumericUtils.eqZero(product.getImpuestos())) {
						continue;
					}
					JSONObject taxesJsonObject = new JSONObject(product.getImpuestosJson());
					// An item that already has tax entries only feeds the sums. "b" is required,
					// because getBigDecimal throws when it is missing, while a missing "v" counts
					// as zero.
					if (taxesJsonObject.length() > 0) {
						// estimate based on taxes data...
						Set<String> taxNames = taxesJsonObject.keySet();
						for (String name : taxNames) {
							JSONObject taxJsonObject = taxesJsonObject.getJSONObject(name);
							BigDecimal taxBase = taxJsonObject.getBigDecimal("b");
							BigDecimal taxValue = taxJsonObject.optBigDecimal("v", NumericUtils.ZERO);
							basesMap.put(name,
									CfdiReportUtils.sumAmounts(taxBase, basesMap.getOrDefault(name, NumericUtils.ZERO)));
							taxesValueMap.put(name, CfdiReportUtils.sumAmounts(taxValue,
									taxesValueMap.getOrDefault(name, NumericUtils.ZERO)));
						}
					} else {
						/**
						 * estimation based on product taxes
						 **/
						if (StringUtils.isBlank(product.getProductoCodigo())) {
							continue;
						}
						JSONObject productExtra = new JSONObject(product.getProductoCodigo());
						// Without an "imps" array there is nothing to estimate, so the item adds
						// nothing to the sale's sums.
						if (productExtra.has("imps") == false) {
							continue;
						}
						// make array of taxes to compare
						List<String> allowedTaxes = new ArrayList<>();
						JSONArray productTaxes = productExtra.getJSONArray("imps");
						for (int i = 0; i < productTaxes.length(); i++) {
							allowedTaxes.add(productTaxes.getString(i));
						}
						// estimate
						BigDecimal taxBase = CfdiReportUtils.subtractAmounts(product.getImporte(),
								product.getDescuento());
						BigDecimal taxCount = NumericUtils.ZERO;
						// Taxes are visited in posicion order, and any name in imps that is not a
						// Factura tax is ignored.
						for (ImpuestoDto tax : taxes) {
							if (allowedTaxes.contains(tax.getNombreUnico()) == false) {
								continue;
							}
							// calculate
							BigDecimal taxValue = CfdiReportUtils
									.round2(NumericUtils.bgAmountOfPercent(taxBase, tax.getPorcentaje()));
							JSONObject taxJsonObject = new JSONObject();
							taxJsonObject.put("b", taxBase);
							taxJsonObject.put("s", tax.getSiglas());
							taxJsonObject.put("pos", tax.getPosicion());
							taxJsonObject.put("por", tax.getPorcentaje());
							taxJsonObject.put("t", tax.getTipo());
							taxJsonObject.put("l", tax.isLocal());
							taxJsonObject.put("v", taxValue);
							// taxesJsonObject was empty on this branch, so the written JSON holds
							// exactly the estimated taxes.
							taxesJsonObject.put(tax.getNombreUnico(), taxJsonObject);
							taxCount = CfdiReportUtils.sumAmounts(taxCount, taxValue);
							basesMap.put(tax.getNombreUnico(),
									CfdiReportUtils.sumAmounts(taxBase,
											basesMap.getOrDefault(tax.getNombreUnico(), NumericUtils.ZERO)));
							taxesValueMap.put(tax.getNombreUnico(),
									CfdiReportUtils.sumAmounts(taxValue,
											taxesValueMap.getOrDefault(tax.getNombreUnico(), NumericUtils.ZERO)));
						}
						// The sums above are updated even when this check fails. For example, an
						// item with impuestos 16.00 whose estimates add to 15.99 keeps "{}" but
						// still adds 15.99 to the sale's totals, which can then make the sale
						// check fail too.
						if (NumericUtils.eq(product.getImpuestos(), taxCount)) {
							execute(Query.update(schemaName, "productoventa")
									.addValue("impuestosjson", taxesJsonObject.toString())
									.add(Restrictions.eq("id", product.getId())));
						}
					}
				}
				// estimate sale tax base
				JSONObject saleTaxes = new JSONObject();
				BigDecimal saleTaxesCount = NumericUtils.ZERO;
				for (String name : taxesValueMap.keySet()) {
					BigDecimal productTaxBase = basesMap.get(name);
					BigDecimal productTaxValue = taxesValueMap.get(name);
					ImpuestoDto taxMeta = taxesMap.get(name);
					// Names with no Factura tax are left out, so the sale total does not match.
					if (taxMeta == null) {
						continue;
					}
					JSONObject saleTaxJson = new JSONObject();
					// With a positive percentage, the base is solved from the summed value and
					// summed base. Otherwise, as with a zero-rate tax, the summed base is used as
					// it is.
					if (NumericUtils.gtZero(taxMeta.getPorcentaje())) {
						saleTaxJson.put("b",
								CfdiReportUtils.solveTaxBase(productTaxValue, taxMeta.getPorcentaje(), productTaxBase, ""));
					} else {
						saleTaxJson.put("b", productTaxBase);
					}
					saleTaxJson.put("s", taxMeta.getSiglas());
					saleTaxJson.put("pos", taxMeta.getPosicion());
					saleTaxJson.put("por", taxMeta.getPorcentaje());
					saleTaxJson.put("t", taxMeta.getTipo());
					saleTaxJson.put("l", taxMeta.isLocal());
					saleTaxJson.put("v", productTaxValue);
					saleTaxes.put(name, saleTaxJson);
					saleTaxesCount = CfdiReportUtils.sumAmounts(saleTaxesCount, productTaxValue);
				}
				// Only an exact match writes the sale. A sale whose summed values differ, for
				// example from per-item rounding, stays "{}".
				if (NumericUtils.eq(saleItem.getImpuestos(), saleTaxesCount)) {
					execute(Query.update(schemaName, "venta").addValue("impuestosjson", saleTaxes.toString())
							.add(Restrictions.eq("id", saleItem.getId())));
				}
			}
		}
	}

}
