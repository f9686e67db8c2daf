/*
 * Recomputes a totals line whenever the selection in PolizaFormPanel's partidasTable settles. For
 * each selected line it adds importe and descuento to running sums and starts a line total at
 * importe minus descuento. It then applies every tax stored for that line's id in valoresPorId,
 * raising or lowering that total. The text written to etiquetaTotales lists Importe, Descuento,
 * one entry for each label in etiquetas, and Total.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.JSONObject;

class PartidaSelectionListener implements ListSelectionListener {

  /**
   * Maps a line id to a JSONObject keyed by tax key; each value holds its amount under "v" and its
   * type under "t".
   */
  final Map valoresPorId;
  /**
   * Tax keys shown in display order; a tax total appears only when its key here equals a key in
   * valoresPorId's objects.
   */
  final List etiquetas;
  final TableHeaderLabel etiquetaTotales;
  final PolizaFormPanel panel;

  PartidaSelectionListener(PolizaFormPanel panel, Map valoresPorId, List etiquetas, TableHeaderLabel etiquetaTotales) {
    this.panel = panel;
    this.valoresPorId = valoresPorId;
    this.etiquetas = etiquetas;
    this.etiquetaTotales = etiquetaTotales;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (e.getValueIsAdjusting()) {
      // solo se procesa al terminar la selección
      return;
    }
    List<CfdiPartidaDto> partidasSelected = panel.partidasTable.getSelectedPojos();
    BigDecimal importe = NumericUtils.ZERO;
    BigDecimal descuento = NumericUtils.ZERO;
    Map<String, BigDecimal> otrosTotales = new HashMap<>();
    BigDecimal total = NumericUtils.ZERO;
    for (CfdiPartidaDto partida : partidasSelected) {
      importe = CfdiReportUtils.sumAmounts(importe, partida.getImporte());
      descuento = CfdiReportUtils.sumAmounts(descuento, partida.getDescuento());
      BigDecimal totalRenglon = CfdiReportUtils.subtractAmounts(partida.getImporte(), partida.getDescuento());
      if (valoresPorId.containsKey(partida.getId())) {
        JSONObject items = (JSONObject) valoresPorId.get(partida.getId());
        for (String clave : items.keySet()) {
          JSONObject impuesto = items.getJSONObject(clave);
          // A missing "v" counts as zero; the first time a key is seen, its running total is
          // passed to sumAmounts as null.
          BigDecimal valorRenglon = impuesto.optBigDecimal("v", NumericUtils.ZERO);
          otrosTotales.put(clave, CfdiReportUtils.sumAmounts(valorRenglon, otrosTotales.get(clave)));
          // Transferred taxes raise the line total and the rest lower it: importe 100, descuento
          // 10, traslado 16, other 5 gives 100 - 10 + 16 - 5 = 101.
          if (CfdiReportUtils.isTrasladoType(impuesto.getString("t"))) {
            totalRenglon = CfdiReportUtils.sumAmounts(totalRenglon, valorRenglon);
          } else {
            totalRenglon = CfdiReportUtils.subtractAmounts(totalRenglon, valorRenglon);
          }
        }
      }
      total = CfdiReportUtils.sumAmounts(total, totalRenglon);
    }
    // Actualiza la etiqueta de totales
    StringBuilder a = new StringBuilder("Importe=");
    a.append(FormatUtils.MillionFormatSixDigits.format(importe));
    a.append(", Descuento=");
    a.append(FormatUtils.MillionFormatSixDigits.format(descuento));
    for (String etiqueta : (List<String>) etiquetas) {
      a.append(", ");
      a.append(etiqueta);
      a.append("=");
      a.append(FormatUtils.MillionFormatSixDigits.format(NumericUtils.safeBg(otrosTotales.get(etiqueta))));
    }
    a.append(", Total=");
    a.append(FormatUtils.MillionFormatSixDigits.format(total));

    etiquetaTotales.update(a.toString());
  }

}
