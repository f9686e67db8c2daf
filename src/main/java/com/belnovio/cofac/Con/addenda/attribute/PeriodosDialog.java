/*
 * Lets the user fix the first payroll period of a year for a periodicity, then generates the
 * periods of that year and hands the list to onAccept. fillDefaultDates builds the layout,
 * proposes a first period when no start date was given, and shows the dialog. onConfirm checks the
 * first period's length against the periodicity. It then steps forward one contiguous period at a
 * time while the next start stays in the year. Each period gets a number from 1, a 0-based month
 * and a bimester. The month comes from the end date, or with monthRadio from whichever month holds
 * more of its days.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Window;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PeriodosDialog extends FormDialog {
    JTextField       periodicityField;
    JTextField       yearField;
    ButtonGroup      radioGroup;
    JRadioButton     monthRadio;
    JRadioButton     lastDayRadio;
    DatePickerField  startPicker;
    DatePickerField  endPicker;

    /**
     * Fixed at construction: a non-null startDate presets and locks both pickers, and onAccept
     * receives the generated list.
     */
    String                periodicity;
    int                   year;
    LocalDate startDate;
    LocalDate endDate;
    Consumer<List<PeriodoNominaDto>> onAccept;

    public PeriodosDialog(Window parent,
                          String     periodicity,
                          int        year,
                          LocalDate startDate,
                          LocalDate endDate,
                          Consumer<List<PeriodoNominaDto>> onAccept){
        super(parent);
        this.periodicity = periodicity;
        this.year        = year;
        this.startDate   = startDate;
        this.endDate     = endDate;
        this.onAccept    = onAccept;

        setTitle("Indicar Periodos");
        setFormTitle("Indicar Periodos");
        setFormDescription("Indicar el inicio y término del primer periodo del año");
    }

    @Override
    protected JComponent createContent() {
        periodicityField = GuiUtils.createTextField();
        yearField        = GuiUtils.createTextField();
        radioGroup       = new ButtonGroup();
        monthRadio       = GuiUtils.createRadioButton("Más días del periodo hacen que pertenezca al mes");
        lastDayRadio     = GuiUtils.createRadioButton("El último día hace que pertenezca al mes");
        startPicker      = new DatePickerField();
        endPicker        = new DatePickerField();

        periodicityField.setText(periodicity);
        yearField.setText(Integer.toString(year));

        JTextField    periodNumberField = GuiUtils.createTextField();
        periodNumberField.setText("1");

        radioGroup.add(lastDayRadio);
        radioGroup.add(monthRadio);
        // The last-day rule is preselected; choosing monthRadio switches month assignment to the
        // month holding more of the period's days.
        lastDayRadio.setSelected(true);

        JPanel p = new JPanel(new MigLayout("insets 10", "[]5[100!][60!][40!]"));
        p.add(GuiUtils.createSimpleLabel("Periodicidad"));
        p.add(GuiUtils.setReadOnly(periodicityField),"grow");
        p.add(GuiUtils.setReadOnly(yearField),"grow");
        p.add(GuiUtils.setReadOnly(periodNumberField),"grow, wrap 10");

        p.add(GuiUtils.createSimpleLabel("Indique la forma en que un periodo pertenece a un mes"),"span, wrap");
        p.add(lastDayRadio, "span, gapleft 15, wrap");
        p.add(monthRadio, "span, gapleft 15, wrap 10");

        p.add(GuiUtils.createSimpleLabel("Fecha de Inicio"));
        p.add(startPicker, "grow, wrap");
        p.add(GuiUtils.createSimpleLabel("Fecha de Término"));
        p.add(endPicker, "grow, wrap 15");

        p.add(createAcceptCancelPanel(), "span, align center");

        // endDate is applied in the same branch, so it is expected whenever startDate is given.
        if (startDate != null) {
            startPicker.setLocalDate(startDate);
            endPicker.setLocalDate(endDate);
            startPicker.setEditable(false);
            endPicker.setEditable(false);
        }

        return p;
    }

    public boolean fillDefaultDates() {
        buildLayout();

        // Sin fechas previas se propone el primer periodo según la periodicidad
        if (startDate == null) {
            // Each branch proposes a first period whose length passes onConfirm's checks; any
            // other periodicity leaves both pickers empty.
            LocalDate initialDate = LocalDate.of(year, Month.JANUARY, 1);

            if ("Semanal".equals(periodicity)) {
                // Goes back to the Monday on or before January 1, so when January 1 is a Sunday
                // the proposal runs from the Monday six days earlier through January 1.
                while (!(initialDate.getDayOfWeek() == DayOfWeek.MONDAY)) {
                    initialDate = initialDate.minusDays(1); // Retroceder hasta el lunes más cercano anterior
                }
                startPicker.setLocalDate(initialDate);
                endPicker.setLocalDate(initialDate.plusDays(6));
            } else if ("Catorcenal".equals(periodicity)) {
                while (!(initialDate.getDayOfWeek() == DayOfWeek.MONDAY)) {
                    initialDate = initialDate.minusDays(1);  // Retroceder hasta el lunes más cercano
                }
                // Stepping back one day and then to the previous Monday lands seven days before
                // that Monday. The 14-day period therefore ends on the Sunday after it: on January
                // 1 when that is a Sunday, and on January 7 when January 1 is a Monday.
                initialDate = initialDate.minusDays(1);  // El día anterior al primer lunes

                while(initialDate.getDayOfWeek() != DayOfWeek.MONDAY) {
                    initialDate = initialDate.minusDays(1); // Retroceder hasta el lunes anterior del primer lunes
                }
                startPicker.setLocalDate(initialDate);
                endPicker.setLocalDate(initialDate.plusDays(13));
            } else if ("Decenal".equals(periodicity)) {
                startPicker.setLocalDate(initialDate);
                endPicker.setLocalDate(initialDate.plusDays(9));
            } else if ("Quincenal".equals(periodicity)) {
                startPicker.setLocalDate(initialDate);
                endPicker.setLocalDate(initialDate.plusDays(14));
            } else if ("Mensual".equals(periodicity)) {
                startPicker.setLocalDate(initialDate);
                // For January this proposes January 1 through January 31.
                endPicker.setLocalDate(initialDate.plusMonths(1).minusDays(1));
            }
        }

        return showDialog();
    }

    @Override
    protected void onConfirm() {
        final LocalDate initialDate  = startPicker.getLocalDate();
        final LocalDate finalDate    = endPicker.getLocalDate();

        if (initialDate == null) {
            throw new RuntimeException("La fecha de inicio es inválida");
        }
        if (finalDate == null) {
            throw new RuntimeException("La fecha de término es inválida");
        }

        // Validar en las fechas iniciales
        if (LocalDateUtils.gt(initialDate,finalDate)) {
            throw new RuntimeException("La fecha de inicio debe er menor o igual a la fecha de término");
        }

        // Only the end must fall in the year; a start in the previous year is allowed, as the
        // weekly and fourteen-day proposals produce.
        if (finalDate.getYear() != year) {
            throw new RuntimeException("El año de la fecha de término debe ser igual al " + year);
        }
        // Para las diferentes periodicidades se debe calcular la duración en días el periodo inicial
        // hasta la fecha final
        final int     difference = (int) ChronoUnit.DAYS.between(initialDate,finalDate) + 1;
        boolean keepOpen   = false;

        // difference counts both ends, so a Monday-to-Sunday week gives 7; an unrecognised
        // periodicity skips all length checks.
        if ("Semanal".equals(periodicity)) {
            if (difference != 7) {
                throw new RuntimeException("El periodo Semanal solo puede ser de 7 dias");
            }
        } else if ("Catorcenal".equals(periodicity)) {
            if (difference != 14) {
                throw new RuntimeException("El periodo Catorcenal solo puede ser de 14 dias");
            }
        } else if ("Decenal".equals(periodicity)) {
            if (difference != 10) {
                if (difference < 9 || difference > 11) {
                    throw new RuntimeException("El periodo Decenal solo puede ser de 9, 10 y 11 dias");
                }
                // A 9- or 11-day first decena needs an explicit OK; any other answer sets
                // keepOpen.
                int result = JOptionPane.showConfirmDialog(this,
                                                           "Se recomienda que para la periodicidad Decenal la diferencia sea de 10 días para el primer periodo y es de " + difference + ", ¿Continuar?",
                                                           "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.OK_OPTION) {
                    keepOpen = true;
                }
            }
        } else if ("Quincenal".equals(periodicity)) {
            if (difference < 15 || difference > 16) {
                throw new RuntimeException("El periodo Quincenal solo puede ser de 15 y 16 dias");
            }
        } else if ("Mensual".equals(periodicity)) {
            if (difference < 30 || difference > 31) {
                throw new RuntimeException("El periodo Mensual solo puede ser de 30 y 31 dias");
            }
        }
        // Si el usuario no aceptó la diferencia el diálogo permanece abierto
        if (keepOpen) {
            // Returns before generating anything, so onAccept is not called and the base dialog is
            // asked to stay open.
            setKeepOpen(true);
            return;
        }

        // Con el criterio de más días, el inicio no debe alejarse del 1 de enero
        // la mitad del periodo o más
        final LocalDate firstDayOfYear = LocalDate.of(year,Month.JANUARY,1);
        // The gap must be under half the period length, integer-divided: for 15 days the limit is
        // 7, so January 7 passes and January 8 fails. A start before January 1 fails once half the
        // period or more falls before it: for 7 days December 29 passes and December 28 fails.
        if (monthRadio.isSelected() && !LocalDateUtils.eq(initialDate,firstDayOfYear)) {
            long daysDifference = Math.abs(ChronoUnit.DAYS.between(firstDayOfYear,initialDate));
            long maxDifference  = initialDate.isBefore(firstDayOfYear) ? (difference + 1) / 2L : difference / 2L;
            if (daysDifference >= maxDifference) {
                throw new RuntimeException("<html>La fecha inicial no puede ser el " +
                                           LocalDateUtils.SimpleDateFormat.format(initialDate) + " por que la diferencia con el 1 de enero (" + daysDifference + " dias)<br>es igual o mas grande que la mitad (" + maxDifference + " dias) del rango de fechas indicadas</html>");
            }
        }

        // duration is difference - 1, the offset from a period's start to its end, e.g. 6 for a
        // week; week, decena and month number the periods from 1.
        final boolean          byMostDays        = monthRadio.isSelected();
        final long             duration          = ChronoUnit.DAYS.between(initialDate,finalDate);
        int                    week              = 0;
        int                    decena            = 0;
        int                    month             = 0;

        List<PeriodoNominaDto> periods           = new ArrayList<>();

        LocalDate         nextPeriodStarting = initialDate;
        LocalDate         currentEnd;
        LocalDate         currentStart;
        if ("Semanal".equals(periodicity) || "Catorcenal".equals(periodicity)) {
            // The first start may lie in the previous year, so the loop runs while the next
            // start's year is at most year.
            while (nextPeriodStarting.getYear() <= year) {
                week += 1;
                LocalDate    endingDate      = nextPeriodStarting.plusDays(duration);

                PeriodoNominaDto dto = new PeriodoNominaDto();
                dto.setPeriodicidad(periodicity);
                dto.setAnio(year);
                dto.setPeriodo(week);
                dto.setInicio(nextPeriodStarting);

                if (byMostDays) {
                    int currentMonth = nextPeriodStarting.getMonthValue() - 1;
                    dto.setTermino(endingDate);
                    int finalMonth   = endingDate.getMonthValue() - 1;
                    int nMonth       = currentMonth;

                    if (currentMonth != finalMonth) {
                        // This value is the number of days the period spends in its start month.
                        // The period moves to the end month only with strictly more days there. A
                        // week starting on the 29th of a 31-day month has 3 days there and 4 in
                        // the next, so it counts in the next month; a 4-3 split stays in the start
                        // month.
                        int nextMonthFirstDay = dto.getInicio().lengthOfMonth() - dto.getInicio().getDayOfMonth() + 1;
                        if (dto.getTermino().getDayOfMonth() > nextMonthFirstDay) {
                            // A period that would count in January of the following year ends the
                            // list unadded; one that straddles the year end but counts in December
                            // is kept.
                            if (endingDate.getYear() > year) break;
                            nMonth = finalMonth;
                        }
                    }
                    dto.setMes(nMonth);
                    dto.setMesString(CatalogConstants.monthNameByIndex(nMonth));
                    // Month indexes 0 and 1 give bimester 1, and 10 and 11 give 6.
                    dto.setBimestre((nMonth / 2) + 1);
                } else {
                    // Without the majority rule the end date alone picks the month, and the first
                    // period ending in the following year stops generation without being added.
                    endingDate = nextPeriodStarting.plusDays(duration);
                    dto.setTermino(endingDate);
                    int nMonth = endingDate.getMonthValue() - 1;
                    int nYear  = endingDate.getYear();
                    dto.setMes(nMonth);
                    dto.setMesString(CatalogConstants.monthNameByIndex(nMonth));
                    dto.setBimestre((nMonth / 2) + 1);
                    if (nYear > year) {
                        break;
                    }
                }
                periods.add(dto);
                // Periods are contiguous: each starts the day after the previous one ends.
                nextPeriodStarting = endingDate.plusDays(1);
            }
        } else if ("Decenal".equals(periodicity) || "Quincenal".equals(periodicity)) {
            // divisor is the number of periods per month group: 3 for Decenal, 2 for Quincenal.
            int divisor = "Decenal".equals(periodicity) ? 3 : 2;

            currentStart = null;
            while (nextPeriodStarting.getYear() <= year) {
                decena += 1;

                PeriodoNominaDto dto = new PeriodoNominaDto();
                dto.setPeriodicidad(periodicity);
                dto.setAnio(year);
                dto.setPeriodo(decena);
                dto.setInicio(nextPeriodStarting);
                int currentMonth = nextPeriodStarting.getMonthValue() - 1;
                // Every divisor-th period closes its group, while the others keep the first
                // period's length. Starting on January 1, Quincenal gives 1-15 and 16-31, then
                // February 1-15 and 16 through February's end; Decenal gives 1-10, 11-20 and
                // 21-31.
                if (decena % divisor == 0) {
                    // El último periodo del mes termina al final del mes en que inició el primero
                    currentEnd = currentStart.plusMonths(1).minusDays(1);
                    currentStart = null;
                } else {
                    // currentStart keeps only the group's first start. Because decena begins at 1,
                    // the closing branch finds it set by an earlier pass.
                    if (currentStart == null) {
                        currentStart = dto.getInicio();
                    }
                    currentEnd   = nextPeriodStarting.plusDays(duration);
                }
                dto.setTermino(currentEnd);
                int finalMonth   = currentEnd.getMonthValue() - 1;
                int nMonth       = currentMonth;

                // Same majority rule as the weekly branch, but nothing is dropped here; generation
                // stops only when the next start leaves the year.
                if (currentMonth != finalMonth) {
                    int nextMonthFirstDay = dto.getInicio().lengthOfMonth() - dto.getInicio().getDayOfMonth() + 1;
                    if (dto.getTermino().getDayOfMonth() > nextMonthFirstDay) {
                        nMonth = finalMonth;
                    }
                }
                dto.setMes(nMonth);
                dto.setMesString(CatalogConstants.monthNameByIndex(nMonth));
                dto.setBimestre((nMonth / 2) + 1);
                periods.add(dto);
                nextPeriodStarting = currentEnd.plusDays(1);
            }
        } else {
            while (nextPeriodStarting.getYear() <= year) {
                month += 1;

                PeriodoNominaDto dto = new PeriodoNominaDto();
                dto.setPeriodicidad(periodicity);
                dto.setAnio(year);
                dto.setPeriodo(month);
                dto.setInicio(nextPeriodStarting);

                int currentMonth = nextPeriodStarting.getMonthValue() - 1;
                // Each period spans one month from its start day, e.g. the 15th through the 14th
                // of the next month. It counts in its start month, so the last one may end in the
                // following year.
                LocalDate endingDate = nextPeriodStarting.plusMonths(1).minusDays(1);
                dto.setTermino(endingDate);

                dto.setMes(currentMonth);
                dto.setMesString(CatalogConstants.monthNameByIndex(currentMonth));
                dto.setBimestre((currentMonth / 2) + 1);
                periods.add(dto);
                nextPeriodStarting = endingDate.plusDays(1);
            }
        }
        // Reached only after every check passed, with the full list built.
        onAccept.accept(periods);
    }
}
