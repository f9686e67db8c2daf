/*
 * Parses a JSON tax summary into public BigDecimal totals. An object without a "gravado" key is
 * read as a map of concepts, and its amounts are summed by key into bases, transferred taxes,
 * withholdings and a remainder bucket. An object with "gravado" is read as payroll: it sets
 * esNomina and splits the taxed and exempt amounts into deducted and net parts. A null input
 * leaves the defaults: zero generic totals, null payroll fields and esNomina false.
 */
package com.belnovio.cofac.ticket.mapper.tax;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

public class TaxBreakdown {
	
	public TaxBreakdown(String json, Map<String, String> mapp) {
		// A null string becomes a null JSONObject, which the other constructor returns from
		// immediately.
		this(json != null ? new JSONObject(json) : null, mapp);
	}
	
    public TaxBreakdown(JSONObject jimponible, Map<String, String> mapp){
        if (jimponible == null) return;
        
        if (!jimponible.has("gravado") ) {
            this.impuestoTotal = NumericUtils.ZERO;
            this.baseIvaGeneral = NumericUtils.ZERO;
            this.baseIvaZfn = NumericUtils.ZERO;
            this.baseIvaCero = NumericUtils.ZERO;
            this.baseIvaExento = NumericUtils.ZERO;
            this.ivaTrasladado = NumericUtils.ZERO;
            this.ivaOcho = NumericUtils.ZERO;
            this.ivaRetenido = NumericUtils.ZERO;
			
			// Un objeto con "imp" en la raiz es un solo concepto; se envuelve para recorrerlo igual
			if (jimponible.has("imp")) {
				// A single concept is wrapped under key "0" so the loop below handles it like a
				// map of concepts.
				JSONObject jtemp = jimponible;
				jimponible = new JSONObject();
				jimponible.put("0", jtemp);
			}

			for (String idconcepto: jimponible.keySet()) {

				// Every top-level value must be a JSON object; getJSONObject throws JSONException
				// otherwise.
				JSONObject jimp = jimponible.getJSONObject(idconcepto);

				for (String simpuesto: jimp.keySet()) {
					if ("pag_mxn".equals(simpuesto)) {
						continue;
					}
					if ("imp".equals(simpuesto)) {
						// Each concept's amount is rounded before it is added. For example,
						// concepts with imp 16.00 and 8.00 give an impuestoTotal of 24.00.
						this.impuestoTotal = NumericUtils.bgAdd(this.impuestoTotal, CurrencyUtils.round(jimp.getBigDecimal("imp")));
						continue;

					} else if ("base_iva_gral".equals(simpuesto)) {
						this.baseIvaGeneral = NumericUtils.bgAdd(this.baseIvaGeneral, CurrencyUtils.round(jimp.getBigDecimal("base_iva_gral")));
						continue;
					} else if ("base_iva_zfn".equals(simpuesto)) {
						this.baseIvaZfn = NumericUtils.bgAdd(this.baseIvaZfn, CurrencyUtils.round(jimp.getBigDecimal("base_iva_zfn")));
						continue;
					} else if ("base_iva_cero".equals(simpuesto)) {
						this.baseIvaCero = NumericUtils.bgAdd(this.baseIvaCero, CurrencyUtils.round(jimp.getBigDecimal("base_iva_cero")));
						continue;
					} else if ("base_iva_exento".equals(simpuesto)) {
						this.baseIvaExento = NumericUtils.bgAdd(this.baseIvaExento, CurrencyUtils.round(jimp.getBigDecimal("base_iva_exento")));
						continue;
					} else if ("desc_iva_gral".equals(simpuesto)) {
						// Discount keys subtract from the matching base. For example,
						// base_iva_gral 100 and desc_iva_gral 10 leave baseIvaGeneral at 90, in
						// whichever order the keys arrive.
						this.baseIvaGeneral = NumericUtils.bgDel(this.baseIvaGeneral, CurrencyUtils.round(jimp.getBigDecimal("desc_iva_gral")));
						continue;
					} else if ("desc_iva_zfn".equals(simpuesto)) {
						this.baseIvaZfn = NumericUtils.bgDel(this.baseIvaZfn, CurrencyUtils.round(jimp.getBigDecimal("desc_iva_zfn")));
						continue;
					} else if ("desc_iva_cero".equals(simpuesto)) {
						this.baseIvaCero = NumericUtils.bgDel(this.baseIvaCero, CurrencyUtils.round(jimp.getBigDecimal("desc_iva_cero")));
						continue;
					} else if ("desc_iva_exento".equals(simpuesto)) {
						this.baseIvaExento = NumericUtils.bgDel(this.baseIvaExento, CurrencyUtils.round(jimp.getBigDecimal("desc_iva_exento")));
						continue;
					}

					// Any key not handled above must hold a number; getBigDecimal throws
					// otherwise.
					BigDecimal monto = jimp.getBigDecimal(simpuesto);
					
					// The map translates a raw key into the name the classification below tests.
					// Keys that are not in the map are classified as they are.
					if (mapp.containsKey(simpuesto)) {
						simpuesto = mapp.get(simpuesto);
					}
					
					// The order of these checks matters. The "ISR RET" and "IVA RET" prefixes are
					// case-sensitive and accept any sign. The IVA, IEPS and ISH prefixes ignore
					// case and take only positive amounts, and exactly "IVA 8" goes to ivaOcho.
					// Everything else, including a zero or negative IVA, falls into
					// otrosImpuestos. For example, "IEPS" with -3 adds -3 to otrosImpuestos.
					if (simpuesto.startsWith("ISR RET")) {
						this.isrRetenido = NumericUtils.bgAdd(this.isrRetenido, CurrencyUtils.round(monto));
					} else if (simpuesto.startsWith("IVA RET")) {
						this.ivaRetenido = NumericUtils.bgAdd(this.ivaRetenido, CurrencyUtils.round(monto));
					} else if (simpuesto.toUpperCase().startsWith("IVA") && NumericUtils.gtZero(monto)) {
						if ("IVA 8".equals(simpuesto.toUpperCase())) {
							this.ivaOcho = NumericUtils.bgAdd(this.ivaOcho, CurrencyUtils.round(monto));
						} else {
							this.ivaTrasladado = NumericUtils.bgAdd(this.ivaTrasladado, CurrencyUtils.round(monto));
						}
					} else if (simpuesto.toUpperCase().startsWith("IEPS") && NumericUtils.gtZero(monto)) {
						this.iepsTrasladado = NumericUtils.bgAdd(this.iepsTrasladado, CurrencyUtils.round(monto));
					} else if (simpuesto.toUpperCase().startsWith("ISH") && NumericUtils.gtZero(monto)) {
						this.ishTrasladado = NumericUtils.bgAdd(this.ishTrasladado, CurrencyUtils.round(monto));
					} else { 
						this.otrosImpuestos = NumericUtils.bgAdd(this.otrosImpuestos, CurrencyUtils.round(monto)); 
					}
				}
			}
        } else {
            this.esNomina = true;

            // Below 100 percent, the deducted part is the rounded amount bgAmountOfPercent derives
            // from gravado and the percentage, and the net part is the remainder. At 100 or more,
            // the whole gravado is deducted unrounded: gravado 1000 at 100 gives gravadoDeducido
            // 1000 and gravadoNeto 0.
            BigDecimal gravPorded = jimponible.getBigDecimal("gravado_por_ded");
            if (NumericUtils.lt(gravPorded, NumericUtils.ONE_HUNDRED)) {
                BigDecimal total = jimponible.getBigDecimal("gravado");
                this.gravadoDeducido = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(total, gravPorded));
	            this.gravadoNeto = CurrencyUtils.subtract(total, this.gravadoDeducido);
            } else {
		        this.gravadoDeducido = jimponible.getBigDecimal("gravado");
		        this.gravadoNeto = NumericUtils.ZERO;
	        }

            // Unlike the gravado percentage, the exempt deduction percentage is kept in a field.
            this.exentoPorcDeduccion = jimponible.getBigDecimal("exento_por_ded");
            if (NumericUtils.lt(this.exentoPorcDeduccion, NumericUtils.ONE_HUNDRED)) {
                BigDecimal total = jimponible.getBigDecimal("exento");
                this.exentoDeducido = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(total, this.exentoPorcDeduccion));
                this.exentoNeto = CurrencyUtils.subtract(total, this.exentoDeducido);
            } else {
	            this.exentoDeducido = jimponible.getBigDecimal("exento");
	            this.exentoNeto = NumericUtils.ZERO;
            }

