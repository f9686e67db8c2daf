/*
 * Fills in missing "b" amounts in the impuestosjson stored on each company's productoventa and
 * venta rows. Products are handled first: for every entry whose "v" value is not above zero, the
 * line amount is added to a total kept per venta and per key, and the product's own "b" is set
 * when it is zero or missing. A second pass loads only the ventas that gathered totals and writes
 * each total as that venta's "b" where it differs. The global phase is empty.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class ImpuestosJsonUpgrade extends CompanyUpdater {


    public ImpuestosJsonUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(4.01d), ac);
    }

    @Override
    protected void applyGlobalUpdate() {}

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
        List<ProductoVentaDto> productos = this.getSettingsService().listProductosVenta(FilterFactory.toList(
                FilterFactory.notNull("e.impuestosjson")
        ), null, -1, -1);

        // Keyed by venta id and then by JSON key, holding summed line amounts; only ventas with at
        // least one entry whose "v" is not above zero get an inner map.
        Map<Integer, Map<String, BigDecimal>> updateableVentas = new HashMap<>();
        for (var p : productos) {
            if (p.getImpuestosJson() == null || p.getImpuestosJson().length() == 0) {
                continue;
            }
            JSONObject json = new JSONObject(p.getImpuestosJson());
            boolean productoModificado = false;
            // org.json throws JSONException when an entry is not an object or has no "v".
            for(var k: json.keySet()){
                JSONObject v = json.getJSONObject(k);
                BigDecimal vd = v.getBigDecimal("v");
                if (NumericUtils.gtZero(vd)) {
                    continue;
                }
                if(!updateableVentas.containsKey(p.getVentaId())){
                    updateableVentas.put(p.getVentaId(), new HashMap<>());
                }
                var ventaJsonObject = updateableVentas.get(p.getVentaId());
                if(!ventaJsonObject.containsKey(k)) {
                    ventaJsonObject.put(k, NumericUtils.ZERO);
                }
                // The amount is importe minus descuento, and it is added whether or not this
                // product's "b" was already set. Example: two products of venta 7 under key k,
                // with 100-10 and 50-0, give a total of 140.
                var importe = CurrencyUtils.subtract(p.getImporte(), p.getDescuento());
                ventaJsonObject.put(k, CurrencyUtils.add(ventaJsonObject.get(k), importe));
                var base = v.optBigDecimal("b", NumericUtils.ZERO);
                if(NumericUtils.eqZero(base)){
                    v.put("b", importe);
                    productoModificado = true;
                }
            }
            if(productoModificado){
                Query q = Query.update(schemaName, "productoventa")
                        .addValue("impuestosjson", json.toString())
                        .add(Restrictions.eq("id", p.getId()));
                runQuery(q);
            }
        }
        var ventasModificables = updateableVentas.keySet().stream().collect(Collectors.toList());
        if(ventasModificables.size() > 0){
            var ventas = this.getSettingsService().listVentas(Arrays.asList(
                    FilterFactory.anyEq("e.id", ventasModificables)
            ), null, -1, -1);

            for (var v : ventas) {
                if (v.getImpuestosJson() == null || v.getImpuestosJson().length() == 0) {
                    continue;
                }
                boolean modificado = false;
                JSONObject json = new JSONObject(v.getImpuestosJson());
                var data = updateableVentas.get(v.getId());
                for(var k: json.keySet()){
                    if (!data.containsKey(k)) {
                        continue;
                    }
                    JSONObject dataV = json.getJSONObject(k);
                    var nuevoBase = data.get(k);
                    // Skips the entry when the stored "b" already equals the total, counting a
                    // missing "b" as zero, so only real changes mark the venta as modified.
                    if(!NumericUtils.ne(nuevoBase, dataV.optBigDecimal("b", NumericUtils.ZERO))){
                        continue;
                    }
                    dataV.put("b", nuevoBase);
                    modificado = true;
                }
                if(modificado){
                    Query q = Query.update(schemaName, "venta")
                            .addValue("impuestosjson", json.toString())
                            .add(Restrictions.eq("id", v.getId()));
                    runQuery(q);
                }
            }
        }
    }
}
