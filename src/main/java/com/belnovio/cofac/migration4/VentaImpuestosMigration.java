/*
 * Fills in missing tax bases in the impuestosjson of each company's product lines and of the sales
 * they belong to. A first pass reads each productoventa that has impuestosjson and writes a base
 * into tax entries whose v is not above zero and whose b is zero. It also totals those bases per
 * venta_id and tax key in amountMap. A second pass loads those sales and writes each total into
 * the matching tax entry of venta.impuestosjson when the value there differs.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class VentaImpuestosMigration extends DatabaseUpdate {


    public VentaImpuestosMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.01), applicationContext);

    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schema) {
        // Each holder carries the line id in rowId, venta_id in position, importe in amount,
        // descuento in total and the JSON text in label.
        List<PayrollRowHolder> query = queryList(Query.select(schema, "productoventa as e")
                .setProjection(Projections.createList().add(Projections.property("e.id"))
                        .add(Projections.property("e.venta_id"))
                        .add(Projections.property("e.importe"))
                        .add(Projections.property("e.descuento"))
                        .add(Projections.property("e.impuestosjson"))).add(Restrictions.isNotNull("e.impuestosjson")), (resultSet, i) -> {
            PayrollRowHolder holder = new PayrollRowHolder(this);
            holder.rowId = resultSet.getInt(1);
            holder.position = resultSet.getInt(2);
            holder.amount = resultSet.getBigDecimal(3);
            holder.total = resultSet.getBigDecimal(4);
            holder.label = resultSet.getString(5);
            return holder;
        });

        // Completa la base ("b") de los impuestos sin valor y acumula las bases por venta
        Map<Integer, Map<String, BigDecimal>> amountMap = new HashMap<>();
        for (PayrollRowHolder row : query) {
            if (row.label == null || row.label.length()==0) continue;
            boolean update = false;
            JSONObject object = new JSONObject(row.label);
            for (String key : object.keySet()) {
                JSONObject next = object.getJSONObject(key);
                // Entries with v above zero are skipped. The else branch only creates the per-sale
                // map, so all of the following steps run for every entry whose v is zero or less.
                if (NumericUtils.gtZero(next.getBigDecimal("v"))) continue;
                else if (!amountMap.containsKey(row.position))
                    amountMap.put(row.position, new HashMap<>());
                Map<String, BigDecimal> map = amountMap.get(row.position);
                if (!map.containsKey(key))
                    map.put(key, NumericUtils.ZERO);
                BigDecimal importe = row.amount;
                // singleTax is the line base that subtractAmounts derives from importe and
                // descuento. It is added to the sale's running total for this key even when the
                // line's own b is already set.
                BigDecimal singleTax = CfdiReportUtils.subtractAmounts(importe, row.total);
                map.put(key, CfdiReportUtils.sumAmounts(map.get(key), singleTax));
                // optBigDecimal returns zero when b is absent, so a missing base and a zero base
                // are both filled in.
                if (NumericUtils.eqZero(next.optBigDecimal("b", NumericUtils.ZERO))) {
                    next.put("b", singleTax);
                    update = true;
                }
            }
            if (update)
                execute(Query.update(schema, "productoventa").addValue("impuestosjson", object.toString()).add(Restrictions.eq("id", row.rowId)));
        }
        // Only sales that had at least one line entry with v not above zero are revisited.
        List<Integer> updateList = amountMap.keySet().stream().collect(Collectors.toList());
        if (updateList.size() > 0) {
            // Loads only the sales whose id is among the amountMap keys collected above.
            List<VentaDto> list = getTableService().findVentas(CollectionUtils.toList(new Filter[]{FilterFactory.anyEq("e.id", updateList)}), null, -1, -1);
            for (VentaDto venta : list) {
                if (venta.getImpuestosJson() == null || venta.getImpuestosJson().length()==0) continue;
                boolean update = false;
                JSONObject object = new JSONObject(venta.getImpuestosJson());
                // map is not null here, because the sales were loaded by the ids that amountMap
                // holds as keys.
                Map<String, BigDecimal> map = amountMap.get(venta.getId());
                for (String key : object.keySet()) {
                    // Sale-level tax keys that no line contributed to keep their current base.
                    if (!map.containsKey(key)) continue;
                    JSONObject next = object.getJSONObject(key);
                    BigDecimal value = map.get(key);
                    // Example: two lines of sale 7 with key "002" and bases 100 and 50 give a
                    // total of 150. If the sale's "002" entry has b 0, or any value other than
                    // 150, it becomes 150 and the sale row is rewritten.
                    if (NumericUtils.ne(value, next.optBigDecimal("b", NumericUtils.ZERO))) {
                        next.put("b", value);
                        update = true;
                    }
                }
                if (update)
                    execute(Query.update(schema, "venta").addValue("impuestosjson", object.toString()).add(Restrictions.eq("id", venta.getId())));
            }
        }
    }
}
