/*
 * Holds one payroll period for display: its numbered name, start and end dates, and the pay date
 * when a payroll calculation exists. toString returns a label built once in the constructor from
 * the name, the date range and the month text of the attached period record, so later changes to
 * those inputs do not reach it.
 */
package com.belnovio.cofac.payroll.period;

import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;

import java.time.LocalDate;

public class PayrollPeriod {

    boolean calculated;

    NamedObject namedPeriod;

    LocalDate start;

    LocalDate end;

    LocalDate payDate;

    String label;

    public PayrollPeriod(CalculoNominaDto payroll, PeriodoNominaDto period) {
        this(
                payroll,
                new NamedObject(period.getPeriodo(), FormatUtils.TwoDigitsFormat.format(period.getPeriodo()), period),
                period.getInicio(),
                period.getTermino());
    }

    public PayrollPeriod(
            CalculoNominaDto payroll,
            NamedObject namedPeriod,
            LocalDate start,
            LocalDate end) {
        // A null payroll marks the period as not calculated and leaves payDate null.
        this.calculated = payroll != null;
        this.namedPeriod = namedPeriod;
        this.start = start;
        this.end = end;
        this.payDate = payroll != null ? payroll.getPago() : null;

        StringBuilder sb = new StringBuilder();
        sb.append(namedPeriod.getName());
        // Only start is checked, so a non-null start requires a non-null end.
        if (start != null) {
            sb.append(" [");
            sb.append(start.format(LocalDateUtils.SimpleDateFormat));
            sb.append(" - ");
            sb.append(end.format(LocalDateUtils.SimpleDateFormat));
            sb.append("]");
        }
        // Any attached object is cast to PeriodoNominaDto, and its month text is appended after a
        // space.
        if (namedPeriod.getObject()!= null) {
            final PeriodoNominaDto periodNomianaDto = (PeriodoNominaDto) namedPeriod.getObject();
            final String mesString = periodNomianaDto.getMesString();
            sb.append(" ");
            sb.append(mesString);
        }

        this.label = sb.toString();
    }

    public boolean isCalculated() {
        return calculated;
    }

    public NamedObject getNamedPeriod() {
        return namedPeriod;
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public LocalDate getPayDate() {
        return payDate;
    }

    @Override
    public String toString() {
        return label;
    }

}
