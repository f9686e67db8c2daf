/*
 * Selection listener that sums four amount columns over the selected withholding-payment rows and
 * shows them in a header label. On each settled selection change it reads the selected POJOs from
 * the table, adds up operation, taxed, exempt and withheld totals with CfdiReportUtils.sumAmounts,
 * and writes one formatted line through header.update.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalesSelectionListener implements ListSelectionListener
{
    final PojoTable table;
    final TableHeaderLabel header;
    final RetencionPagoEmitidasPanel owner;
    
    TotalesSelectionListener(RetencionPagoEmitidasPanel pt, PojoTable table1, TableHeaderLabel validationHeaderLabel)
    {
        owner = pt;
        table = table1;
        header = validationHeaderLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent listselectionevent)
    {
        // Intermediate events from a drag or shift-click are skipped, so totals are recomputed
        // once per finished selection.
        if (listselectionevent.getValueIsAdjusting())
            return;
        List list = table.getSelectedPojos();
        // Each total starts at NumericUtils.ZERO, so an empty selection shows those starting
        // values in all four fields.
        BigDecimal totoper = NumericUtils.ZERO;
        BigDecimal totgrav = NumericUtils.ZERO;
        BigDecimal totexen = NumericUtils.ZERO;
        BigDecimal totrete = NumericUtils.ZERO;
        RetencionPagoEmitidoDto ingresodto;
        // The withheld sum sits in the for-update clause, so it runs after the body for each row,
        // just like the three sums inside.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); totrete = CfdiReportUtils.sumAmounts(totrete, new BigDecimal[]
        {
            ingresodto.getTotalRetenido()
        }))
        {
            ingresodto = (RetencionPagoEmitidoDto) iterator.next();
            totoper = CfdiReportUtils.sumAmounts(totoper, new BigDecimal[]
            {
                ingresodto.getTotalOperacion()
            });
            totgrav = CfdiReportUtils.sumAmounts(totgrav, new BigDecimal[]
            {
                ingresodto.getTotalGravado()
            });
            totexen = CfdiReportUtils.sumAmounts(totexen, new BigDecimal[]
            {
                ingresodto.getTotalExento()
            });
        }

        // Each total is formatted with MillionFormatSixDigits. For example, two rows with
        // operation amounts 100 and 50 show the formatted 150 after "Operación=".
        header.update(String.format("Operaci\363n=%s, Gravado=%s, Exento=%s, Retenido=%s", new Object[]
        {
            FormatUtils.MillionFormatSixDigits.format(totoper), FormatUtils.MillionFormatSixDigits.format(totgrav), FormatUtils.MillionFormatSixDigits.format(totexen), FormatUtils.MillionFormatSixDigits.format(totrete)
        }));
    }
}
