/*
 * Collects the first payroll period of a year, validates its length and the rule that assigns
 * periods to months, then generates every period of that year and hands the list to a callback.
 * The constructor fixes periodicity, year and an optional preset first period. fillDates proposes
 * a first period when none was preset and shows the dialog, and onAccept validates the pickers and
 * builds the periods. Periodicity is matched against the literal strings Semanal, Catorcenal,
 * Decenal, Quincenal and Mensual; any other value falls through to the monthly generator.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.settings.base.BaseDialog;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class PeriodsDialog extends BaseDialog {

  JTextField periodicityField;
  JTextField yearField;

  ButtonGroup periodGroup;
  JRadioButton sameMonthRadio;
  JRadioButton lastDayRadio;

  JXDatePicker startPicker;
  JXDatePicker endPicker;

  String periodicity;
  int year;
  Date startDate;
  Date endDate;

  Consumer<List<PeriodoNominaDto>> callback;

  public PeriodsDialog(Window owner, String periodicity, int year, Date startDate, Date endDate, Consumer<List<PeriodoNominaDto>> callback) {
    super(owner);
    this.periodicity = periodicity;
    this.year = year;
    this.startDate = startDate;
    this.endDate = endDate;
    this.callback = callback;
    setTitle("Indicar Periodos");
    setHeader("Indicar Periodos");
    setDescription("Indicar el inicio y término del primer periodo del año");
  }

  @Override
  protected JComponent buildPanel() {
    periodicityField = GuiUtils.createTextField();
    yearField = GuiUtils.createTextField();

    periodGroup = new ButtonGroup();
    sameMonthRadio = GuiUtils.createRadioButton("Más días del periodo hacen que pertenezca al mes");
    lastDayRadio = GuiUtils.createRadioButton("El último día hace que pertenezca al mes");

    startPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
    endPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);


    periodicityField.setText(periodicity);
    yearField.setText(Integer.toString(year));

    final JTextField periodsDays = GuiUtils.createTextField();
    periodsDays.setText("1");

    periodGroup.add(lastDayRadio);
    periodGroup.add(sameMonthRadio);
    // The last-day rule is the default; choosing the majority rule also turns on the start-offset
    // check in onAccept.
    lastDayRadio.setSelected(true);


    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!][60!][40!]"));
    panel.add(GuiUtils.createSimpleLabel("Periodicidad"));
    panel.add(GuiUtils.setReadOnly(periodicityField), "grow");
    panel.add(GuiUtils.setReadOnly(yearField), "grow");
    panel.add(GuiUtils.setReadOnly(periodsDays), "grow, wrap 10");

    panel.add(GuiUtils.createSimpleLabel("Indique la forma en que un periodo pertenece a un mes"), "span, wrap");
    panel.add(lastDayRadio, "span, gapleft 15, wrap");
    panel.add(sameMonthRadio, "span, gapleft 15, wrap 10");

    panel.add(GuiUtils.createSimpleLabel("Fecha de Inicio"));
    panel.add(startPicker, "grow, wrap");
    panel.add(GuiUtils.createSimpleLabel("Fecha de Término"));
    panel.add(endPicker, "grow, wrap 15");
    panel.add(createButtons(), "span, align center");

    // With a preset first period both pickers are filled and made non-editable, and fillDates then
    // leaves them as they are.
    if (startDate != null) {
      startPicker.setDate(startDate);
      endPicker.setDate(endDate);
      startPicker.setEditable(false);
      endPicker.setEditable(false);
    }

    return panel;
  }

  public boolean fillDates() {
    reset();

    if (startDate == null) {
      final Calendar calendar = DateUtils.getCalendar();
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.DAY_OF_YEAR, 1);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      if ("Semanal".equals(periodicity)) {
        // Weekly periods start on the Monday on or before 1 January; for 2025, whose 1 January is
        // a Wednesday, the proposal runs from Monday 30 December 2024 to Sunday 5 January 2025.
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
          calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        startPicker.setDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        endPicker.setDate(calendar.getTime());
      } else if ("Catorcenal".equals(periodicity)) {
        // The first loop reaches the Monday on or before 1 January; the one-day step and the
        // second loop then land on the Monday before it. For 2025 the proposal is 23 December 2024
        // to 5 January 2025. When 1 January is itself a Monday, the start is seven days earlier.
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
          calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        // Retroceder hasta el lunes de la semana anterior
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
          calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        startPicker.setDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, 13);
        endPicker.setDate(calendar.getTime());
      } else if ("Decenal".equals(periodicity)) {
        // Ten- and fifteen-day proposals start on 1 January itself, giving 1 to 10 and 1 to 15
        // January.
        startPicker.setDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, 9);
        endPicker.setDate(calendar.getTime());
      } else if ("Quincenal".equals(periodicity)) {
        startPicker.setDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, 14);
        endPicker.setDate(calendar.getTime());
      } else if ("Mensual".equals(periodicity)) {
        startPicker.setDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_MONTH) -1);
        endPicker.setDate(calendar.getTime());
      }
    }

    return showDialog();
  }

  /**
   * Validates the pickers, then generates the periods. Each failed check throws a RuntimeException
   * carrying its message, so nothing after it runs and the callback is not called.
   */
  @Override
  protected void onAccept() {
    final Date startDate = startPicker.getDate();
    final Date endDate = endPicker.getDate();

    if (startDate == null) {
      throw new RuntimeException("La fecha de inicio es inválida");
    }
    if (endDate == null) {
      throw new RuntimeException("La fecha de término es inválida");
    }
    if (DateUtils.gt(startDate, endDate)) {
      throw new RuntimeException("La fecha de inicio debe er menor o igual a la fecha de término");
    }

    final Calendar calendar = DateUtils.getCalendar();
    calendar.setTime(endDate);
    // Only the end date must fall in the configured year; the start may lie in the previous year,
    // as the weekly and fortnightly proposals do.
    if (calendar.get(Calendar.YEAR) != year) {
      throw new RuntimeException("El año de la fecha de término debe ser igual al "+year);
    }

    // The difference plus one counts both ends, so a span from 1 to 15 January whose difference is
    // 14 counts as 15 days.
    final int days = (int) DateUtils.getDatesDifferenceInDays(startDate, endDate) + 1;
    int showDialog = JOptionPane.YES_OPTION;
    if ("Semanal".equals(periodicity)) {
      if (days != 7) {
        throw new RuntimeException("El periodo Semanal solo puede ser de 7 dias");
      }
    } else if ("Catorcenal".equals(periodicity)) {
      if (days != 14) {
        throw new RuntimeException("El periodo Catorcenal solo puede ser de 14 dias");
      }
    } else if ("Decenal".equals(periodicity)) {
      if (days != 10) {
        if (days < 9 || days > 11) {
          throw new RuntimeException("El periodo Decenal solo puede ser de 9, 10 y 11 dias");
        } else {
          String message = "Se recomienda que para la periodicidad Decenal la diferencia sea de 10 días para el primer periodo y es de " + days + ", ¿Continuar?";
          // OK_CANCEL_OPTION returns OK_OPTION, which has the same value as YES_OPTION, so OK
          // proceeds; Cancel or closing the prompt stops before any period is built.
          showDialog = JOptionPane.showConfirmDialog(this, message, "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        }
      }
    } else if ("Quincenal".equals(periodicity)) {
      if (days < 15 || days > 16) {
        throw new RuntimeException("El periodo Quincenal solo puede ser de 15 y 16 dias");
      }
    } else if ("Mensual".equals(periodicity)) {
      if (days < 30 || days > 31) {
        throw new RuntimeException("El periodo Mensual solo puede ser de 30 y 31 dias");
      }
    }

    // Returns after keepOpen(true) without generating periods or calling the callback.
    if (showDialog != JOptionPane.YES_OPTION) {
      keepOpen(true);
      return;
    }

    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.DAY_OF_YEAR, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    final Date yearStartDate = calendar.getTime();
    // With the majority rule, the start may be at most just under half the period away from the
    // first day of the year. For 14 days the limit is 7.0: an offset of 7 days is rejected, 6 is
    // accepted. A start before that day is limited the same way, by the size of the offset.
    if (sameMonthRadio.isSelected() && !DateUtils.eq(startDate, yearStartDate)) {
      double diffDays = Math.abs(DateUtils.getDatesDifferenceInDays(yearStartDate, startDate));
      double daysToCompare = days / 2.0;
      if (diffDays >= daysToCompare) {
        throw new RuntimeException("<html>La fecha inicial no puede ser el "+FormatUtils.SimpleDateFormat.format(startDate)+" por que la diferencia con el 1 de enero ("+diffDays+" dias)<br>es igual o mas grande que la mitad ("+daysToCompare+" dias) del rango de fechas indicadas</html>");
      }
    }

    // The radio choice affects only the weekly and fortnightly month assignment; ten- and
    // fifteen-day periods always use the majority rule, and monthly ones use their start month.
    final boolean moreDaysBelong = sameMonthRadio.isSelected();

    // Exclusive length of the first period, for example 6 for a week, added to each start to get
    // its end.
    final int periodLength = (int) DateUtils.getDatesDifferenceInDays(startDate, endDate);
    final Calendar endCalendar = Calendar.getInstance();
    calendar.setTime(startDate);

    int periodCount = 0;
    int month;
    final List<PeriodoNominaDto> periods = new ArrayList<>();

    if ("Semanal".equals(periodicity) || "Catorcenal".equals(periodicity)) {
      // Each pass builds one period from the current start and then moves one day past its end.
      // The loop stops once a start falls in the next year, or earlier through a break when a
      // period would belong to that year.
      while (calendar.get(Calendar.YEAR) <= year) {
        periodCount++;
        PeriodoNominaDto period = new PeriodoNominaDto();
        period.setPeriodicidad(periodicity);
        period.setAnio(year);
        period.setPeriodo(periodCount);
        period.setInicio(calendar.getTime());
        if (moreDaysBelong) {
          month = calendar.get(Calendar.MONTH);
          calendar.add(Calendar.DAY_OF_YEAR, periodLength);
          period.setTermino(calendar.getTime());
          int esteMes = calendar.get(Calendar.MONTH);
          // dias counts the period's days in its start month and termino its days in the end
          // month. Start Monday 31 March 2025, end Sunday 6 April: dias = 31 - 31 + 1 = 1 and
          // termino = 6, so the period goes to April. A 7/7 split stays in the start month. A
          // period won by January of the next year is dropped and ends the loop.
          if (month != esteMes) {
            // El periodo pertenece al mes en el que caen mas de sus dias
            endCalendar.setTime(period.getInicio());
            int max = endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int inicio = endCalendar.get(Calendar.DAY_OF_MONTH);
            int dias = max - inicio + 1;
            endCalendar.setTime(period.getTermino());
            int termino = endCalendar.get(Calendar.DAY_OF_MONTH);
            if (termino > dias) {
              if (calendar.get(Calendar.YEAR) > year)
                break;
              month = esteMes;
            }
          }
        } else {
          // Under the last-day rule the end date's month decides, so 31 March to 6 April goes to
          // April; a period ending in the next year is dropped and ends the loop.
          calendar.add(Calendar.DAY_OF_YEAR, periodLength);
          period.setTermino(calendar.getTime());
          month = calendar.get(Calendar.MONTH);
          // This local year shadows the field, hence this.year in the comparison.
          int year = calendar.get(Calendar.YEAR);
          if (year > this.year)
            break;
        }
        period.setMes(month);
        period.setMesString(AppHelpers.MonthNames.getName(month));
        // Months are zero-based, so month / 2 + 1 maps January and February to bimester 1 and
        // November and December to 6; April (3) gives 2.
        period.setBimestre((month / 2) + 1);
        periods.add(period);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
      }
    } else if ("Decenal".equals(periodicity) || "Quincenal".equals(periodicity)) {
      // Number of periods per month; the last period of each group is stretched to the month's end
      // instead of using periodLength.
      final int daysToCompare = "Decenal".equals(periodicity) ? 3 : 2;
      Date endOfMonth = null;
      while (calendar.get(Calendar.YEAR) <= year) {
        periodCount++;
        PeriodoNominaDto period = new PeriodoNominaDto();
        period.setPeriodicidad(periodicity);
        period.setAnio(year);
        period.setPeriodo(periodCount);
        period.setInicio(calendar.getTime());
        month = calendar.get(Calendar.MONTH);
        // endOfMonth holds the start of the group's first period, and one month later minus one
        // day ends its last period. From 1 to 15 January, period 1 is 1–15 January and period 2
        // runs from 16 January to 31 January. The next group starts 1 February, giving 1–15 and
        // 16–28 February.
        if (periodCount % daysToCompare == 0) {
          calendar.setTime(endOfMonth);
          calendar.add(Calendar.MONTH, 1);
          calendar.add(Calendar.DAY_OF_YEAR, -1);
          endOfMonth = null;
        } else {
          if (endOfMonth == null) {
            endOfMonth = period.getInicio();
          }
          calendar.add(Calendar.DAY_OF_YEAR, periodLength);
        }
        period.setTermino(calendar.getTime());
        int esteMes = calendar.get(Calendar.MONTH);
        // Same day-count comparison as the weekly majority rule, applied here regardless of the
        // radio choice.
        if (month != esteMes) {
          endCalendar.setTime(period.getInicio());
          int max = endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
          int inicio = endCalendar.get(Calendar.DAY_OF_MONTH);
          int dias = max - inicio + 1;
          endCalendar.setTime(period.getTermino());
          int termino = endCalendar.get(Calendar.DAY_OF_MONTH);
          if (termino > dias)
            month = esteMes;
        }
        period.setMes(month);
        period.setMesString(AppHelpers.MonthNames.getName(month));
        period.setBimestre((month / 2) + 1);
        periods.add(period);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
      }
    } else {
      // Each period runs from its start to the day before the same day of the next month and
      // belongs to its start month; from 1 January this yields twelve periods, the first ending 31
      // January and the second at the end of February.
      while (calendar.get(Calendar.YEAR) <= year) {
        periodCount++;
        PeriodoNominaDto period = new PeriodoNominaDto();
        period.setPeriodicidad(periodicity);
        period.setAnio(year);
        period.setPeriodo(periodCount);
        period.setInicio(calendar.getTime());
        month = calendar.get(Calendar.MONTH);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        period.setTermino(calendar.getTime());
        period.setMes(month);
        period.setMesString(AppHelpers.MonthNames.getName(month));
        period.setBimestre((month / 2) + 1);
        periods.add(period);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
      }
    }

    callback.accept(periods);
  }
}
