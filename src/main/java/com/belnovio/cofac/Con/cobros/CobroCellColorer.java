/*
 * Paints the cells of a payment table: rows alternate between two backgrounds, and rows tied to an
 * issued or received CFDI are highlighted when the payment falls in a different month or year from
 * the CFDI's expedition. Column 6 runs that check and stores the result in a flag on the owning
 * editor. Column 7 reads the flag, repeats the highlight and clears the flag, so it needs column 6
 * of the same row to be colored first.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.DateUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;

class CobroCellColorer implements PojoTableCellColorer {
    final PojoTable table;
    final Color defaultBackground;
    final Color alternateBackground;
    final Color mismatchBackground;
    final Color foreground;

    final CobroRealizadoEditor owner;

    CobroCellColorer(CobroRealizadoEditor owner, PojoTable table, Color defaultBackground, Color alternateBackground, Color mismatchBackground, Color foreground) {
        this.owner = owner;
        this.table = table;
        this.defaultBackground = defaultBackground;
        this.alternateBackground = alternateBackground;
        this.mismatchBackground = mismatchBackground;
        this.foreground = foreground;
    }

    public void colorIt(Component component, boolean selected, int row, int column) {
        // Selected cells keep the table's selection colors, and the owner's flag is left untouched
        // for them.
        if (selected) return;
        CobroRealizadoDto dto = (CobroRealizadoDto) this.table.getPojoModel().getPojo(row);
        Color bgColor = defaultBackground;
        // Zero-based even rows get the alternate color: rows 0 and 2 use alternateBackground, row
        // 1 uses defaultBackground.
        if (row % 2 == 0) bgColor = alternateBackground;

        if (column == 6) {
            if ("CfdiEmitido".equals(dto.getTipoDocumento()) || "CfdiRecibido".equals(dto.getTipoDocumento())) {
                // se marca cuando el pago no cae en el mismo mes y año de expedición del CFDI
                Calendar asociado = DateUtils.getCalendar();
                asociado.setTime(dto.getCfdiFechaExpedicion());
                int year1 = asociado.get(Calendar.YEAR);
                int month1 = asociado.get(Calendar.MONTH);
                // One Calendar is reused, so the expedition year and month must be read before
                // setTime moves it to the payment date.
                asociado.setTime(dto.getFechaPago());
                int year2 = asociado.get(Calendar.YEAR);
                int month2 = asociado.get(Calendar.MONTH);
                // Only year and month are compared, so the day is ignored: a payment in the month
                // after expedition is flagged, and so is the same month in another year.
                if (year1 != year2 || month1 != month2) {
                    component.setForeground(Color.black);
                    component.setBackground(mismatchBackground);
                    owner.setMustCreatePolizas(true);
                } else {
                    component.setForeground(foreground);
                    component.setBackground(bgColor);
                    owner.setMustCreatePolizas(false);
                }
            } else {
                component.setForeground(foreground);
                // Other document types are never highlighted and leave the owner's flag as it was.
                component.setBackground(bgColor);
            }
        } else if (column == 7) {
            // Column 7 is highlighted whenever owner.isMustCreatePolizas() returns true, and that
            // also clears mustCreatePolizas.
            if (owner.isMustCreatePolizas()) {
                component.setForeground(Color.black);
                component.setBackground(mismatchBackground);
                owner.setMustCreatePolizas(false);
            } else {
                component.setForeground(foreground);
                component.setBackground(bgColor);
            }
        } else {
            component.setForeground(foreground);
            component.setBackground(bgColor);
        }
    }
}
