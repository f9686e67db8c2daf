/*
 * Holds one employee-year cell of the vacation grid: the year, the employee, the vacation and
 * prima records (either may be null), and the two buttons that display them. Each button's action
 * calls back into the panel with this cell. The panel may replace the vacaciones and prima fields
 * and then call the two update methods, which rebuild each button's text, colour and HTML tooltip
 * from the current records. A null record shows as S/C in black.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JButton;

final class VacacionCell {
    /**
     * These fields are mutable because the panel fills vacaciones and prima after it creates the
     * missing records for this year.
     */
    int anio;
    EmpleadoNominaDto empleado;
    VacacionesDto vacaciones;
    PrimaVacacionalDto prima;

    JButton vacacionesButton;
    JButton primaButton;

    final VacacionesPanel panel;

    VacacionCell(VacacionesPanel panel, int anio, EmpleadoNominaDto empleado, VacacionesDto vacaciones,
                 PrimaVacacionalDto prima, LicenseInfo info) {
        this.panel = panel;

        this.anio = anio;
        this.empleado = empleado;
        this.vacaciones = vacaciones;
        this.prima = prima;

        // Both buttons must exist before the update calls below, since each of those methods
        // writes text, colour and tooltip onto them.
        this.vacacionesButton = GuiUtils.createButton(new VacacionAction(panel, this, info));
        this.primaButton = GuiUtils.createButton(new PrimaButtonAction(panel, this, info));

        updateVacacionesView();
        updatePrimaView();
    }

    /**
     * Sets the vacation button's text to the paid days with two decimals; its tooltip lists
     * anniversary, seniority, entitled, elapsed, accrued and paid days.
     */
    public void updateVacacionesView() {
        StringBuilder tooltip = new StringBuilder();

        tooltip.append("<html>").append(anio).append("<br/>");
        tooltip.append("VACACIONES").append("<br/>");

        if (vacaciones != null) {
            tooltip.append("Fecha de Aniversario: ").append(FormatUtils.SimpleDateFormat.format(vacaciones.getFechaAniversario())).append(
                "<br/>");
            tooltip.append("Antigüedad al Aniversario: ").append(vacaciones.getAntiguedadAniversario()).append("<br/>");
            tooltip.append("Días de Vacaciones: ").append(vacaciones.getDiasVacaciones()).append("<br/>");
            tooltip.append("Días Transcurridos: ").append(vacaciones.getDiasDevengados()).append("<br/>");
            tooltip.append("Días Devengados: ").append(FormatUtils.TwoDigitsTwoDecimalsFormat.format(vacaciones.getProporcionDiasDevengados())).append("<br/>");
            tooltip.append("Días Pagados: ").append(FormatUtils.TwoDigitsTwoDecimalsFormat.format(vacaciones.getDiasPagados()));

            vacacionesButton.setText(FormatUtils.TwoDigitsTwoDecimalsFormat.format(vacaciones.getDiasPagados()));

            // Colour rule: the record counts as fully paid when paid days equal the entitled days
            // converted to BigDecimal, so 12 paid of 12 gives 0x08900A. Otherwise, 9 of 12 shows
            // red once the anniversary is today or past, and 0xDA790B while it is still ahead.
            if (NumericUtils.eq(vacaciones.getDiasPagados(), NumericUtils.newBg(vacaciones.getDiasVacaciones()))) {
                vacacionesButton.setForeground(new Color(0x08900A));
            } else {
                if (DateUtils.lte(vacaciones.getFechaAniversario(), new Date())) {
                    vacacionesButton.setForeground(Color.red);
                } else {
                    vacacionesButton.setForeground(new Color(0xDA790B));
                }
            }
        } else {
            tooltip.append("No existe control para éste año");

            vacacionesButton.setText("S/C");
            vacacionesButton.setForeground(Color.black);
        }

        tooltip.append("</html>");

        vacacionesButton.setToolTipText(tooltip.toString());
    }

    /**
     * Builds the prima button the same way and adds the prima percentage to the tooltip.
     */
    public void updatePrimaView() {
        StringBuilder tooltip = new StringBuilder();

        tooltip.append("<html>").append(anio).append("<br/>");
        tooltip.append("PRIMA VACACIONAL").append("<br/>");

        if (prima != null) {
            tooltip.append("Fecha de Aniversario: ").append(FormatUtils.SimpleDateFormat.format(prima.getFechaAniversario())).append(
                "<br/>");
            tooltip.append("Antigüedad al Aniversario: ").append(prima.getAntiguedadAniversario()).append("<br/>");
            tooltip.append("Días de Vacaciones: ").append(prima.getDiasVacaciones()).append("<br/>");
            tooltip.append("Prima Vacacional: ").append(FormatUtils.TwoDigitsTwoDecimalsFormat.format(prima.getPrima())).append("%<br/>");
            tooltip.append("Días Transcurridos: ").append(prima.getDiasDevengados()).append("<br/>");
            tooltip.append("Días Devengados: ").append(FormatUtils.TwoDigitsTwoDecimalsFormat.format(prima.getProporcionDiasDevengados())).append("<br/>");
            tooltip.append("Días Pagados: ").append(FormatUtils.TwoDigitsTwoDecimalsFormat.format(prima.getDiasPagados()));

            primaButton.setText(FormatUtils.TwoDigitsTwoDecimalsFormat.format(prima.getDiasPagados()));
            primaButton.setToolTipText(tooltip.toString());

            // The fully-paid target here is not the vacation days themselves: it is
            // bgAmountOfPercent applied to the vacation days and the prima percentage, and paid
            // days are compared with that value.
            BigDecimal primaAnual = NumericUtils.bgAmountOfPercent(NumericUtils.newBg(prima.getDiasVacaciones()),
                prima.getPrima());

            if (NumericUtils.eq(prima.getDiasPagados(), primaAnual)) {
                primaButton.setForeground(new Color(0x08900A));
            } else {
                // A prima that is unpaid or partly paid follows the same date rule as vacations:
                // red from the anniversary onward, 0xDA790B before it.
                if (DateUtils.lte(prima.getFechaAniversario(), new Date())) {
                    primaButton.setForeground(Color.red);
                } else {
                    primaButton.setForeground(new Color(0xDA790B));
                }
            }
        } else {
            tooltip.append("No existe control de prima vacacional para éste año");

            primaButton.setText("S/C");
            primaButton.setForeground(Color.black);
        }

        tooltip.append("</html>");

        // This final call replaces the tooltip set earlier with the closed HTML string.
        primaButton.setToolTipText(tooltip.toString());
    }
}
