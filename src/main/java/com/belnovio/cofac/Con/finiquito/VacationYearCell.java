/*
 * Holds one employee-year slot of the vacations grid and shows its state on a button. The
 * constructor builds the button around a VacationYearButton that points back to this cell, then
 * calls refreshText. The panel later replaces the vacation field and calls refreshText again to
 * update the display. The button text is a two-row summary of vacation and prima days, entitled
 * against paid, and the tooltip lists every stored figure.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.JButton;

final class VacationYearCell
{
  int year;
  EmpleadoNominaDto employee;
  VacacionesDto vacation;
  JButton button;
  final VacationsPanel panel;
  
  VacationYearCell(VacationsPanel panel, int year, EmpleadoNominaDto employee, VacacionesDto vacation, LicenciaDto license)
  {
    this.panel = panel;
    this.year = year;
    this.employee = employee;
    this.vacation = vacation;
    // The action is given this cell so that a click reaches VacationsPanel.handleCellAction with
    // the cell's current year, employee and vacation.
    this.button = GuiUtils.createButton(new VacationYearButton(panel, this, license));
    this.refreshText();
  }

  /**
   * Rebuilds both the tooltip and the button text from the current vacation; it must be called
   * after vacation is replaced, since nothing else updates the button.
   */
  public void refreshText()
  {
    StringBuilder buff = new StringBuilder();
    buff.append("<html>");
    buff.append("Año: ").append(this.year).append("<br/>");

    if (this.vacation != null)
    {
      buff.append("Fecha de Aniversario: ").append(vacation.getFechaAniversario().format(LocalDateUtils.SimpleDateFormat)).append("<br/>");
      buff.append("Antigüedad al Aniversario: ").append(vacation.getAntiguedadAniversario()).append("<br/>");
      buff.append("Días de Vacaciones: ").append(vacation.getDiasVacaciones()).append("<br/>");
      buff.append("Días Transcurridos: ").append(vacation.getDiasTranscurridos()).append("<br/>");
      buff.append("Días Devengados: ").append(VacationsPanel.decimalFormat.format(vacation.getDiasDevengados())).append("<br/>");
      buff.append("Días Pagados: ").append(VacationsPanel.decimalFormat.format(vacation.getDiasPagados())).append("<br/>");
      buff.append("Prima (%): ").append(VacationsPanel.decimalFormat.format(vacation.getPrima())).append("<br/>");
      buff.append("Días Devengados Prima: ").append(VacationsPanel.decimalFormat.format(vacation.getDiasDevengadosPrima())).append("<br/>");
      buff.append("Días Pagados Prima: ").append(VacationsPanel.decimalFormat.format(vacation.getDiasPagadosPrima()));
      
      StringBuilder sBuff = new StringBuilder();
      sBuff.append("<html>");
      sBuff.append("<table border=0 cellpadding=0 cellspacing=2>");
      sBuff.append("<tr>");
      sBuff.append("<td>Vacaciones: </td>");
      sBuff.append("<td>");
      // Entitled days are turned into a BigDecimal so they can be formatted and compared with the
      // paid days.
      BigDecimal v = NumericUtils.newBg(vacation.getDiasVacaciones());
      sBuff.append(VacationsPanel.decimalFormat.format(v)).append(" => ");
      
      // Paid color is green when paid equals entitled, red when it does not and the anniversary
      // date is today or already past, and orange when the anniversary is still ahead.
      if (NumericUtils.eq(vacation.getDiasPagados(), v))
      {
        sBuff.append("<font color=#08900A>");
      }
      else if (LocalDateUtils.lte(vacation.getFechaAniversario(), LocalDate.now()))
      {
        sBuff.append("<font color=red>");
      }
      else
      {
        sBuff.append("<font color=#DA790B>");
      }
      
      sBuff.append(VacationsPanel.decimalFormat.format(vacation.getDiasPagados()));
      sBuff.append("</font>");
      sBuff.append("</td>");
      sBuff.append("</tr>");
      
      sBuff.append("<tr>");
      sBuff.append("<td>Prima:   </td>");
      sBuff.append("<td>");
      // Entitled prima is the percentage prima of the vacation days, rounded to 2 decimals before
      // it is compared with the paid prima.
      BigDecimal prima = NumericUtils.bgAmountOfPercent(NumericUtils.newBg(vacation.getDiasVacaciones()), vacation.getPrima());
      prima = NumericUtils.bgRound(prima, 2);
      sBuff.append(VacationsPanel.decimalFormat.format(prima)).append(" => ");
      
      // Same color rule as the vacation row, applied to paid against entitled prima.
      if (NumericUtils.eq(vacation.getDiasPagadosPrima(), prima))
      {
        sBuff.append("<font color=#08900A>");
      }
      else if (LocalDateUtils.lte(vacation.getFechaAniversario(), LocalDate.now()))
      {
        sBuff.append("<font color=red>");
      }
      else
      {
        sBuff.append("<font color=#DA790B>");
      }
      
      sBuff.append(VacationsPanel.decimalFormat.format(vacation.getDiasPagadosPrima()));
      sBuff.append("</font>");
      sBuff.append("</td>");
      sBuff.append("</tr>");
      sBuff.append("</table>");
      sBuff.append("</html>");
      
      this.button.setText(sBuff.toString());
    }
    else
    {
      buff.append("No existe control para éste año");
      this.button.setText("<html><font color=black>Sin Control</font></html>");
    }
    
    // Both branches leave the tooltip HTML open, so it is closed here once.
    buff.append("</html>");
    this.button.setToolTipText(buff.toString());
  }
}
