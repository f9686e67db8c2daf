/*
 * Shows line items in a PojoTable and, whenever the row selection settles, writes the sums of the
 * selected rows into a header label. The constructor parses each row's tax JSON once. It fills the
 * row's impuestosMap for the per-tax columns and caches the parsed object by row id for later
 * totals. Tax names found across all rows become extra columns after the seven fixed ones, in
 * first-seen order, and the same order drives the label text. valueChanged reads the cached JSON
 * rather than the maps, because it also needs the "t" type of each tax.
 */
package com.belnovio.cofac.partidas.table;

import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.cofac.util2.CfdiReportUtils.addIfNotNullAndFlag;
import static com.belnovio.cofac.util2.CfdiReportUtils.isTrasladoType;
import static com.belnovio.cofac.util2.CfdiReportUtils.subtractAmounts;
import static com.belnovio.common.util.FormatUtils.MillionFormatSixDigits;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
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

public class CfdiPartidaTablePanel implements ListSelectionListener {

    private PojoTable table;
    /**
     * Distinct tax names in the order first met across all rows; both the tax column order and the
     * label's tax entries follow it.
     */
    private List<String> taxNames = new ArrayList<>();
    /**
     * Parsed tax JSON per row id, kept so selection totals can read each tax's type; rows without
     * a tax string have no entry, and a later row with the same id replaces an earlier row's
     * entry.
     */
    private Map<Integer, JSONObject> jsonByItemId = new HashMap<>();
    private TableHeaderLabel totalsLabel;

    public CfdiPartidaTablePanel(List<? extends CfdiPartidaDto> partidas) {
        super();
        for (CfdiPartidaDto partida : partidas) {
            // Rows with a null tax string get no map and no cached JSON, so in the totals they add
            // only importe minus descuento.
            if (partida.getImpuestos() != null) {
                partida.setImpuestosMap(new HashMap<String, BigDecimal>());
                JSONObject json = new JSONObject(partida.getImpuestos());
                Set<String> names = json.keySet();
                for (String name : names) {
                    final JSONObject value = json.getJSONObject(name);
                    // Each key is a tax name whose object holds the amount under "v"; a missing
                    // "v" is stored as ZERO.
                    partida.getImpuestosMap().put(name, value.optBigDecimal("v", NumericUtils.ZERO));
                    // Adds the name only when the list lacks it, which keeps taxNames free of
                    // duplicates.
                    addIfNotNullAndFlag(taxNames, !taxNames.contains(name), name);
                }
                jsonByItemId.put(partida.getId(), json);
            }
        }

        final List<PojoColumn> columns = new ArrayList();
        columns.add(new DefaultPojoColumn("codigo", "Código", "Código interno"));
        columns.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad interna"));
        columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("costoUnitario", "Precio", CellRendererFactory.of(MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(MillionFormatSixDigits)));

        //Impuestos
        for (String taxCode : taxNames) {
            // One column per tax name, reading impuestosMap with that name as its key.
            columns.add(new MapValueColumn("impuestosMap", BigDecimal.class, taxCode, taxCode, CellRendererFactory.of(MillionFormatSixDigits), taxCode));
        }
        table = new PojoTable(CfdiPartidaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        table.setSize(200, 50);
        // These width indices assume the seven fixed columns come first, in the order added above;
        // tax columns start at index 7.
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(2).setPreferredWidth(400);
        table.getColumnModel().getColumn(3).setPreferredWidth(50);
        table.getColumnModel().getColumn(4).setPreferredWidth(50);
        table.getColumnModel().getColumn(5).setPreferredWidth(50);
        table.getColumnModel().getColumn(6).setPreferredWidth(70);

        for (int i = 0; i < this.taxNames.size(); i++) {
            table.getColumnModel().getColumn(7 + i).setPreferredWidth(50);
        }

        table.getPojoModel().setDataSource(new LocalListPojoDataSource<CfdiPartidaDto>((List) partidas));
        final StringBuilder sb = new StringBuilder();
        // Placeholder text shown until the first selection change replaces it.
        sb.append("Subtotal=0, Descuento=0, Importe=0");
        for (String txname : taxNames) {
            sb
                    .append(", ")
                    .append(txname)
                    .append("=0");
        }
        sb.append(", Total=0");
        totalsLabel = new LabelWithValueHeaderLabel("Suma:", sb.toString());
        table.addHeaderLabel(totalsLabel);
        table.getSelectionModel().addListSelectionListener(this);
    }

    public PojoTable getTable() {
        return table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while the selection is still being dragged, so totals are
        // computed once per settled change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        final List<CfdiPartidaDto> selected = table.getSelectedPojos();

        BigDecimal importe = ZERO;
        BigDecimal descuento = ZERO;
        Map<String, BigDecimal> mapTaxes = new HashMap<>();
        BigDecimal totalTotal = ZERO;
        for (CfdiPartidaDto partida : selected) {
            importe = sumAmounts(importe, partida.getImporte());
            descuento = sumAmounts(descuento, partida.getDescuento());

            // Each row's total starts as importe minus descuento, and its taxes then adjust it.
            // Example: importe 100, descuento 10, a traslado tax of 14.4 and another tax of 10
            // give 90 + 14.4 - 10 = 94.4.
            BigDecimal total = subtractAmounts(partida.getImporte(), partida.getDescuento());

            if (jsonByItemId.containsKey(partida.getId())) {
                final JSONObject json = jsonByItemId.get(partida.getId());
                final Set<String> names = json.keySet();
                for (String name : names) {
                    final JSONObject jsonNode = json.getJSONObject(name);
                    final BigDecimal impuesto = jsonNode.optBigDecimal("v", NumericUtils.ZERO);
                    // Accumulates each tax name across the selected rows; the first time a name is
                    // seen, the second argument is null.
                    mapTaxes.put(name, sumAmounts(impuesto, mapTaxes.get(name)));
                    // Tax types that isTrasladoType accepts raise the total; every other type
                    // lowers it.
                    if (isTrasladoType(jsonNode.getString("t"))) {
                        total = sumAmounts(total, impuesto);
                    } else {
                        total = subtractAmounts(total, impuesto);
                    }

                }
            }
            totalTotal = sumAmounts(totalTotal, total);

        }

        final StringBuilder sb = new StringBuilder();
        sb.append("Importe=").append(MillionFormatSixDigits.format(importe));
        sb.append(", Descuento=").append(MillionFormatSixDigits.format(descuento));
        for (String txname : taxNames) {
            sb
                    .append(", ")
                    .append(txname)
                    .append("=")
                    .append(MillionFormatSixDigits.format(safeBg(mapTaxes.get(txname))));
        }
        sb.append(", Total=").append(MillionFormatSixDigits.format(totalTotal));
        totalsLabel.update(sb.toString());
    }

}
