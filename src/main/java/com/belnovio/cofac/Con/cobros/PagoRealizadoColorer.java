/*
 * Colors unselected cells of a table of PagoRealizadoDto rows and stripes even rows with the
 * alternate background. In column 6, for CfdiEmitido or CfdiRecibido documents, it compares the
 * year and month of the CFDI issue date with those of the payment date and paints a mismatch in
 * mismatchColor. That result is handed on through the owner's loaded flag, so column 7 of the same
 * row is painted the same way. This depends on column 6 being rendered before column 7.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.DateUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;

class PagoRealizadoColorer implements PojoTableCellColorer {
    final PojoTable table;
    final Color normalColor;
    final Color alternateColor;
    final Color mismatchColor;
    final Color textColor;
    final EgresosRealizadosPanel owner;

    PagoRealizadoColorer(EgresosRealizadosPanel owner, PojoTable table, Color normalColor, Color alternateColor, Color mismatchColor, Color textColor) {
        this.owner = owner;
        this.table = table;
        this.normalColor = normalColor;
        this.alternateColor = alternateColor;
        this.mismatchColor = mismatchColor;
        this.textColor = textColor;
    }

    public void colorIt(Component component, boolean isSelected, int row, int column) {
        if (isSelected) {
            return;
        }
        PagoRealizadoDto dto = (PagoRealizadoDto) table.getPojoModel().getPojo(row);
        Color bg = normalColor;
        // Even rows, starting at row 0, use alternateColor; odd rows use normalColor.
        if (row % 2 == 0) {
            bg = alternateColor;
        }
        if (column == 6) {
            if ("CfdiEmitido".equals(dto.getTipoDocumento()) || "CfdiRecibido".equals(dto.getTipoDocumento())) {
                Calendar cal = DateUtils.getCalendar();
                // Calendar.MONTH is zero-based, but only equality is tested. An issue date of 31
                // January against a payment on 1 February differs in month and is flagged. 1 March
                // and 31 March of the same year are not flagged.
                cal.setTime(dto.getCfdiFechaExpedicion());
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                cal.setTime(dto.getFechaPago());
                if (year != cal.get(Calendar.YEAR) || month != cal.get(Calendar.MONTH)) {
                    component.setForeground(Color.black);
                    component.setBackground(mismatchColor);
                    // Setting the flag here tells column 7 of this row to show the mismatch too.
                    owner.setLoaded(true);
                } else {
                    component.setForeground(textColor);
                    component.setBackground(bg);
                    owner.setLoaded(false);
                }
            } else {
                component.setForeground(textColor);
                component.setBackground(bg);
            }
        } else if (column == 7 && owner.isLoaded()) {
            component.setForeground(Color.black);
            component.setBackground(mismatchColor);
            owner.setLoaded(false);
        } else {
            component.setForeground(textColor);
            component.setBackground(bg);
        }
    }
}
