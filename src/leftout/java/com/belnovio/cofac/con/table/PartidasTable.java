/*
 * Builds a read-only table of CfdiPartidaDto rows, adding one column for each tax name found in
 * their JSON tax text, and shows sums over the selected rows. The constructor parses each
 * partida's tax JSON, fills its impuestosMap for the tax columns, collects tax names in the order
 * first met, and caches the parsed JSON by partida id. valueChanged reads that cache to total each
 * tax name and each selected row, then rewrites the summary header label.
 */
package com.belnovio.cofac.con.table;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.JSONObject;

public class PartidasTable implements ListSelectionListener {

    private PojoTable table;
    /**
     * Holds each distinct tax name once, in the order first met; this order fixes both the tax
     * columns and the entries in the summary.
     */
    private List<String> columnNames = new ArrayList<String>();
    /**
     * Parsed tax JSON keyed by partida id. Partidas without tax text have no entry, and two
     * partidas with the same id share one entry, with the later one winning.
     */
    private Map<Integer, JSONObject> rowJson = new HashMap<Integer, JSONObject>();
    private TableHeaderLabel summaryLabel;

    public PartidasTable(List<? extends CfdiPartidaDto> partidas) {
        for (CfdiPartidaDto dto : partidas) {
            if (dto.getImpuestos() != null) {
                // Replaces the DTO's impuestosMap, so the input objects are modified. Each tax
                // entry is an object whose "v" field gives the amount, or zero when "v" is absent.
                dto.setImpuestosMap(new HashMap<>());
                JSONObject json = new JSONObject(dto.getImpuestos());
                Set<String> keys = json.keySet();
                for (String key : keys) {
                    JSONObject val = json.getJSONObject(key);
                    dto.getImpuestosMap().put(key, val.optBigDecimal("v", NumericUtils.ZERO));
                    // Passing !contains as the condition keeps each tax name listed only once.
                    CurrencyUtils.addIf(columnNames, !columnNames.contains(key), key);
                }
                rowJson.put(dto.getId(), json);
            }
        }
        List<PojoColumn> columns = new ArrayList<PojoColumn>();
        columns.add(new DefaultPojoColumn("codigo", "Código", "Código interno"));
        columns.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad interna"));
        columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("costoUnitario", "Precio", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("importe", "Importe", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("descuento", "Descuento", FormatUtils.MillionFormatSixDigits));
        for (String key : columnNames) {
            // Each tax column reads impuestosMap, using the tax name as both its header and its
            // map key; a name "T1" shows impuestosMap.get("T1").
            columns.add(new MapPojoColumn("impuestosMap", BigDecimal.class, key, key, FormatUtils.MillionFormatSixDigits, key));
        }
        table = new PojoTable(CfdiPartidaDto.class, columns.toArray(new PojoColumn[columns.size()]),
                false, false);
        table.setSize(200, 50);
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(2).setPreferredWidth(400);
        table.getColumnModel().getColumn(3).setPreferredWidth(50);
        table.getColumnModel().getColumn(4).setPreferredWidth(50);
        table.getColumnModel().getColumn(5).setPreferredWidth(50);
        table.getColumnModel().getColumn(6).setPreferredWidth(70);
        for (int i = 0; i < columnNames.size(); i++) {
            // Tax columns come after the seven fixed columns, so tax i sits at column 7 + i.
            table.getColumnModel().getColumn(7 + i).setPreferredWidth(50);
        }
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));
        StringBuilder builder = new StringBuilder();
        // Placeholder text with zeros, shown until the first settled selection event replaces it.
        String s = "Subtotal=0, Descuento=0, Importe=0";
        builder.append(s);
        for (String key : columnNames) {
            builder.append(", ");
            builder.append(key);
            builder.append("=0");
        }
        builder.append(", Total=0");
        summaryLabel = new LabelWithValueHeaderLabel("Suma:", builder.toString());
        table.addHeaderLabel(summaryLabel);
        table.getSelectionModel().addListSelectionListener(this);
    }

    public PojoTable getTable() {
        return table;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while a selection is still being adjusted, so totals are
        // computed once the selection settles.
        if (e.getValueIsAdjusting()) {
            return;
        }
        List<CfdiPartidaDto> selected = table.getSelectedPojos();
        BigDecimal subtotal = NumericUtils.ZERO;
        BigDecimal descuento = NumericUtils.ZERO;
        Map<String, BigDecimal> totales = new HashMap<String, BigDecimal>();
        BigDecimal total = NumericUtils.ZERO;
        for (CfdiPartidaDto partida : selected) {
            subtotal = CurrencyUtils.sum(subtotal, partida.getImporte());
            descuento = CurrencyUtils.sum(descuento, partida.getDescuento());

            // A row's total is importe minus descuento, with each tax then added or subtracted
            // according to its "t" type. For example, importe 100, descuento 10, an additive tax
            // of 16 and a non-additive tax of 4 give 100 - 10 + 16 - 4 = 102. A row with no cached
            // JSON totals importe minus descuento.
            BigDecimal partidaTotal = CurrencyUtils.subtract(partida.getImporte(), partida.getDescuento());
            if (rowJson.containsKey(partida.getId())) {
                JSONObject json = rowJson.get(partida.getId());
                Set<String> keys = json.keySet();
                for (String key : keys) {
                    JSONObject _json = json.getJSONObject(key);
                    BigDecimal val = _json.optBigDecimal("v", NumericUtils.ZERO);
                    // The per-name totals include every tax regardless of its "t" type.
                    totales.put(key, CurrencyUtils.sum(val, totales.get(key)));
                    if (CurrencyUtils.isAdditive(_json.getString("t"))) {
                        partidaTotal = CurrencyUtils.sum(partidaTotal, val);
                    } else {
                        partidaTotal = CurrencyUtils.subtract(partidaTotal, val);
                    }
                }
            }
            total = CurrencyUtils.sum(total, partidaTotal);
        }
        StringBuilder builder = new StringBuilder("Importe=");
        builder.append(FormatUtils.MillionFormatSixDigits.format(subtotal));
        builder.append(", Descuento=");
        builder.append(FormatUtils.MillionFormatSixDigits.format(descuento));
        for (String key : columnNames) {
            builder.append(", ");
            builder.append(key);
            builder.append("=");
            // Covers tax names that no selected row carried, whose entry in totales was never set.
            builder.append(FormatUtils.MillionFormatSixDigits.format(NumericUtils.safeBg(totales.get(key))));
        }
        builder.append(", Total=");
        builder.append(FormatUtils.MillionFormatSixDigits.format(total));
        summaryLabel.update(builder.toString());
    }
}