            this.subsidioEmpleo = CurrencyUtils.round(jimponible.getBigDecimal("sub_empl"));
            this.ptu = CurrencyUtils.round(jimponible.getBigDecimal("ptu"));
            this.isrRetenidoNomina = CurrencyUtils.round(jimponible.getBigDecimal("isr_ret"));
	        
	        // isr_rein is the only optional payroll key and defaults to zero. The other payroll
	        // keys throw JSONException when missing.
	        this.isrReintegrado = CurrencyUtils.round(jimponible.optBigDecimal("isr_rein", NumericUtils.ZERO));

            this.imss = CurrencyUtils.round(jimponible.getBigDecimal("imss"));
            this.infonavit = CurrencyUtils.round(jimponible.getBigDecimal("infonavit"));
            this.fonacot = CurrencyUtils.round(jimponible.getBigDecimal("fonacot"));
        }
    }
    
    // Campos genericos
	public  BigDecimal
			impuestoTotal  = NumericUtils.ZERO,
			baseIvaGeneral = NumericUtils.ZERO,
			baseIvaZfn     = NumericUtils.ZERO,
			baseIvaCero    = NumericUtils.ZERO,
			baseIvaExento  = NumericUtils.ZERO,
			ivaTrasladado  = NumericUtils.ZERO,
			ivaOcho        = NumericUtils.ZERO,
			isrRetenido    = NumericUtils.ZERO,
			ivaRetenido    = NumericUtils.ZERO,
			ivaRetenidoAux = NumericUtils.ZERO,
			iepsTrasladado = NumericUtils.ZERO,
			ishTrasladado  = NumericUtils.ZERO,
			otrosImpuestos = NumericUtils.ZERO;

    // Campos de nomina
    public boolean esNomina = false;
	/**
	 * Payroll fields have no initializer and stay null unless the input carries "gravado".
	 */
	public BigDecimal
			gravadoDeducido,
			gravadoNeto,
			exentoDeducido,
			exentoNeto,
			exentoPorcDeduccion,
			subsidioEmpleo,
			ptu,
			isrRetenidoNomina,
	        isrReintegrado,
			imss,
			infonavit,
			fonacot;
}
