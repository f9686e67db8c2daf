/*
 * Static helpers for payroll calculation and reporting. They cover small date, period and amount
 * formulas, fixed-width text summaries of a payroll run or a severance, and Excel workbooks
 * written to temporary files. They also cover a vacation-table lookup, aggregation of perception
 * and deduction amounts into an ISR summary JSON object, and loan amortization figures. The text
 * and workbook builders follow the same path: group records per employee, send records of type
 * "Percepcion" to the perception side and every other type to the deduction side, add exempt plus
 * taxable amounts, then print totals and an employer-contribution block built from "Imss" and
 * "ISN" metadata. Static state is limited to the year, month and default date captured when the
 * class loads, and to two concept-key lists built on first use.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.json.PrestamoNominaAmortizacionJsonDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PagoCapitalInteresSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util.exception.CofacFailure;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

public class PayrollReport {

    /**
     * Set once by the static initializer from the clock when the class loads and never refreshed
     * here, so a process that stays up across a year or month boundary keeps the values it started
     * with. currentMonth uses Calendar numbering, where January is 0.
     */
    public static int currentYear;
    public static int currentMonth;
    /**
     * Filled in the static initializer by parsing "01/01/1900" with FormatUtils.SimpleDateFormat,
     * so which part is read as day and which as month depends on that shared pattern.
     */
    public static Date defaultDate;

    /**
     * Metadata names and JSON field keys used by the payroll metadata. The methods below compare
     * against the same text as string literals rather than through these constants, so renaming or
     * changing a constant does not change those lookups.
     */
    public static final String DISCOUNTED_DAYS = "DiasDesc";
    public static final String EMPLOYMENT_SUBSIDY = "SubEmpl";
    public static final String PAID_DAYS_DETAIL = "DesDiasPag";
    public static final String DAYS = "Dias";
    public static final String DAILY_SALARY = "SalDia";
    public static final String INTEGRATED_SALARY = "SalInt";
    public static final String BASE_SALARY = "SalBas";
    public static final String IMSS = "Imss";
    public static final String EMPLOYER = "Pat";
    public static final String WORKER = "Obr";
    public static final String EMCF = "EMCF";
    public static final String EMEX = "EMEX";
    public static final String EMDI = "EMDI";
    public static final String RT = "RT";
    public static final String IV = "IV";
    public static final String SR = "SR";
    public static final String CV = "CV";
    public static final String GP = "GP";
    public static final String INF = "INF";
    public static final String ISN = "ISN";
    public static final String OPPS_TOTAL = "OppsTotal";
    public static final String OPPS_YEARS = "OppsAnios";
    public static final String OPPS_LAST_MONTHLY_SALARY = "OppsUltimoSueldoMensOrd";
    public static final String OPPS_CUMULATIVE_INCOME = "OppsIngrAcum";
    public static final String OPPS_NON_CUMULATIVE_INCOME = "OppsIngrNoAcum";
    public static final String DOUBLE_OVERTIME_DAYS = "HeDoblesDias";
    public static final String DOUBLE_OVERTIME_HOURS = "HeDoblesHoras";
    public static final String DOUBLE_OVERTIME_AMOUNT = "HeDoblesImporte";
    public static final String PTU_DAYS = "PtuDias";
    public static final String PTU_SALARIES = "PtuSalarios";
    public static final String TAX_REGIME = "RegimenFiscal";
    public static final String CONTRACT_TYPE = "TipoContrato";
    /**
     * Day offsets understood by shiftedDate, which compares against its own literals rather than
     * these constants.
     */
    public static final String OFFSET_PLUS_TWO = "+2";
    public static final String OFFSET_PLUS_ONE = "+1";
    public static final String OFFSET_ZERO = "0";
    public static final String OFFSET_MINUS_ONE = "-1";
    public static final String OFFSET_MINUS_TWO = "-2";

    static {
        defaultDate = FormatUtils.parse(FormatUtils.SimpleDateFormat, "01/01/1900");
        // The calendar comes from DateUtils.getCalendar, so its time zone and locale are whatever
        // that helper sets; only YEAR and MONTH are read from it.
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
    }

    /**
     * Maps a zero-based month to a two-month block number, month / 2 + 1, using integer division.
     * Months 0 and 1 give 1, 2 and 3 give 2, and 10 and 11 give 6. There is no range check: 12
     * gives 7, and -1 still gives 1 because -1 / 2 truncates to 0.
     */
    public static int biweeklyPeriod(int month) {
        int offset = 1;
        return month / 2 + offset;
    }

    /**
     * java.time.Month numbers January as 1, so one is subtracted first to match biweeklyPeriod's
     * zero-based input. MARCH: 3 - 1 = 2, then 2 / 2 + 1 = 2. DECEMBER: 11 / 2 + 1 = 6.
     */
    public static int periodOfMonth(Month month) {
        int offset = 1;
        return biweeklyPeriod(month.getValue() - offset);
    }

    /**
     * The six periodicity names, in order from the shortest span to the longest. validPeriodicity
     * accepts exactly this set, so the two methods must be changed together.
     */
    public static List<String> listPeriodicities() {
        String[] uomNames = {
                "Diaria",
                "Semanal",
                "Decenal",
                "Catorcenal",
                "Quincenal",
                "Mensual"
        };
        return CollectionUtils.toList(uomNames);
    }

    /**
     * Returns the argument unchanged when it equals one of the six names exactly (case-sensitive),
     * and otherwise returns null. A null argument also yields null, because every equals call is
     * made on the literal.
     */
    public static String validPeriodicity(String periodicity) {
        if (!"Diaria".equals(periodicity)) {
            if (!"Semanal".equals(periodicity)) {
                if (!"Decenal".equals(periodicity))
                    if (!"Catorcenal".equals(periodicity)) {
                        if (!"Quincenal".equals(periodicity))
                            if (!"Mensual".equals(periodicity)) {
                                return null;
                            }
                    }
            }
        }
        return periodicity;
    }

    /**
     * Moves the period's end date by the offset text. Only "0", "+2", "+1" and "-1" are matched
     * explicitly. Any other value, including "-2", null or unexpected text, falls through to end
     * minus two days. For example, an end on the 15th with "+1" gives the 16th, and with "abc"
     * gives the 13th. period and its end must be non-null.
     */
    public static LocalDate shiftedDate(PayrollPeriod period, String offset) {
        if ("0".equals(offset))
            return period.getEnd();
        if ("+2".equals(offset))
            return period.getEnd().plusDays(2L);
        if ("+1".equals(offset))
            return period.getEnd().plusDays(1L);
        if ("-1".equals(offset))
            return period.getEnd().minusDays(1L);
        return period.getEnd().minusDays(2L);
    }

    /**
     * Resolves the offset in three steps: the catalog name stored under the key, then the name
     * token from DataAccess, then "+1" when both are blank (null, empty or whitespace, as
     * StringUtil.isBlank decides). A non-blank stored value is returned without checking it
     * against the offsets shiftedDate knows, so an unknown value ends up there as minus two days.
     */
    public static String resolveDefaultDayOffset(CatalogoDao catalogoDao, DataAccess dataAccess) {
        String o = catalogoDao.nombrePorClave("__288__");
        if (StringUtil.isBlank(o)) {
            o = dataAccess.findNameToken("__047__");
            if (StringUtil.isBlank(o))
                o = "+1";
        }
        return o;
    }

    /**
     * Counts whole anniversaries between the two dates. The tracker starts one year after min and
     * moves forward a year at a time, counting each step that is not after max, so an anniversary
     * that falls exactly on max counts. Start on day D of year Y and end on day D of year Y+3: 3.
     * End one day earlier: 2. The result is 0 whenever max is before min's first anniversary,
     * including when max precedes min. A leap-day start clamps to the 28th on the first step and
     * stays there, because each step is taken from the previous tracker.
     */
    public static int yearsBetweenLocalDates(LocalDate min, LocalDate max) {
        int years = 0;
        LocalDate dateTracker = min.plusYears(1L);
        while (!dateTracker.isAfter(max)) {
            years++;
            dateTracker = dateTracker.plusYears(1L);
        }
        return years;
    }

    /**
     * Same anniversary count as yearsBetweenLocalDates, but for java.util.Date. calendar.add(1, 1)
     * adds one to field 1, which is Calendar.YEAR. The single calendar is mutated on each step.
     * DateUtils.lte lets a tracker equal to max count, and the time-of-day parts of both dates
     * take part in the comparison.
     */
    public static int yearsBetweenDates(Date min, Date max) {
        int years = 0;
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(min);
        calendar.add(1, 1);
        for (Date dateTracker = calendar.getTime(); DateUtils.lte(dateTracker, max); ) {
            years++;
            calendar.add(1, 1);
            dateTracker = calendar.getTime();
        }
        return years;
    }

    /**
     * Applies a named rule to amount. "Fijo" replaces amount with ruleValue. "Porcentaje" adds the
     * share of amount that bgAmountOfPercent computes from ruleValue. "Suma" adds ruleValue. Any
     * other rule, including null, returns amount unchanged. With amount 1000 and ruleValue 50:
     * Fijo gives 50, Suma gives 1050, and an unknown rule gives 1000.
     */
    public static BigDecimal applyAmountRule(BigDecimal amount, String rule, BigDecimal ruleValue) {
        if ("Fijo".equals(rule))
            return ruleValue;
        if ("Porcentaje".equals(rule))
            return NumericUtils.bgAdd(amount, NumericUtils.bgAmountOfPercent(amount, ruleValue), new BigDecimal[0]);
        if ("Suma".equals(rule))
            return NumericUtils.bgAdd(amount, ruleValue, new BigDecimal[0]);
        return amount;
    }

    /**
     * Takes the vacation days and the premium from the table row and hands them to dailyFactor
     * together with the other arguments. tv must be non-null.
     */
    public static BigDecimal calculateVacationValue(int vacationCount, TablaVacacionesDto tv, BigDecimal dailyValue) {
        return dailyFactor(vacationCount, tv.getDiasVacaciones(), tv.getPrima(), dailyValue);
    }

    /**
     * Builds the factor (365 + vacationCount + premium share of vacationDuration) / 365 and rounds
     * it to four decimals. The premium share is what bgAmountOfPercent returns for
     * vacationDuration and prima. Example: vacationCount 15 with a premium share of 3 gives 383 /
     * 365 = 1.04931..., rounded to 1.0493.
     */
    public static BigDecimal dailyFactor(int vacationCount, int vacationDuration, BigDecimal prima, BigDecimal dailyValue) {
        BigDecimal year = NumericUtils.newBg(365);
        return NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.bgAdd(NumericUtils.bgAdd(year, NumericUtils.newBg(vacationCount), new BigDecimal[0]), NumericUtils.bgAmountOfPercent(NumericUtils.newBg(vacationDuration), prima), new BigDecimal[0]), year), 4);
    }

    /**
     * Thin wrapper over NumericUtils.bgMuliply; scale and rounding are whatever that helper
     * applies.
     */
    public static BigDecimal multiplyAmounts(BigDecimal amount, BigDecimal period) {
        return NumericUtils.bgMuliply(amount, period);
    }

    /**
     * Multiplies sbc by days and caps the product at 25 times umas. With sbc 500 and days 15 the
     * product is 7500; if umas is 100 the cap is 2500, so 2500 is returned. Only a product
     * strictly greater than the cap is replaced, so a product equal to the cap is returned as is.
     */
    public static BigDecimal cappedProduct(BigDecimal sbc, BigDecimal days, BigDecimal umas) {
        BigDecimal product = NumericUtils.bgMuliply(sbc, days);
        BigDecimal cap = NumericUtils.bgMuliply(umas, 25);
        if (NumericUtils.gt(product, cap))
            return cap;
        return product;
    }

    /**
     * Produces the fixed-width payroll text in three passes. First it groups records into one node
     * per employee number, splitting perceptions from everything else. Next it prints each
     * employee's concepts and subtotal unless condenseSheet is set. Last it prints per-concept
     * grand totals for perceptions and then deductions, a list of employees whose net is zero or
     * negative, and, outside condensed mode, the employer-contribution block. Every amount is
     * exempt plus taxable.
     */
    public static String buildPayrollReportText(List<RegistroNominaDto> payrollRecords, List<MetadatoCalculoNominaDto> metaValues, boolean condenseSheet) {
        // empIds records each employee number the first time it is seen, so employees can be
        // printed in sorted order; idTree maps that number to the employee's node.
        List<Integer> empIds = new ArrayList<>();
        Map<Integer, PaymentOptionNode> idTree = new HashMap<>();
        // getMetadato() is dereferenced for every entry, so each metadata entry needs a non-null
        // name. Each ISN valor must be numeric text that NumericUtils.newBg can convert; if there
        // are none, the sum is ZERO.
        List<MetadatoCalculoNominaDto> imssValues = metaValues.stream().filter(p -> p.getMetadato().equals("Imss")).collect(Collectors.toList());
        BigDecimal isnAmount = metaValues.stream().filter(p -> p.getMetadato().equals("ISN")).map(p -> NumericUtils.newBg(p.getValor())).reduce(NumericUtils.ZERO, (x, y) -> NumericUtils.bgAdd(x, y, new BigDecimal[0]));
        for (RegistroNominaDto spr : payrollRecords) {
            // Nodes are keyed by empleadoNumero, and the display name comes from the first record
            // seen for that employee; later records with another name do not change it.
            PaymentOptionNode node = idTree.get(spr.getEmpleadoNumero());
            if (node == null) {
                node = new PaymentOptionNode(spr.getPersonaNombre(), spr.getEmpleadoNumero());
                idTree.put(spr.getEmpleadoNumero(), node);
                empIds.add(spr.getEmpleadoNumero());
            }
            // Only the exact type "Percepcion" goes to the perception list. Every other type,
            // including null, goes to the dependents list and is printed and totalled in the
            // deduction column.
            if ("Percepcion".equals(spr.getConceptoTipo())) {
                node.getChildren().add(new PaymentOption(spr.getConcepto(), spr.getConceptoDescripcion(), spr.getConceptoTipo(), spr.isConceptoVirtual(), NumericUtils.bgAdd(spr.getImporteExento(), spr.getImporteGravado(), new BigDecimal[0])));
                continue;
            }
            node.getDependents().add(new PaymentOption(spr.getConcepto(), spr.getConceptoDescripcion(), spr.getConceptoTipo(), spr.isConceptoVirtual(), NumericUtils.bgAdd(spr.getImporteExento(), spr.getImporteGravado(), new BigDecimal[0])));
        }
        // Numeric sort, so employees print in ascending number order whatever order the records
        // came in.
        Collections.sort(empIds);
        String newline = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        // codePerc and codeDeds add up each concept's amount across all employees. perCodes and
        // deCodes keep the first text seen for each concept. pActive and dActive hold the flag
        // from the last occurrence seen. negativePayroll keeps {perceptions, deductions, net} for
        // employees whose net is not positive.
        Map<String, BigDecimal> codePerc = new HashMap<>();
        Map<String, BigDecimal> codeDeds = new HashMap<>();
        BigDecimal grandPercs = NumericUtils.ZERO;
        BigDecimal grandDeds = NumericUtils.ZERO;
        Map<String, String> perCodes = new HashMap<>();
        Map<String, String> deCodes = new HashMap<>();
        Map<String, Boolean> pActive = new HashMap<>();
        Map<String, Boolean> dActive = new HashMap<>();
        Map<Integer, BigDecimal[]> negativePayroll = new HashMap<>();
        for (Integer id : empIds) {
            PaymentOptionNode ep = idTree.get(id);
            // The two lists are sorted with different comparators before printing. The sort
            // reorders the node's own lists, which exist only within this call.
            Collections.sort(ep.getChildren(), new PaymentOptionComparator());
            Collections.sort(ep.getDependents(), new FlaggedFirstComparator());
            // Employee heading: the six-digit number, " - ", and the name padded to 54 characters
            // make 63 characters, then two 13-wide captions end at columns 76 and 89.
            if (!condenseSheet) {
                builder.append(newline);
                builder.append(FormatUtils.SixDigitsFormat.format(ep.getOrder()));
                builder.append(" - ");
                builder.append(StringUtils.rightPad(ep.getName(), 54));
                builder.append(StringUtils.leftPad("Percepciones", 13));
                builder.append(StringUtils.leftPad("Deducciones", 13));
            }
            BigDecimal percs = NumericUtils.ZERO;
            BigDecimal deds = NumericUtils.ZERO;
            List<PaymentOption> optionList = new ArrayList<>();
            optionList.addAll(ep.getChildren());
            optionList.addAll(ep.getDependents());
            for (PaymentOption po : optionList) {
                if (!condenseSheet) {
                    builder.append(newline);
                    builder.append("  ");
                    // Options flagged by isActive get a "(V)" prefix. Padding does not truncate,
                    // so a name longer than 10 characters pushes the rest of the line to the
                    // right.
                    if (!po.isActive()) {
                        builder.append(StringUtils.leftPad(po.getName(), 10));
                    } else {
                        builder.append(StringUtils.leftPad("(V)" + po.getName(), 10));
                    }
                }
                if (!condenseSheet) {
                    builder.append(" ");
                    builder.append(StringUtils.rightPad(CfdiReportUtils.truncate(po.getCode(), 50), 50));
                }
                // Item rows are 2 + 10 + 1 + 50 = 63 characters before the amounts, so the two
                // 13-wide amount cells end at 76 and 89, in line with the heading captions.
                if ("Percepcion".equals(po.getLabel())) {
                    if (!condenseSheet) {
                        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(po.getAmount()), 13));
                        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO), 13));
                    }
                    // Flagged "(V)" options are printed but left out of the employee's subtotal.
                    // They are still added to the per-concept totals below, so a "(V)" concept
                    // line can show an amount that is not part of grandPercs.
                    if (!po.isActive())
                        percs = NumericUtils.bgAdd(percs, po.getAmount(), new BigDecimal[0]);
                    BigDecimal count = codePerc.get(po.getName());
                    if (count == null)
                        count = NumericUtils.ZERO;
                    count = NumericUtils.bgAdd(count, po.getAmount(), new BigDecimal[0]);
                    codePerc.put(po.getName(), count);
                    // Overwritten on every occurrence, so the marker shown in the summary reflects
                    // the last employee who had the concept. Every key put into codePerc also gets
                    // a pActive entry here.
                    pActive.put(po.getName(), Boolean.valueOf(po.isActive()));
                    // The first text seen for a concept wins; later records with a different text
                    // for the same concept are ignored.
                    if (!perCodes.containsKey(po.getName()))
                        perCodes.put(po.getName(), po.getCode());
                    continue;
                }
                if (!condenseSheet) {
                    builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO), 13));
                    builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(po.getAmount()), 13));
                }
                if (!po.isActive())
                    deds = NumericUtils.bgAdd(deds, po.getAmount(), new BigDecimal[0]);
                BigDecimal count = codeDeds.get(po.getName());
                if (count == null)
                    count = NumericUtils.ZERO;
                count = NumericUtils.bgAdd(count, po.getAmount(), new BigDecimal[0]);
                codeDeds.put(po.getName(), count);
                dActive.put(po.getName(), Boolean.valueOf(po.isActive()));
                if (!deCodes.containsKey(po.getName()))
                    deCodes.put(po.getName(), po.getCode());
            }
            // Net is perceptions minus deductions. lteZero includes exactly zero, so an employee
            // whose perceptions and deductions are all flagged or absent (0 - 0 = 0) is also
            // listed in the non-positive section.
            BigDecimal currentSum = NumericUtils.bgDel(percs, deds, new BigDecimal[0]);
            if (NumericUtils.lteZero(currentSum))
                negativePayroll.put(id, new BigDecimal[]{percs, deds, currentSum});
            if (!condenseSheet) {
                builder.append(newline);
                // Subtotal block: 30 dashes ending at column 89, then perceptions ending at 76,
                // deductions at 89, and the net at 102, which sits one 13-wide cell to the right
                // of the captions.
                builder.append(StringUtils.leftPad(StringUtils.repeat("-", 30), 89));
                builder.append(newline);
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(percs), 76));
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(deds), 13));
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(currentSum), 13));
                builder.append(newline);
            }
            // Grand totals add only the unflagged subtotals computed above.
            grandPercs = NumericUtils.bgAdd(grandPercs, percs, new BigDecimal[0]);
            grandDeds = NumericUtils.bgAdd(grandDeds, deds, new BigDecimal[0]);
        }
        // Concept keys from all employees are ordered with NaturalOrderComparator for the summary.
        List<String> percKeys = new ArrayList<>(codePerc.keySet());
        Collections.sort(percKeys, new NaturalOrderComparator());
        boolean header = true;
        if (!condenseSheet) {
            builder.append(newline);
            builder.append(StringUtils.repeat("-", 97));
        }
        // The first line carries the "Total Percepciones" caption (padded to 20 plus 3 spaces);
        // later lines start with 23 spaces so the codes line up. Each line is 23 + 8 + 1 + 50 + 15
        // = 97 characters.
        for (Comparable<String> type : percKeys) {
            builder.append(newline);
            if (header) {
                builder.append(StringUtils.leftPad("Total Percepciones", 20));
                builder.append(StringUtils.repeat(" ", 3));
                header = false;
            } else {
                builder.append(StringUtils.repeat(" ", 23));
            }
            // Never null here, because codePerc and pActive are filled in the same branch for the
            // same key.
            Boolean u = pActive.get(type);
            String value = type.toString();
            if (u.equals(Boolean.FALSE)) {
                builder.append(StringUtils.leftPad(value, 8));
            } else {
                builder.append(StringUtils.leftPad("(V)" + value, 8));
            }
            builder.append(" ");
            String name = perCodes.get(value);
            builder.append(StringUtils.rightPad(CfdiReportUtils.truncate(name, 50), 50));
            BigDecimal count = codePerc.get(type);
            builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(count), 15));
        }
        builder.append(newline);
        // Closing rule: 15 dashes ending at column 97, then "Total" padded to 82 plus a 15-wide
        // amount, also ending at 97, right under the concept amounts.
        builder.append(StringUtils.leftPad(StringUtils.repeat("-", 15), 97));
        builder.append(newline);
        // grandPercs includes only unflagged amounts, so it can be less than the sum of the
        // concept lines above when any "(V)" concept appears.
        builder.append(StringUtils.leftPad("Total", 82));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(grandPercs), 15));
        builder.append(newline);
        // Deduction summary, laid out the same way as the perception summary, using codeDeds,
        // dActive and deCodes.
        List<String> decKeys = new ArrayList<>(codeDeds.keySet());
        Collections.sort(decKeys, new NaturalOrderComparator());
        header = true;
        builder.append(newline);
        for (Comparable<String> type : decKeys) {
            builder.append(newline);
            if (header) {
                builder.append(StringUtils.leftPad("Total Deducciones", 20));
                builder.append(StringUtils.repeat(" ", 3));
                header = false;
            } else {
                builder.append(StringUtils.repeat(" ", 23));
            }
            Boolean u = dActive.get(type);
            String value = type.toString();
            if (u.equals(Boolean.FALSE)) {
                builder.append(StringUtils.leftPad(value, 8));
            } else {
                builder.append(StringUtils.leftPad("(V)" + value, 8));
            }
            builder.append(" ");
            String name = deCodes.get(value);
            builder.append(StringUtils.rightPad(CfdiReportUtils.truncate(name, 50), 50));
            BigDecimal count = codeDeds.get(type);
            builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(count), 15));
        }
        builder.append(newline);
        builder.append(StringUtils.leftPad(StringUtils.repeat("-", 15), 97));
        builder.append(newline);
        builder.append(StringUtils.leftPad("Total", 82));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(grandDeds), 15));
        builder.append(newline);
        // Printed in condensed mode too. Employees are sorted by number. Each line is 6 + 3 + 43 =
        // 52 characters of number and name, followed by three 15-wide columns (perceptions,
        // deductions, net) that end at 97; p0 to p2 add up those columns for the footer.
        if (negativePayroll.size() > 0) {
            builder.append(newline);
            builder.append(StringUtils.repeat("-", 97));
            List<Integer> idKeys = negativePayroll.keySet().stream().collect(Collectors.toList());
            Collections.sort(idKeys);
            BigDecimal p0 = NumericUtils.ZERO;
            BigDecimal p1 = NumericUtils.ZERO;
            BigDecimal p2 = NumericUtils.ZERO;
            for (Integer k : idKeys) {
                PaymentOptionNode npr = idTree.get(k);
                BigDecimal[] vals = negativePayroll.get(k);
                builder.append(newline);
                builder.append(FormatUtils.SixDigitsFormat.format(npr.getOrder()));
                builder.append(" - ");
                builder.append(StringUtils.rightPad(npr.getName(), 43));
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(vals[0]), 15));
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(vals[1]), 15));
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(vals[2]), 15));
                p0 = NumericUtils.bgAdd(p0, vals[0], new BigDecimal[0]);
                p1 = NumericUtils.bgAdd(p1, vals[1], new BigDecimal[0]);
                p2 = NumericUtils.bgAdd(p2, vals[2], new BigDecimal[0]);
            }
            builder.append(newline);
            // 35 dashes ending at column 97, then 52 spaces so the three footer totals land under
            // the columns above.
            builder.append(StringUtils.leftPad(StringUtils.repeat("-", 35), 97));
            builder.append(newline);
            builder.append(StringUtils.repeat(" ", 52));
            builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(p0), 15));
            builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(p1), 15));
            builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(p2), 15));
            builder.append(newline);
        }
        // The contribution block is appended only in the full layout.
        if (!condenseSheet)
            appendImssSummary(builder, newline, imssValues, isnAmount);
        return builder.toString();
    }

    /**
     * Adds up the employer ("Pat") and worker ("Obr") branches of every Imss metadata JSON and
     * prints them side by side, separated by "    |    ". Each valor must parse as a JSON object
     * holding both "Pat" and "Obr" objects, or getJSONObject throws a JSONException. A key missing
     * inside them becomes null through optBigDecimal and is handed to CfdiReportUtils.sumAmounts
     * as is.
     */
    private static void appendImssSummary(StringBuilder builder, String newline, List<MetadatoCalculoNominaDto> imssValues, BigDecimal isnAmount) {
        builder.append(newline);
        builder.append(newline);
        builder.append(StringUtils.repeat("-", 97));
        builder.append(newline);
        BigDecimal enmch = NumericUtils.ZERO;
        BigDecimal enmdch = NumericUtils.ZERO;
        BigDecimal emdch = NumericUtils.ZERO;
        BigDecimal ivch = NumericUtils.ZERO;
        BigDecimal cvch = NumericUtils.ZERO;
        BigDecimal rtch = NumericUtils.ZERO;
        BigDecimal srch = NumericUtils.ZERO;
        BigDecimal gpch = NumericUtils.ZERO;
        BigDecimal infch = NumericUtils.ZERO;
        BigDecimal aenmdch = NumericUtils.ZERO;
        BigDecimal aemdch = NumericUtils.ZERO;
        BigDecimal aivch = NumericUtils.ZERO;
        BigDecimal acvch = NumericUtils.ZERO;
        for (MetadatoCalculoNominaDto metaStub : imssValues) {
            JSONObject imssJson = new JSONObject(metaStub.getValor());
            JSONObject payrollJson = imssJson.getJSONObject("Pat");
            JSONObject retentionJson = imssJson.getJSONObject("Obr");
            enmch = CfdiReportUtils.sumAmounts(enmch, new BigDecimal[]{payrollJson.optBigDecimal("EMCF", null)});
            enmdch = CfdiReportUtils.sumAmounts(enmdch, new BigDecimal[]{payrollJson.optBigDecimal("EMEX", null)});
            emdch = CfdiReportUtils.sumAmounts(emdch, new BigDecimal[]{payrollJson.optBigDecimal("EMDI", null)});
            ivch = CfdiReportUtils.sumAmounts(ivch, new BigDecimal[]{payrollJson.optBigDecimal("IV", null)});
            cvch = CfdiReportUtils.sumAmounts(cvch, new BigDecimal[]{payrollJson.optBigDecimal("CV", null)});
            rtch = CfdiReportUtils.sumAmounts(rtch, new BigDecimal[]{payrollJson.optBigDecimal("RT", null)});
            srch = CfdiReportUtils.sumAmounts(srch, new BigDecimal[]{payrollJson.optBigDecimal("SR", null)});
            gpch = CfdiReportUtils.sumAmounts(gpch, new BigDecimal[]{payrollJson.optBigDecimal("GP", null)});
            infch = CfdiReportUtils.sumAmounts(infch, new BigDecimal[]{payrollJson.optBigDecimal("INF", null)});
            aenmdch = CfdiReportUtils.sumAmounts(aenmdch, new BigDecimal[]{retentionJson.optBigDecimal("EMEX", null)});
            aemdch = CfdiReportUtils.sumAmounts(aemdch, new BigDecimal[]{retentionJson.optBigDecimal("EMDI", null)});
            aivch = CfdiReportUtils.sumAmounts(aivch, new BigDecimal[]{retentionJson.optBigDecimal("IV", null)});
            acvch = CfdiReportUtils.sumAmounts(acvch, new BigDecimal[]{retentionJson.optBigDecimal("CV", null)});
        }
        // Employer IMSS total = EMCF + EMEX + EMDI + IV + CV; the worker total has no fixed-quota
        // part, which is why "NA" is printed in that cell. Example: 10 + 2 + 3 + 4 + 5 gives ichm
        // 24. RT, SR, GP and INF are kept out of ichm and printed on their own lines on the left.
        BigDecimal ichm = NumericUtils.bgAdd(enmch, enmdch, new BigDecimal[]{emdch, ivch, cvch});
        BigDecimal aichm = NumericUtils.bgAdd(aenmdch, aemdch, new BigDecimal[]{aivch, acvch});
        builder.append("     Obligaciones Patronales:");
        builder.append("                |    ");
        builder.append(StringUtils.rightPad("     Rubros I.M.S.S.: ", 25));
        builder.append(StringUtils.leftPad("Empresa", 11));
        builder.append(StringUtils.leftPad("Empleado", 11));
        builder.append(newline);
        builder.append(StringUtils.rightPad("  I.M.S.S. Empresa", 30));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(ichm), 11));
        builder.append("    |    ");
        builder.append(StringUtils.rightPad("  Enf. y Mat. Cuota Fija", 25));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(enmch), 11));
        builder.append(StringUtils.leftPad("NA", 11));
        builder.append(newline);
        builder.append(StringUtils.rightPad("  Riesgo de Trabajo", 30));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(rtch), 11));
        builder.append("    |    ");
        builder.append(StringUtils.rightPad("  Enf. y Mat. Excedente", 25));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(enmdch), 11));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(aenmdch), 11));
        builder.append(newline);
        builder.append(StringUtils.rightPad("  Seguro de Retiro", 30));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(srch), 11));
        builder.append("    |    ");
        builder.append(StringUtils.rightPad("  Enf. y Mat. Dinero", 25));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(emdch), 11));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(aemdch), 11));
        builder.append(newline);
        builder.append(StringUtils.rightPad("  Guaderias y Prestaciones", 30));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(gpch), 11));
        builder.append("    |    ");
        builder.append(StringUtils.rightPad("  Invalidez y Vida", 25));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(ivch), 11));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(aivch), 11));
        builder.append(newline);
        builder.append(StringUtils.rightPad("  Infonavit Empresa", 30));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(infch), 11));
        builder.append("    |    ");
        builder.append(StringUtils.rightPad("  Cesantía y Vejez", 25));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(cvch), 11));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(acvch), 11));
        builder.append(newline);
        builder.append(StringUtils.rightPad("  Impuesto Sobre Nómina", 30));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(isnAmount), 11));
        builder.append("    |    ");
        // Under the right-hand table, 25 spaces then 22 dashes span the two 11-wide columns of
        // company and employee amounts.
        builder.append(StringUtils.repeat(" ", 25));
        builder.append(StringUtils.repeat("-", 22));
        builder.append(newline);
        builder.append(StringUtils.repeat(" ", 30));
        builder.append(StringUtils.repeat("-", 11));
        builder.append("    |    ");
        builder.append(StringUtils.leftPad("  Total  ", 25));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(ichm), 11));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(aichm), 11));
        builder.append(newline);
        builder.append(StringUtils.leftPad("Total  ", 30));
        // Grand employer total = ichm + RT + SR + GP + INF + ISN; worker amounts (aichm) are not
        // included. Continuing the example with RT 6, SR 7, GP 8, INF 9 and ISN 20: 24 + 6 + 7 + 8
        // + 9 + 20 = 74.
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgAdd(ichm, rtch, new BigDecimal[]{srch, gpch, infch, isnAmount})), 11));
        builder.append(newline);
    }

    /**
     * Single-employee version of the payroll text. It opens with a sentence giving the total
     * amount, wording it as finiquito or indemnización according to isIndemnizacion, then prints
     * the same item and subtotal layout. There are no per-concept totals and no non-positive list,
     * and the contribution block is added only when the calculation is not an indemnización.
     */
    public static String buildSeveranceReportText(CalculoFiniquitoDto calculo, List<RegistroFiniquitoDto> pSet, List<MetadatoCalculoNominaDto> metaValues) {
        PaymentOptionNode ep = new PaymentOptionNode(calculo.getPersonaNombre(), calculo.getEmpleadoNumero());
        for (RegistroFiniquitoDto spr : pSet) {
            if ("Percepcion".equals(spr.getConceptoTipo())) {
                ep.getChildren().add(new PaymentOption(spr.getConcepto(), spr.getConceptoDescripcion(), spr.getConceptoTipo(), spr.isConceptoVirtual(), NumericUtils.bgAdd(spr.getImporteExento(), spr.getImporteGravado(), new BigDecimal[0])));
                continue;
            }
            ep.getDependents().add(new PaymentOption(spr.getConcepto(), spr.getConceptoDescripcion(), spr.getConceptoTipo(), spr.isConceptoVirtual(), NumericUtils.bgAdd(spr.getImporteExento(), spr.getImporteGravado(), new BigDecimal[0])));
        }
        // Same metadata filters as the payroll text: every entry needs a non-null name, and each
        // ISN valor must convert with NumericUtils.newBg.
        List<MetadatoCalculoNominaDto> imssValues = metaValues.stream().filter(p -> p.getMetadato().equals("Imss")).collect(Collectors.toList());
        BigDecimal isnAmount = metaValues.stream().filter(p -> p.getMetadato().equals("ISN")).map(p -> NumericUtils.newBg(p.getValor())).reduce(NumericUtils.ZERO, (x, y) -> NumericUtils.bgAdd(x, y, new BigDecimal[0]));
        String newline = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        if (!calculo.isIndemnizacion()) {
            builder.append("El importe total del finiquito es: " + FormatUtils.MillionFormat.format(calculo.getImporte()));
        } else {
            builder.append("El importe total de la indemnización es: " + FormatUtils.MillionFormat.format(calculo.getImporte()));
        }
        builder.append(newline);
        Collections.sort(ep.getChildren(), new PaymentOptionComparator());
        // Deductions here are ordered with PaymentOptionNameExtractor, a different comparator from
        // the one the payroll text uses, so the same concepts can appear in a different order in
        // the two reports.
        Collections.sort(ep.getDependents(), new PaymentOptionNameExtractor());
        builder.append(newline);
        builder.append(FormatUtils.SixDigitsFormat.format(ep.getOrder()));
        builder.append(" - ");
        builder.append(StringUtils.rightPad(ep.getName(), 54));
        builder.append(StringUtils.leftPad("Percepciones", 13));
        builder.append(StringUtils.leftPad("Deducciones", 13));
        BigDecimal percs = NumericUtils.ZERO;
        BigDecimal deds = NumericUtils.ZERO;
        List<PaymentOption> pos = new ArrayList<>();
        pos.addAll(ep.getChildren());
        pos.addAll(ep.getDependents());
        for (PaymentOption po : pos) {
            builder.append(newline);
            builder.append("  ");
            if (!po.isActive()) {
                builder.append(StringUtils.leftPad(po.getName(), 10));
            } else {
                builder.append(StringUtils.leftPad("(V)" + po.getName(), 10));
            }
            builder.append(" ");
            builder.append(StringUtils.rightPad(CfdiReportUtils.truncate(po.getCode(), 50), 50));
            if ("Percepcion".equals(po.getLabel())) {
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(po.getAmount()), 13));
                builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO), 13));
                // As in the payroll text, "(V)" options are printed but not added to the subtotal.
                if (!po.isActive())
                    percs = NumericUtils.bgAdd(percs, po.getAmount(), new BigDecimal[0]);
                continue;
            }
            builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(NumericUtils.ZERO), 13));
            builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(po.getAmount()), 13));
            if (!po.isActive())
                deds = NumericUtils.bgAdd(deds, po.getAmount(), new BigDecimal[0]);
        }
        // The net is printed even when zero or negative; unlike the payroll text, no separate list
        // is built for that case.
        BigDecimal currentSum = NumericUtils.bgDel(percs, deds, new BigDecimal[0]);
        builder.append(newline);
        builder.append(StringUtils.leftPad(StringUtils.repeat("-", 30), 89));
        builder.append(newline);
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(percs), 76));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(deds), 13));
        builder.append(StringUtils.leftPad(FormatUtils.MillionFormatSixDigits.format(currentSum), 13));
        builder.append(newline);
        if (!calculo.isIndemnizacion())
            appendImssSummary(builder, newline, imssValues, isnAmount);
        return builder.toString();
    }

    /**
     * Writes an .xlsx temporary file with one sheet per employer registration, sorted, where a
     * blank registration becomes a final "Asimilables" sheet. Each sheet has the report header, an
     * info row, two caption rows (concept code, concept text), one row per employee plus extra
     * rows for further salary segments, SUM formulas per concept, totals, and the contribution
     * block. A sheet's concept columns come only from its own employees' records, while amounts
     * are stored per employee id across all registrations.
     */
    public static File buildPayrollWorkbook(EmpresaDto emisor, CalculoNominaDto nomina, List<EmpleadoNominaDto> empleados, List<CfdiNominaDto> cfdis, List<RegistroNominaDto> empSet, List<MetadatoCalculoNominaDto> metaValues, List<IdentificacionPtuDto> ptus) {
        boolean ptuPeriod;
        Map<String, Map<String, String>> perCodesByPatronal = new HashMap<>();
        Map<String, Map<String, String>> deCodesByPatronal = new HashMap<>();
        Map<Integer, Map<String, BigDecimal>> percAmounts = new HashMap<>();
        Map<Integer, Map<String, BigDecimal>> decAmounts = new HashMap<>();
        // The day-detail and discount-day maps are keyed by employee number, whereas the PTU, CFDI
        // and amount maps are keyed by employee id. Collectors.toMap throws IllegalStateException
        // on a duplicate key, so each employee may have at most one entry of each metadata kind.
        Map<Integer, JSONObject> payrollDaysByEmpl = metaValues.stream().filter(x -> ("DesDiasPag".equals(x.getMetadato()))).collect(Collectors.toMap(p -> Integer.valueOf(p.getEmpleadoNumero()), q -> new JSONObject(q.getValor())));
        Map<Integer, BigDecimal> payrollDiscountDays = metaValues.stream().filter(x -> ("DiasDesc".equals(x.getMetadato()))).collect(Collectors.toMap(p -> Integer.valueOf(p.getEmpleadoNumero()), q -> NumericUtils.newBg(q.getValor())));
        Map<Integer, BigDecimal> ptuByDays = Collections.emptyMap();
        Map<Integer, BigDecimal> ptuBySalaries = Collections.emptyMap();
        Map<Integer, IdentificacionPtuDto> identificacionPtu = Collections.emptyMap();
        // Day and salary columns are shown only for periods below 60; period 60 (titled aguinaldo
        // below), period 70 (PTU) and anything higher omit them.
        boolean showTimes = (nomina.getPeriodo() < 60);
        // PTU columns appear only for period 70 of a year from 2022 on; for earlier years, period
        // 70 keeps the PTU title but gets no PTU columns.
        if (nomina.getPeriodo() == 70 && nomina.getAnio() >= 2022) {
            ptuPeriod = true;
        } else {
            ptuPeriod = false;
        }
        if (ptuPeriod) {
            // PTU amounts are keyed by employee id. An employee without an entry shows ZERO
            // through getOrDefault below.
            ptuByDays = metaValues.stream().filter(x -> ("PtuDias".equals(x.getMetadato()))).collect(Collectors.toMap(p -> Integer.valueOf(p.getEmpleadoId()), q -> NumericUtils.newBg(q.getValor())));
            ptuBySalaries = metaValues.stream().filter(x -> ("PtuSalarios".equals(x.getMetadato()))).collect(Collectors.toMap(p -> Integer.valueOf(p.getEmpleadoId()), q -> NumericUtils.newBg(q.getValor())));
            // In a PTU period every employee printed must have an identification entry, because
            // ptu is dereferenced below without a null check; duplicate ids make toMap throw.
            identificacionPtu = ptus.stream().collect(Collectors.toMap(p -> Integer.valueOf(p.getEmpleadoId()), q -> q));
        }
        // Registrations must be non-null: Collectors.groupingBy rejects a null key with a
        // NullPointerException. Employee ids must be unique, and cfdis may hold at most one CFDI
        // per employee id, or toMap throws.
        List<String> patronales = empleados.stream().map(EmpleadoNominaDto::getRegistroPatronal).distinct().sorted().collect(Collectors.toList());
        Map<Integer, EmpleadoNominaDto> idEmps = empleados.stream().collect(Collectors.toMap(EmpleadoNominaDto::getId, p -> p));
        Map<String, List<EmpleadoNominaDto>> patronalRegistros = empleados.stream().collect(Collectors.groupingBy(EmpleadoNominaDto::getRegistroPatronal, Collectors.toList()));
        Map<Integer, CfdiNominaDto> cfdisByEmp = cfdis.stream().collect(Collectors.toMap(CfdiNominaDto::getEmpleadoId, p -> p));
        for (RegistroNominaDto spr : empSet) {
            // Keeps every non-virtual concept and, among virtual ones, only 150, 250 and 251.
            // Those three are read back below as the perception total, the deduction total and the
            // net. Because only non-virtual concepts are added to the code maps, they never get
            // columns of their own.
            if (!spr.isConceptoVirtual() || "150".equals(spr.getConcepto()) || "250".equals(spr.getConcepto()) || "251".equals(spr.getConcepto())) {
                Map<String, String> patronalCodes;
                Map<Integer, Map<String, BigDecimal>> patronalAmounts;
                // Every record's employee id must be in idEmps, or emp is null and
                // getRegistroPatronal throws.
                EmpleadoNominaDto emp = idEmps.get(Integer.valueOf(spr.getEmpleadoId()));
                if ("Percepcion".equals(spr.getConceptoTipo())) {
                    patronalCodes = perCodesByPatronal.get(emp.getRegistroPatronal());
                    if (patronalCodes == null) {
                        patronalCodes = new HashMap<>();
                        perCodesByPatronal.put(emp.getRegistroPatronal(), patronalCodes);
                    }
                    patronalAmounts = percAmounts;
                } else {
                    patronalCodes = deCodesByPatronal.get(emp.getRegistroPatronal());
                    if (patronalCodes == null) {
                        patronalCodes = new HashMap<>();
                        deCodesByPatronal.put(emp.getRegistroPatronal(), patronalCodes);
                    }
                    patronalAmounts = decAmounts;
                }
                // The first text seen per concept and registration becomes the caption of that
                // column.
                if (!spr.isConceptoVirtual() && !patronalCodes.containsKey(spr.getConcepto()))
                    patronalCodes.put(spr.getConcepto(), spr.getConceptoDescripcion());
                // Amounts are keyed by employee id and concept; a second record for the same
                // concept and employee replaces the earlier value instead of adding to it.
                Map<String, BigDecimal> amountMap = patronalAmounts.get(Integer.valueOf(spr.getEmpleadoId()));
                if (amountMap == null) {
                    amountMap = new HashMap<>();
                    patronalAmounts.put(Integer.valueOf(spr.getEmpleadoId()), amountMap);
                }
                BigDecimal total = NumericUtils.bgAdd(spr.getImporteExento(), spr.getImporteGravado(), new BigDecimal[0]);
                amountMap.put(spr.getConcepto(), total);
            }
        }
        Workbook wb = null;
        File tempFile = null;
        try {
            // The temporary file is marked for deletion when the JVM exits, so callers must copy
            // or use the returned file before then. A failure to create it is rethrown unchecked.
            tempFile = File.createTempFile("cofac", ".xlsx");
            tempFile.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        wb = ExcelHelper.createWorkbookForFile(tempFile);
        Font normalFont = ExcelHelper.createFont(wb, null, 10, false, false);
        Font orangeFont = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font blueFont = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.BLUE.getIndex());
        Font redFont = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.RED.getIndex());
        Font greenFont = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.GREEN.getIndex());
        Font boldFont = ExcelHelper.createFont(wb, null, 10, true, false);
        Font boldOrangeFont = ExcelHelper.createColoredFont(wb, null, 10, true, false, IndexedColors.ORANGE.getIndex());
        Font boldBlueFont = ExcelHelper.createColoredFont(wb, null, 10, true, false, IndexedColors.BLUE.getIndex());
        Font boldGreenFont = ExcelHelper.createColoredFont(wb, null, 10, true, false, IndexedColors.GREEN.getIndex());
        // Fonts and styles are created once per workbook and reused on every sheet. Red marks
        // employees whose CFDI has calculoAnio <= 0, green marks the day, salary and PTU cells,
        // and orange and blue mark the total captions.
        CellStyle boldStyle = wb.createCellStyle();
        boldStyle.setFont(boldFont);
        CellStyle boldStyleRight = wb.createCellStyle();
        boldStyleRight.setFont(boldFont);
        boldStyleRight.setAlignment(HorizontalAlignment.RIGHT);
        CellStyle boldOrangeStyle = wb.createCellStyle();
        boldOrangeStyle.setFont(boldOrangeFont);
        CellStyle boldBlueStyle = wb.createCellStyle();
        boldBlueStyle.setFont(boldBlueFont);
        CellStyle boldGreenStyle = wb.createCellStyle();
        boldGreenStyle.setFont(boldGreenFont);
        CellStyle normalStyle = wb.createCellStyle();
        normalStyle.setFont(normalFont);
        CellStyle orangeStyle = wb.createCellStyle();
        orangeStyle.setFont(orangeFont);
        CellStyle redStyle = wb.createCellStyle();
        redStyle.setFont(redFont);
        CellStyle copyRowStyle = wb.createCellStyle();
        copyRowStyle.setFont(normalFont);
        copyRowStyle.setDataFormat((short) 2);
        CellStyle greenCopyRowStyle = wb.createCellStyle();
        greenCopyRowStyle.setFont(greenFont);
        greenCopyRowStyle.setDataFormat((short) 2);
        CellStyle amountRowStyle = wb.createCellStyle();
        amountRowStyle.setFont(normalFont);
        amountRowStyle.setDataFormat((short) 4);
        CellStyle amountNumberStyle = wb.createCellStyle();
        orangeStyle.setFont(orangeFont);
        amountNumberStyle.setDataFormat((short) 4);
        CellStyle amountNumberStyleBlue = wb.createCellStyle();
        amountNumberStyleBlue.setFont(blueFont);
        amountNumberStyleBlue.setDataFormat((short) 4);
        CellStyle greenAmountRowStyle = wb.createCellStyle();
        greenAmountRowStyle.setFont(greenFont);
        greenAmountRowStyle.setDataFormat((short) 4);
        CellStyle dateRowStyle = wb.createCellStyle();
        dateRowStyle.setFont(normalFont);
        dateRowStyle.setDataFormat((short) 16);
        // employees without an employer registration are listed on the "Asimilables" sheet
        if (patronales.contains("")) {
            // The label is appended after the sort, so the "Asimilables" sheet is always the last
            // one.
            patronales.remove("");
            patronales.add("Asimilables");
        }
        for (String patronal : patronales) {
            // Maps the "Asimilables" label back to the empty registration used as the key in all
            // the maps.
            String patronalMatrix = "Asimilables".equals(patronal) ? "" : patronal;
            // Null when none of this registration's kept records was of that side, in which case
            // keySet() throws; each registration therefore needs at least one kept perception and
            // one kept deduction record.
            Map<String, String> percCodes = perCodesByPatronal.get(patronalMatrix);
            Map<String, String> decCodes = deCodesByPatronal.get(patronalMatrix);
            List<String> percKeys = percCodes.keySet().stream().collect(Collectors.toList());
            List<String> decKeys = decCodes.keySet().stream().collect(Collectors.toList());
            List<EmpleadoNominaDto> registrosPatronales = patronalRegistros.get(patronalMatrix);
            // Employees within a sheet are ordered by employee number, ascending.
            registrosPatronales = registrosPatronales.stream().sorted((x, y) -> x.getNumero() - y.getNumero()).collect(Collectors.toList());
            Collections.sort(percKeys, new NaturalOrderComparator());
            Collections.sort(decKeys, new NaturalOrderComparator());
            Sheet sht = ExcelHelper.createSheet(wb, patronal);
            String reportTitle;
            String reportPeriod;
            // Period 60 gets the aguinaldo title and period 70 the PTU title, which names the
            // prior year as the data year; any other period number gets the regular payroll title
            // with periodicity and year.
            switch (nomina.getPeriodo()) {
                case 60:
                    reportTitle = "Cálculo de Aguinaldo";
                    reportPeriod = "Para el año " + nomina.getAnio();
                    break;
                case 70:
                    reportTitle = "Cálculo de PTU";
                    reportPeriod = "Para el año " + nomina.getAnio() + " (datos del " + (nomina.getAnio() - 1) + ")";
                    break;
                default:
                    reportTitle = "Cálculo de Nómina";
                    reportPeriod = "Periodo " + FormatUtils.TwoDigitsFormat.format(nomina.getPeriodo()) + " " + nomina.getPeriodicidad() + " del " + nomina.getAnio();
                    break;
            }
            ExcelHelper.writeReportHeader(wb, sht, emisor, reportTitle, reportPeriod);
            // Rows before index 6 are left to writeReportHeader. The info row takes 6, the code
            // caption row 7, the text caption row 8, and employees start at 9.
            int rowNum = 6;
            int colNum = 0;
            Row infoRow = ExcelHelper.getOrCreateRow(sht, rowNum++);
            // The "Registro Patronal" caption is written only for a real registration, but the
            // value cell is always written, so an "Asimilables" sheet shows that label alone in
            // column 1.
            if (patronalMatrix.length() > 0)
                ExcelHelper.setCellStringStyled(infoRow, 0, "Registro Patronal", boldStyle);
            ExcelHelper.setCellStringStyled(infoRow, 1, patronal, orangeStyle);
            ExcelHelper.setCellStringStyled(infoRow, 2, "Inicio", boldStyleRight);
            ExcelHelper.setCellLocalDateStyled(infoRow, 3, nomina.getInicio(), dateRowStyle);
            ExcelHelper.setCellStringStyled(infoRow, 4, "Término", boldStyleRight);
            ExcelHelper.setCellLocalDateStyled(infoRow, 5, nomina.getTermino(), dateRowStyle);
            // r holds fixed captions and concept codes; r2 holds concept texts and the three total
            // captions, so the cells of r above those totals stay empty.
            Row r = ExcelHelper.getOrCreateRow(sht, rowNum++);
            Row r2 = ExcelHelper.getOrCreateRow(sht, rowNum++);
            ExcelHelper.setCellStringStyled(r, colNum++, "No", boldStyle);
            ExcelHelper.setCellStringStyled(r, colNum++, "Empleado", boldStyle);
            ExcelHelper.setCellStringStyled(r, colNum++, "Depto.", boldStyle);
            ExcelHelper.setCellStringStyled(r, colNum++, "Serie", boldStyle);
            ExcelHelper.setCellStringStyled(r, colNum++, "Folio", boldStyle);
            ExcelHelper.setCellStringStyled(r, colNum++, "UUID", boldStyle);
            // Five day and salary columns when showTimes, seven PTU columns when ptuPeriod; wBase
            // below must add the same counts or the summary formulas point at the wrong columns.
            if (showTimes) {
                ExcelHelper.setCellStringStyled(r, colNum++, "Dias Pagados", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "SD", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "SDI", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "SBC", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "Dias Descontados", boldGreenStyle);
            }
            if (ptuPeriod) {
                ExcelHelper.setCellStringStyled(r, colNum++, "PTU por Dias", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "PTU por Salarios", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "PTU Año-1", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "PTU Año-2", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "PTU Año-3", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "Tope Promedio", boldGreenStyle);
                ExcelHelper.setCellStringStyled(r, colNum++, "Tope 3 Meses", boldGreenStyle);
            }
            // Column order: 6 fixed, optional 5, optional 7, perception concepts, perception
            // total, deduction concepts, deduction total, net.
            for (String key : percKeys) {
                ExcelHelper.setCellStringStyled(r, colNum, key, boldStyle);
                String v = percCodes.get(key);
                ExcelHelper.setCellStringStyled(r2, colNum++, v, boldStyle);
            }
            ExcelHelper.setCellStringStyled(r2, colNum++, "Total de Percepciones", boldOrangeStyle);
            for (String key : decKeys) {
                ExcelHelper.setCellStringStyled(r, colNum, key, boldStyle);
                String v = decCodes.get(key);
                ExcelHelper.setCellStringStyled(r2, colNum++, v, boldStyle);
            }
            ExcelHelper.setCellStringStyled(r2, colNum++, "Total de Deducciones", boldOrangeStyle);
            ExcelHelper.setCellStringStyled(r2, colNum++, "Total Neto Nómina", boldBlueStyle);
            for (EmpleadoNominaDto emp : registrosPatronales) {
                Row row = ExcelHelper.getOrCreateRow(sht, rowNum);
                colNum = 0;
                CfdiNominaDto cfdi = cfdisByEmp.get(Integer.valueOf(emp.getId()));
                // Employees without a CFDI get the normal style and empty serie, folio and UUID
                // cells.
                CellStyle rowStyle = (cfdi != null && cfdi.getCalculoAnio() <= 0) ? redStyle : normalStyle;
                ExcelHelper.setCellDoubleStyled(row, colNum++, emp.getNumero(), rowStyle);
                ExcelHelper.setCellStringStyled(row, colNum++, emp.getPersonaNombre(), rowStyle);
                ExcelHelper.setCellStringStyled(row, colNum++, emp.getDepartamento(), rowStyle);
                ExcelHelper.setCellStringStyled(row, colNum++, (cfdi != null) ? cfdi.getIngresoSerie() : "", rowStyle);
                ExcelHelper.setCellStringStyled(row, colNum++, (cfdi != null) ? cfdi.getIngresoFolio() : "", rowStyle);
                ExcelHelper.setCellStringStyled(row, colNum++, (cfdi != null) ? cfdi.getIngresoUuid() : "", rowStyle);
                if (showTimes) {
                    // Looked up by employee number, unlike the id-keyed maps. The JSON must hold
                    // segment "1" with "Dias", "SalDia" and "SalInt". The "SalBas" fallback
                    // argument is evaluated before optBigDecimal runs, so "SalInt" is required
                    // even when "SalBas" is present.
                    JSONObject record = payrollDaysByEmpl.get(Integer.valueOf(emp.getNumero()));
                    if (record != null) {
                        JSONObject info = record.getJSONObject("1");
                        int dayCol = colNum;
                        ExcelHelper.setCellDoubleStyled(row, colNum++, info.getInt("Dias"), greenCopyRowStyle);
                        ExcelHelper.setCellDecimalStyled(row, colNum++, info.getBigDecimal("SalDia"), greenAmountRowStyle);
                        ExcelHelper.setCellDecimalStyled(row, colNum++, info.getBigDecimal("SalInt"), greenAmountRowStyle);
                        ExcelHelper.setCellDecimalStyled(row, colNum++, info.optBigDecimal("SalBas", info.getBigDecimal("SalInt")), greenAmountRowStyle);
                        // The discount-day cell is filled only when present, but the column
                        // counter advances either way so the concept columns stay aligned.
                        if (payrollDiscountDays.containsKey(Integer.valueOf(emp.getNumero())))
                            ExcelHelper.setCellDecimalStyled(row, colNum, payrollDiscountDays.get(Integer.valueOf(emp.getNumero())), greenCopyRowStyle);
                        colNum++;
                        // further salary segments of the period go on the following rows
                        if (record.length() > 1)
                            for (int i = 2; record.has(Integer.toString(i)); i++) {
                                // Each further segment goes on the next row in the same four
                                // columns, starting at dayCol, while concept amounts stay on the
                                // employee's first row; the next employee then starts below the
                                // last segment. Segments "1", "2" and "3" occupy rows n, n+1 and
                                // n+2, and the next employee starts at n+3. The loop stops at the
                                // first missing number, so with keys "1" and "3" only "1" is
                                // printed.
                                rowNum++;
                                Row extraRow = ExcelHelper.getOrCreateRow(sht, rowNum);
                                info = record.getJSONObject(Integer.toString(i));
                                ExcelHelper.setCellDoubleStyled(extraRow, dayCol, info.getInt("Dias"), greenCopyRowStyle);
                                ExcelHelper.setCellDecimalStyled(extraRow, dayCol + 1, info.getBigDecimal("SalDia"), greenAmountRowStyle);
                                ExcelHelper.setCellDecimalStyled(extraRow, dayCol + 2, info.getBigDecimal("SalInt"), greenAmountRowStyle);
                                ExcelHelper.setCellDecimalStyled(extraRow, dayCol + 3, info.optBigDecimal("SalBas", info.getBigDecimal("SalInt")), greenAmountRowStyle);
                            }
                    } else {
                        // No day detail for this employee: skip all five day and salary columns to
                        // keep alignment.
                        colNum += 5;
                    }
                }
                if (ptuPeriod) {
                    IdentificacionPtuDto ptu = identificacionPtu.get(Integer.valueOf(emp.getId()));
                    ExcelHelper.setCellDecimalStyled(row, colNum++, ptuByDays.getOrDefault(Integer.valueOf(emp.getId()), NumericUtils.ZERO), greenAmountRowStyle);
                    ExcelHelper.setCellDecimalStyled(row, colNum++, ptuBySalaries.getOrDefault(Integer.valueOf(emp.getId()), NumericUtils.ZERO), greenAmountRowStyle);
                    ExcelHelper.setCellDecimalStyled(row, colNum++, ptu.getPtuPagadaUltimoAnio(), greenAmountRowStyle);
                    ExcelHelper.setCellDecimalStyled(row, colNum++, ptu.getPtuPagadaPenultimoAnio(), greenAmountRowStyle);
                    ExcelHelper.setCellDecimalStyled(row, colNum++, ptu.getPtuPagadaAntepenultimoAnio(), greenAmountRowStyle);
                    ExcelHelper.setCellDecimalStyled(row, colNum++, ptu.getTopePtuPromedioAnual(), greenAmountRowStyle);
                    ExcelHelper.setCellDecimalStyled(row, colNum++, ptu.getTopePtuTresMeses(), greenAmountRowStyle);
                }
                // Null when this employee has no kept perception record, and get() then throws;
                // the same holds for deductions below.
                Map<String, BigDecimal> amountMap = percAmounts.get(Integer.valueOf(emp.getId()));
                for (String key : percKeys) {
                    BigDecimal v = amountMap.get(key);
                    if (null != v)
                        ExcelHelper.setCellDecimalStyled(row, colNum, v, amountRowStyle);
                    colNum++;
                }
                // The perception-total column takes virtual concept 150's amount and is passed
                // null when that concept is absent. The deduction total (250) falls back to ZERO
                // when absent; the net (251) has no fallback.
                ExcelHelper.setCellDecimalStyled(row, colNum, amountMap.get("150"), amountNumberStyle);
                colNum++;
                amountMap = decAmounts.get(Integer.valueOf(emp.getId()));
                for (String key : decKeys) {
                    BigDecimal v = amountMap.get(key);
                    if (null != v)
                        ExcelHelper.setCellDecimalStyled(row, colNum, v, amountRowStyle);
                    colNum++;
                }
                ExcelHelper.setCellDecimalStyled(row, colNum, amountMap.containsKey("250") ? amountMap.get("250") : NumericUtils.ZERO, amountNumberStyle);
                colNum++;
                ExcelHelper.setCellDecimalStyled(row, colNum, amountMap.get("251"), amountNumberStyleBlue);
                rowNum++;
            }
            // r3 is the last employee row, including extra segment rows. Two blank rows separate
            // the employee table from the summary.
            int r3 = rowNum - 1;
            rowNum += 2;
            // wBase is the index of the first perception-concept column: 6 fixed columns plus 5
            // when showTimes plus 7 when ptuPeriod. With showTimes and no PTU it is 11, and three
            // perceptions occupy columns 11 to 13.
            int wBase = 6;
            if (showTimes) {
                wBase += 5;
            }
            if (ptuPeriod) {
                wBase += 7;
            }
            int startingRow = rowNum;
            int percCount = 0;
            int decCount = 0;
            for (String key : percKeys) {
                Row row = ExcelHelper.getOrCreateRow(sht, rowNum);
                ExcelHelper.setCellStringStyled(row, 2, key, boldStyle);
                String v = percCodes.get(key);
                ExcelHelper.setCellStringStyled(row, 3, v, boldStyle);
                // Each summary row sums one concept column from row index 7 (the code caption row)
                // down to r3; SUM ignores the text cells at the top of the range.
                ExcelHelper.setCellFormulaStyled(row, 6, "sum(" + ExcelHelper.toRangeAddress(7, wBase, r3, wBase) + ")", amountRowStyle);
                rowNum++;
                wBase++;
                percCount++;
            }
            // Skips the perception-total column. In the example, 14 is skipped and deductions
            // start at 15.
            wBase++;
            // Deduction summary rows start on the same row as the perception summary rows, in
            // columns 9 to 13, so the two lists sit side by side.
            int decRow = startingRow;
            for (String key : decKeys) {
                Row row = ExcelHelper.getOrCreateRow(sht, decRow);
                ExcelHelper.setCellStringStyled(row, 9, key, boldStyle);
                String v = decCodes.get(key);
                ExcelHelper.setCellStringStyled(row, 10, v, boldStyle);
                ExcelHelper.setCellFormulaStyled(row, 13, "sum(" + ExcelHelper.toRangeAddress(7, wBase, r3, wBase) + ")", amountRowStyle);
                decRow++;
                wBase++;
                decCount++;
            }
            // r4 is the last summary row of the longer list, so each total formula covers every
            // concept row on its side.
            int r4 = startingRow + Math.max(percCount, decCount) - 1;
            int firstRow = startingRow;
            startingRow = startingRow + Math.max(percCount, decCount);
            Row row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 3, "Total de Percepciones", boldOrangeStyle);
            ExcelHelper.setCellFormulaStyled(row, 6, "sum(" + ExcelHelper.toRangeAddress(firstRow, 6, r4, 6) + ")", amountNumberStyle);
            ExcelHelper.setCellStringStyled(row, 10, "Total de Deducciones", boldOrangeStyle);
            ExcelHelper.setCellFormulaStyled(row, 13, "sum(" + ExcelHelper.toRangeAddress(firstRow, 13, r4, 13) + ")", amountNumberStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 3, "Total Neto Nómina", boldBlueStyle);
            // The net is a formula: the perception total minus the deduction total, both taken
            // from the totals row just above.
            ExcelHelper.setCellFormulaStyled(row, 6, ExcelHelper.toCellAddress(startingRow - 1, 6) + "-" + ExcelHelper.toCellAddress(startingRow - 1, 13), amountNumberStyleBlue);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 3, "Total Empleados", boldStyle);
            // Counts employees under this registration, not sheet rows, so extra segment rows do
            // not inflate it.
            ExcelHelper.setCellDouble(row, 6, registrosPatronales.size());
            // ISN and IMSS figures are taken from all of metaValues without filtering by
            // registration, so every sheet shows the same whole-payroll contribution amounts.
            BigDecimal isnAmount = metaValues.stream().filter(p -> p.getMetadato().equals("ISN")).map(p -> NumericUtils.newBg(p.getValor())).reduce(NumericUtils.ZERO, (x, y) -> NumericUtils.bgAdd(x, y, new BigDecimal[0]));
            List<MetadatoCalculoNominaDto> imssValues = metaValues.stream().filter(p -> p.getMetadato().equals("Imss")).collect(Collectors.toList());
            BigDecimal enmch = NumericUtils.ZERO;
            BigDecimal enmdch = NumericUtils.ZERO;
            BigDecimal emdch = NumericUtils.ZERO;
            BigDecimal ivch = NumericUtils.ZERO;
            BigDecimal cvch = NumericUtils.ZERO;
            BigDecimal rtch = NumericUtils.ZERO;
            BigDecimal srch = NumericUtils.ZERO;
            BigDecimal gpch = NumericUtils.ZERO;
            BigDecimal infch = NumericUtils.ZERO;
            BigDecimal aenmdch = NumericUtils.ZERO;
            BigDecimal aemdch = NumericUtils.ZERO;
            BigDecimal aivch = NumericUtils.ZERO;
            BigDecimal acvch = NumericUtils.ZERO;
            for (MetadatoCalculoNominaDto metaStub : imssValues) {
                JSONObject imssJson = new JSONObject(metaStub.getValor());
                JSONObject payrollJson = imssJson.getJSONObject("Pat");
                JSONObject retentionJson = imssJson.getJSONObject("Obr");
                enmch = CfdiReportUtils.sumAmounts(enmch, new BigDecimal[]{payrollJson.optBigDecimal("EMCF", null)});
                enmdch = CfdiReportUtils.sumAmounts(enmdch, new BigDecimal[]{payrollJson.optBigDecimal("EMEX", null)});
                emdch = CfdiReportUtils.sumAmounts(emdch, new BigDecimal[]{payrollJson.optBigDecimal("EMDI", null)});
                ivch = CfdiReportUtils.sumAmounts(ivch, new BigDecimal[]{payrollJson.optBigDecimal("IV", null)});
                cvch = CfdiReportUtils.sumAmounts(cvch, new BigDecimal[]{payrollJson.optBigDecimal("CV", null)});
                rtch = CfdiReportUtils.sumAmounts(rtch, new BigDecimal[]{payrollJson.optBigDecimal("RT", null)});
                srch = CfdiReportUtils.sumAmounts(srch, new BigDecimal[]{payrollJson.optBigDecimal("SR", null)});
                gpch = CfdiReportUtils.sumAmounts(gpch, new BigDecimal[]{payrollJson.optBigDecimal("GP", null)});
                infch = CfdiReportUtils.sumAmounts(infch, new BigDecimal[]{payrollJson.optBigDecimal("INF", null)});
                aenmdch = CfdiReportUtils.sumAmounts(aenmdch, new BigDecimal[]{retentionJson.optBigDecimal("EMEX", null)});
                aemdch = CfdiReportUtils.sumAmounts(aemdch, new BigDecimal[]{retentionJson.optBigDecimal("EMDI", null)});
                aivch = CfdiReportUtils.sumAmounts(aivch, new BigDecimal[]{retentionJson.optBigDecimal("IV", null)});
                acvch = CfdiReportUtils.sumAmounts(acvch, new BigDecimal[]{retentionJson.optBigDecimal("CV", null)});
            }

            startingRow++;
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 1, "Obligaciones Patronales", boldStyle);
            ExcelHelper.setCellStringStyled(row, 7, "Rubros I.M.S.S.", boldStyle);
            ExcelHelper.setCellStringStyled(row, 10, "Empresa", boldStyle);
            ExcelHelper.setCellStringStyled(row, 11, "Empleado", boldStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 1, "I.M.S.S. Empresa", normalStyle);
            // Formula pointing to column 10 six rows down, which is the "Total" row of the
            // right-hand table. That total sums rows startingRow to startingRow+5 of column 10,
            // which is EMCF + EMEX + EMDI + IV + CV, the same figure the text report prints as
            // "I.M.S.S. Empresa". Adding or removing a row between here and the total row shifts
            // that reference.
            ExcelHelper.setCellFormulaStyled(row, 4, ExcelHelper.toCellAddress(startingRow + 6, 10), amountRowStyle);
            ExcelHelper.setCellStringStyled(row, 7, "Enf. y Mat. Cuota Fija", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 10, enmch, amountRowStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 1, "Riesgo de Trabajo", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 4, rtch, amountRowStyle);
            ExcelHelper.setCellStringStyled(row, 7, "Enf. y Mat. Excedente", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 10, enmdch, amountRowStyle);
            ExcelHelper.setCellDecimalStyled(row, 11, aenmdch, amountRowStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 1, "Seguro de Retiro", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 4, srch, amountRowStyle);
            ExcelHelper.setCellStringStyled(row, 7, "Enf. y Mat. Dinero", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 10, emdch, amountRowStyle);
            ExcelHelper.setCellDecimalStyled(row, 11, aemdch, amountRowStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 1, "Guaderias y Prestaciones", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 4, gpch, amountRowStyle);
            ExcelHelper.setCellStringStyled(row, 7, "Invalidez y Vida", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 10, ivch, amountRowStyle);
            ExcelHelper.setCellDecimalStyled(row, 11, aivch, amountRowStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 1, "Infonavit Empresa", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 4, infch, amountRowStyle);
            ExcelHelper.setCellStringStyled(row, 7, "Cesantía y Vejez", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 10, cvch, amountRowStyle);
            ExcelHelper.setCellDecimalStyled(row, 11, acvch, amountRowStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 1, "Impuesto Sobre Nómina", normalStyle);
            ExcelHelper.setCellDecimalStyled(row, 4, isnAmount, amountRowStyle);
            startingRow++;
            row = ExcelHelper.getOrCreateRow(sht, startingRow);
            ExcelHelper.setCellStringStyled(row, 3, "Total", boldStyleRight);
            // Each total sums the six rows above it. In column 4 that is the IMSS company formula
            // plus RT, SR, GP, INF and ISN, matching the text report's grand total; in columns 10
            // and 11 the ISN row is empty.
            ExcelHelper.setCellFormulaStyled(row, 4, "sum(" + ExcelHelper.toRangeAddress(startingRow - 6, 4, startingRow - 1, 4) + ")", amountNumberStyle);
            ExcelHelper.setCellStringStyled(row, 9, "Total", boldStyleRight);
            ExcelHelper.setCellFormulaStyled(row, 10, "sum(" + ExcelHelper.toRangeAddress(startingRow - 6, 10, startingRow - 1, 10) + ")", amountNumberStyle);
            ExcelHelper.setCellFormulaStyled(row, 11, "sum(" + ExcelHelper.toRangeAddress(startingRow - 6, 11, startingRow - 1, 11) + ")", amountNumberStyle);
        }
        // The workbook is written to the same temporary file it was created for. A write failure
        // is printed and rethrown unchecked; a failure while closing the stream is ignored.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            wb.write(fos);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (null != fos)
                try {
                    fos.close();
                } catch (IOException iOException) {}
        }
        return tempFile;
    }

    /**
     * Builds one "Hoja 1" sheet for a set of severance calculations. Its concept columns are the
     * union of concepts across all calculations, perceptions first, and there is one row per
     * calculation in list order. Unlike the payroll workbook, virtual concepts 150, 250 and 251
     * get their own columns, marked "(V) ", and there are no formulas or totals.
     */
    public static File buildSeveranceWorkbook(EmpresaDto emisor, int tipoFiniquito, List<CalculoFiniquitoDto> calculos, Map<Integer, List<RegistroFiniquitoDto>> finiquitoMap) {
        Map<String, String> percCodes = new HashMap<>();
        Map<String, String> decCodes = new HashMap<>();
        Map<String, Boolean> percActive = new HashMap<>();
        Map<String, Boolean> decActive = new HashMap<>();
        Map<Integer, Map<String, BigDecimal>> percAmounts = new HashMap<>();
        Map<Integer, Map<String, BigDecimal>> decAmounts = new HashMap<>();
        for (CalculoFiniquitoDto calculo : calculos) {
            // finiquitoMap needs an entry for every calculation id; a missing entry gives a null
            // list and the loop throws.
            List<RegistroFiniquitoDto> pSet = finiquitoMap.get(calculo.getId());
            for (RegistroFiniquitoDto spr : pSet) {
                if (spr.isConceptoVirtual() && !"150".equals(spr.getConcepto()) && !"250".equals(spr.getConcepto()) && !"251".equals(spr.getConcepto()))
                    continue;
                Map<String, String> codeMap;
                Map<String, Boolean> activeMap;
                Map<Integer, Map<String, BigDecimal>> amountMap;
                if ("Percepcion".equals(spr.getConceptoTipo())) {
                    codeMap = percCodes;
                    activeMap = percActive;
                    amountMap = percAmounts;
                } else {
                    codeMap = decCodes;
                    activeMap = decActive;
                    amountMap = decAmounts;
                }
                // The first record seen for a concept fixes its caption text and its "(V)" marker
                // for the whole sheet.
                if (!codeMap.containsKey(spr.getConcepto())) {
                    codeMap.put(spr.getConcepto(), spr.getConceptoDescripcion());
                    activeMap.put(spr.getConcepto(), Boolean.valueOf(spr.isConceptoVirtual()));
                }
                // Amounts are keyed by employee number, so two calculations for the same employee
                // share one map; later values overwrite earlier ones and both rows show the merged
                // figures.
                Map<String, BigDecimal> amounts = amountMap.get(Integer.valueOf(calculo.getEmpleadoNumero()));
                if (amounts == null) {
                    amounts = new HashMap<>();
                    amountMap.put(Integer.valueOf(calculo.getEmpleadoNumero()), amounts);
                }
                BigDecimal total = NumericUtils.bgAdd(spr.getImporteExento(), spr.getImporteGravado(), new BigDecimal[0]);
                amounts.put(spr.getConcepto(), total);
            }
        }
        List<String> percKeys = percCodes.keySet().stream().collect(Collectors.toList());
        List<String> decKeys = decCodes.keySet().stream().collect(Collectors.toList());
        Collections.sort(percKeys, new NaturalOrderComparator());
        Collections.sort(decKeys, new NaturalOrderComparator());
        Workbook wb = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("cofac", ".xlsx");
            tempFile.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        wb = ExcelHelper.createWorkbookForFile(tempFile);
        Sheet sht = ExcelHelper.createSheet(wb, "Hoja 1");
        String reportTitle;
        // Only type 80 gets the finiquito title; any other value gets the indemnización title.
        if (tipoFiniquito == 80) {
            reportTitle = "Cálculo de Finiquito";
        } else {
            reportTitle = "Cálculo de Indemnización";
        }
        // Called with an empty period line, because severances have no payroll period here.
        ExcelHelper.writeReportHeader(wb, sht, emisor, reportTitle, "");
        Font boldFont = ExcelHelper.createFont(wb, null, 10, true, false);
        Font normalFont = ExcelHelper.createFont(wb, null, 10, false, false);
        CellStyle boldStyle = wb.createCellStyle();
        boldStyle.setFont(boldFont);
        CellStyle copyRowStyle = wb.createCellStyle();
        copyRowStyle.setFont(normalFont);
        copyRowStyle.setDataFormat((short) 2);
        CellStyle amountRowStyle = wb.createCellStyle();
        amountRowStyle.setFont(normalFont);
        amountRowStyle.setDataFormat((short) 4);
        int rowNum = 6;
        int colNum = 0;
        Row headerRow = ExcelHelper.getOrCreateRow(sht, rowNum++);
        Row conceptSubheaderRow = ExcelHelper.getOrCreateRow(sht, rowNum++);
        ExcelHelper.setCellStringStyled(headerRow, colNum++, "No", boldStyle);
        ExcelHelper.setCellStringStyled(headerRow, colNum++, "Empleado", boldStyle);
        ExcelHelper.setCellStringStyled(headerRow, colNum++, "Serie", boldStyle);
        ExcelHelper.setCellStringStyled(headerRow, colNum++, "Folio", boldStyle);
        ExcelHelper.setCellStringStyled(headerRow, colNum++, "UUID", boldStyle);
        for (String key : percKeys) {
            boolean active = percActive.get(key).booleanValue();
            ExcelHelper.setCellStringStyled(headerRow, colNum, (active ? "(V) " : "") + key, boldStyle);
            String v = percCodes.get(key);
            ExcelHelper.setCellStringStyled(conceptSubheaderRow, colNum++, v, boldStyle);
        }
        for (String key : decKeys) {
            boolean active = decActive.get(key).booleanValue();
            ExcelHelper.setCellStringStyled(headerRow, colNum, (active ? "(V) " : "") + key, boldStyle);
            String v = decCodes.get(key);
            ExcelHelper.setCellStringStyled(conceptSubheaderRow, colNum++, v, boldStyle);
        }
        for (CalculoFiniquitoDto calculo : calculos) {
            Row row = ExcelHelper.getOrCreateRow(sht, rowNum);
            colNum = 0;
            // Null when a calculation has no perception record; get() then throws. The same
            // applies to the deduction map below.
            Map<String, BigDecimal> amountMap = percAmounts.get(Integer.valueOf(calculo.getEmpleadoNumero()));
            ExcelHelper.setCellDouble(row, colNum++, calculo.getEmpleadoNumero());
            ExcelHelper.setCellString(row, colNum++, calculo.getPersonaNombre());
            ExcelHelper.setCellString(row, colNum++, calculo.getIngresoSerie());
            ExcelHelper.setCellString(row, colNum++, calculo.getIngresoFolio());
            ExcelHelper.setCellString(row, colNum++, calculo.getIngresoUuid());
            for (String key : percKeys) {
                BigDecimal v = amountMap.get(key);
                if (null != v)
                    ExcelHelper.setCellDecimalStyled(row, colNum, v, amountRowStyle);
                colNum++;
            }
            amountMap = decAmounts.get(Integer.valueOf(calculo.getEmpleadoNumero()));
            for (String key : decKeys) {
                BigDecimal v = amountMap.get(key);
                if (null != v)
                    ExcelHelper.setCellDecimalStyled(row, colNum, v, amountRowStyle);
                colNum++;
            }
            rowNum++;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            wb.write(fos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (null != fos)
                try {
                    fos.close();
                } catch (IOException iOException) {}
        }
        return tempFile;
    }

    /**
     * Returns the vacation days and premium for a seniority, where 0 counts as 1. For "Vigente en
     * LFT" there are built-in tables. From 2023 on: 12 days in year 1, plus 2 per year to 20 in
     * year 5, then plus 2 per five-year band (22 for 6-10, up to 32 for 31-35). Before 2023: 6
     * days in year 1, up to 12 in year 4, then 14 for 5-9, up to 24 for 30-34. The premium is 25
     * in every row, and beyond the last band the method throws. Any other vigencia is looked up in
     * map.
     */
    public static TablaVacacionesDto findVacationTable(LocalDate current, String vigencia, int antiguedad, int yearCount, Map<String, Map<Integer, TablaVacacionesDto>> map) {
        int antiquityEvaluator = antiguedad;
        if (antiguedad == 0)
            antiquityEvaluator = 1;
        if ("Vigente en LFT".equals(vigencia)) {
            // yearCount is compared with 2023 as a calendar year. A negative antiguedad is not 0
            // and matches none of the equality checks, so it lands in the first "<=" band: 22 days
            // from 2023 on, 14 before.
            if (yearCount >= 2023) {
                if (antiquityEvaluator == 1)
                    return new TablaVacacionesDto(12, NumericUtils.newBg(25));
                if (antiquityEvaluator == 2)
                    return new TablaVacacionesDto(14, NumericUtils.newBg(25));
                if (antiquityEvaluator == 3)
                    return new TablaVacacionesDto(16, NumericUtils.newBg(25));
                if (antiquityEvaluator == 4)
                    return new TablaVacacionesDto(18, NumericUtils.newBg(25));
                if (antiquityEvaluator == 5)
                    return new TablaVacacionesDto(20, NumericUtils.newBg(25));
                if (antiquityEvaluator <= 10)
                    return new TablaVacacionesDto(22, NumericUtils.newBg(25));
                if (antiquityEvaluator <= 15)
                    return new TablaVacacionesDto(24, NumericUtils.newBg(25));
                if (antiquityEvaluator <= 20)
                    return new TablaVacacionesDto(26, NumericUtils.newBg(25));
                if (antiquityEvaluator <= 25)
                    return new TablaVacacionesDto(28, NumericUtils.newBg(25));
                if (antiquityEvaluator <= 30)
                    return new TablaVacacionesDto(30, NumericUtils.newBg(25));
                if (antiquityEvaluator <= 35)
                    return new TablaVacacionesDto(32, NumericUtils.newBg(25));
                throw new RuntimeException("CoFac no soporta empleados con antiguedad de más de 35 años");
            }
            if (antiquityEvaluator == 1)
                return new TablaVacacionesDto(6, NumericUtils.newBg(25));
            if (antiquityEvaluator == 2)
                return new TablaVacacionesDto(8, NumericUtils.newBg(25));
            if (antiquityEvaluator == 3)
                return new TablaVacacionesDto(10, NumericUtils.newBg(25));
            if (antiquityEvaluator == 4)
                return new TablaVacacionesDto(12, NumericUtils.newBg(25));
            if (antiquityEvaluator <= 9)
                return new TablaVacacionesDto(14, NumericUtils.newBg(25));
            if (antiquityEvaluator <= 14)
                return new TablaVacacionesDto(16, NumericUtils.newBg(25));
            if (antiquityEvaluator <= 19)
                return new TablaVacacionesDto(18, NumericUtils.newBg(25));
            if (antiquityEvaluator <= 24)
                return new TablaVacacionesDto(20, NumericUtils.newBg(25));
            if (antiquityEvaluator <= 29)
                return new TablaVacacionesDto(22, NumericUtils.newBg(25));
            if (antiquityEvaluator <= 34)
                return new TablaVacacionesDto(24, NumericUtils.newBg(25));
            throw new RuntimeException("CoFac no soporta empleados con antiguedad de más de 34 años - Vigencia 2022");
        }
        // Custom tables need an exact entry for the seniority value; there is no fallback to a
        // band. A missing table or entry raises CofacFailure naming the table and seniority.
        if (!map.containsKey(vigencia))
            throw new CofacFailure(String.format("La tabla de vacaciones '%s' no existe", new Object[] { vigencia }));
        Map<Integer, TablaVacacionesDto> disList = map.get(vigencia);
        if (!disList.containsKey(Integer.valueOf(antiquityEvaluator)))
            throw new CofacFailure(String.format("La tabla de vacaciones '%s' no tiene una entrada para la antigüedad %s", new Object[] { vigencia, Integer.valueOf(antiquityEvaluator) }));
        return disList.get(Integer.valueOf(antiquityEvaluator));
    }

    /**
     * Loads the perceptions and deductions for the given ids, plus the amount stored under the
     * catalog key, which is reported as the exempt deduction percentage, then delegates to
     * buildIsrSummary.
     */
    public static JSONObject buildTaxSummary(List<Integer> empIds, CatalogoDao catalogoDao) {
        List<PercepcionDto> perceiveds = catalogoDao.listPercepcionesPorIds(empIds);
        List<DeduccionDto> reductions = catalogoDao.listDeduccionesPorIds(empIds);
        BigDecimal exDed = catalogoDao.montoPorClave("__431__");
        return buildIsrSummary(perceiveds, reductions, exDed);
    }

    /**
     * Sorts amounts into buckets by SAT key. For perceptions the first matching check wins.
     * Employment subsidy and the annual-bonus operation go to sub_empl, profit sharing to ptu, the
     * salary and savings-fund operations to isr_rein, and medical reimbursement to isr_comp. Six
     * further keys are skipped. Everything else adds its taxable part to gravado and its exempt
     * part to exento. Bucketed entries add both parts, since bgAdd(a, b, c) is a + b + c.
     */
    public static JSONObject buildIsrSummary(List<PercepcionDto> perceiveds, List<DeduccionDto> reductions, BigDecimal exDed) {
        BigDecimal subEmpId = NumericUtils.ZERO;
        BigDecimal ptuId = NumericUtils.ZERO;
        BigDecimal isrTaxableId = NumericUtils.ZERO;
        BigDecimal isrExemptId = NumericUtils.ZERO;
        BigDecimal isrRetId = NumericUtils.ZERO;
        BigDecimal isrInfoId = NumericUtils.ZERO;
        BigDecimal isrUndId = NumericUtils.ZERO;
        BigDecimal imssId = NumericUtils.ZERO;
        BigDecimal infoId = NumericUtils.ZERO;
        BigDecimal fonId = NumericUtils.ZERO;
        for (PercepcionDto perceibed : perceiveds) {
            if (PerceptionTypeCatalog.employmentSubsidy.getName().equals(perceibed.getSatClave()) || PerceptionTypeCatalog.operationAnnualBonus.getName().equals(perceibed.getSatClave())) {
                subEmpId = NumericUtils.bgAdd(subEmpId, perceibed.getImporteGravado(), new BigDecimal[]{perceibed.getImporteExento()});
                continue;
            }
            if (PerceptionTypeCatalog.profitSharing.getName().equals(perceibed.getSatClave())) {
                ptuId = NumericUtils.bgAdd(ptuId, perceibed.getImporteGravado(), new BigDecimal[]{perceibed.getImporteExento()});
                continue;
            }
            if (PerceptionTypeCatalog.operationSalary.getName().equals(perceibed.getSatClave()) || PerceptionTypeCatalog.operationSavingsFund.getName().equals(perceibed.getSatClave())) {
                isrUndId = NumericUtils.bgAdd(isrUndId, perceibed.getImporteGravado(), new BigDecimal[]{perceibed.getImporteExento()});
                continue;
            }
            if (PerceptionTypeCatalog.operationMedicalReimbursement.getName().equals(perceibed.getSatClave())) {
                isrInfoId = NumericUtils.bgAdd(isrInfoId, perceibed.getImporteGravado(), new BigDecimal[]{perceibed.getImporteExento()});
                continue;
            }
            if (PerceptionTypeCatalog.perDiem.getName().equals(perceibed.getSatClave()) ||
                    PerceptionTypeCatalog.operationProfitSharing.getName().equals(perceibed.getSatClave()) ||
                    PerceptionTypeCatalog.operationSavingsBox.getName().equals(perceibed.getSatClave()) ||
                    PerceptionTypeCatalog.operationEmployerContributions.getName().equals(perceibed.getSatClave()) ||
                    PerceptionTypeCatalog.operationPunctualityBonus.getName().equals(perceibed.getSatClave()) ||
                    PerceptionTypeCatalog.operationMajorMedicalInsurance.getName().equals(perceibed.getSatClave()))
                continue;
            isrTaxableId = NumericUtils.bgAdd(isrTaxableId, perceibed.getImporteGravado(), new BigDecimal[0]);
            isrExemptId = NumericUtils.bgAdd(isrExemptId, perceibed.getImporteExento(), new BigDecimal[0]);
        }
        for (DeduccionDto deducted : reductions) {
            // Deductions take both parts off or onto a bucket. ISR and prior-year ISR go to
            // isr_ret, social security to imss, housing credit to infonavit and the Infonacot
            // payment to fonacot. An employment-subsidy deduction is subtracted from sub_empl.
            // Codes in the taxable list reduce gravado, codes in the exempt list reduce exento,
            // and any other key is ignored.
            if (PayrollConceptCatalog.ISR.getName().equals(deducted.getSatClave()) || PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getName().equals(deducted.getSatClave())) {
                isrRetId = NumericUtils.bgAdd(isrRetId, deducted.getImporteGravado(), new BigDecimal[]{deducted.getImporteExento()});
                continue;
            }
            if (PayrollConceptCatalog.SOCIAL_SECURITY.getName().equals(deducted.getSatClave())) {
                imssId = NumericUtils.bgAdd(imssId, deducted.getImporteGravado(), new BigDecimal[]{deducted.getImporteExento()});
                continue;
            }
            if (PayrollConceptCatalog.HOUSING_CREDIT_PAYMENT.getName().equals(deducted.getSatClave())) {
                infoId = NumericUtils.bgAdd(infoId, deducted.getImporteGravado(), new BigDecimal[]{deducted.getImporteExento()});
                continue;
            }
            if (PayrollConceptCatalog.INFONACOT_PAYMENT.getName().equals(deducted.getSatClave())) {
                fonId = NumericUtils.bgAdd(fonId, deducted.getImporteGravado(), new BigDecimal[]{deducted.getImporteExento()});
                continue;
            }
            if (PayrollConceptCatalog.EMPLOYMENT_SUBSIDY.getName().equals(deducted.getSatClave())) {
                subEmpId = NumericUtils.bgDel(subEmpId, deducted.getImporteGravado(), new BigDecimal[]{deducted.getImporteExento()});
                continue;
            }
            // Checked before the exempt list, so a code on both lists reduces only gravado.
            if (isGravadoCode(deducted.getSatClave())) {
                isrTaxableId = CfdiReportUtils.subtractAmounts(isrTaxableId, new BigDecimal[]{deducted.getImporteGravado(), deducted.getImporteExento()});
                continue;
            }
            if (isExentoCode(deducted.getSatClave()))
                isrExemptId = CfdiReportUtils.subtractAmounts(isrExemptId, new BigDecimal[]{deducted.getImporteGravado(), deducted.getImporteExento()});
        }
        JSONObject json = new JSONObject();

        // gravado_por_ded is fixed at ONE_HUNDRED, while exento_por_ded is the catalog amount
        // passed in; the other keys carry the bucket totals computed above.
        json.put("gravado", isrTaxableId);
        json.put("gravado_por_ded", NumericUtils.ONE_HUNDRED);
        json.put("exento", isrExemptId);
        json.put("exento_por_ded", exDed);
        json.put("sub_empl", subEmpId);
        json.put("ptu", ptuId);
        json.put("isr_ret", isrRetId);
        json.put("isr_rein", isrUndId);
        json.put("isr_comp", isrInfoId);
        json.put("imss", imssId);
        json.put("infonavit", infoId);
        json.put("fonacot", fonId);
        return json;
    }

    /**
     * Built on the first call to isGravadoCode or isExentoCode and kept for the life of the class.
     */
    private static List<String> gravadoCodes = null;

    private static List<String> exentoCodes = null;

    /**
     * Fills the list of taxable deduction keys on the first call and reuses it afterwards;
     * contains() compares with equals, so a null key matches only if a catalog name is null.
     */
    public static boolean isGravadoCode(String key) {
        if (gravadoCodes == null) {
            gravadoCodes = new ArrayList<>();
            gravadoCodes.add(PayrollConceptCatalog.OTHER.getName());
            gravadoCodes.add(PayrollConceptCatalog.DISABILITY_DISCOUNT.getName());
            gravadoCodes.add(PayrollConceptCatalog.OVERPAYMENT.getName());
            gravadoCodes.add(PayrollConceptCatalog.ERRORS.getName());
            gravadoCodes.add(PayrollConceptCatalog.LOSSES.getName());
            gravadoCodes.add(PayrollConceptCatalog.DAMAGES.getName());
            gravadoCodes.add(PayrollConceptCatalog.ABSENCE.getName());
            gravadoCodes.add(PayrollConceptCatalog.ANNUAL_BONUS_ADJUST_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.PROFIT_SHARING_ADJUST_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.PUNCTUALITY_AWARD_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.OVERTIME_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.SUNDAY_PREMIUM_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.VACATION_PREMIUM_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.SENIORITY_PREMIUM_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.SEVERANCE_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.COMPENSATION_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.COMMISSIONS_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.OTHER_SALARY_INCOME_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.RETIREMENT_PENSION_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.SHARE_INCOME_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.FOOD_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.HOUSING_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.ATTENDANCE_AWARD.getName());
            gravadoCodes.add(PayrollConceptCatalog.PER_DIEM_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.GROCERY_VOUCHER_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.RESTAURANT_VOUCHER_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.FUEL_VOUCHER_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.CLOTHING_VOUCHER_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.RENT_AID_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.EYEGLASSES_AID_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.TRANSPORT_AID_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.FUNERAL_AID_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.ASSIMILATED_INCOME_ADJUST_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.SALARY_ADJUST_TAXABLE.getName());
            gravadoCodes.add(PayrollConceptCatalog.PARTIAL_RETIREMENT_PAYMENTS_TAXABLE.getName());
        }
        return gravadoCodes.contains(key);
    }

    /**
     * Same lazy list for exempt keys. It also holds several taxable-named keys that isGravadoCode
     * accepts; in buildIsrSummary the gravado check runs first, so those keys never reach this
     * branch there.
     */
    public static boolean isExentoCode(String key) {
        if (exentoCodes == null) {
            exentoCodes = new ArrayList<>();
            exentoCodes.add(PayrollConceptCatalog.ANNUAL_BONUS_ADJUST_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.PROFIT_SHARING_ADJUST_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.SCHOLARSHIP_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.OVERTIME_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.SUNDAY_PREMIUM_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.VACATION_PREMIUM_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.SENIORITY_PREMIUM_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.SEVERANCE_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.RETIREMENT_INSURANCE_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.COMPENSATION_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.FUNERAL_REIMBURSEMENT_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.GROCERY_VOUCHER_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.RESTAURANT_VOUCHER_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.FUEL_VOUCHER_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.CLOTHING_VOUCHER_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.RENT_AID_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.EYEGLASSES_AID_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.TRANSPORT_AID_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.FUNERAL_AID_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.OTHER_SALARY_INCOME_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.SHARE_INCOME_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.FOOD_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.HOUSING_EXEMPT.getName());
            exentoCodes.add(PayrollConceptCatalog.RESTAURANT_VOUCHER_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.FUEL_VOUCHER_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.CLOTHING_VOUCHER_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.RENT_AID_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.EYEGLASSES_AID_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.TRANSPORT_AID_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.FUNERAL_AID_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.ASSIMILATED_INCOME_ADJUST_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.SALARY_ADJUST_TAXABLE.getName());
            exentoCodes.add(PayrollConceptCatalog.PARTIAL_RETIREMENT_PAYMENTS_TAXABLE.getName());
        }
        return exentoCodes.contains(key);
    }

    /**
     * Returns null when the saldo has no previously cancelled CFDIs. Otherwise it reports a
     * message through notifier, runs a picker window through SwingInvoker.invoke and returns the
     * chosen CFDI. getResult is read as soon as invoke returns, so the selection must be available
     * by then. Closing without a choice leaves the result null, which becomes a
     * CofacException("Proceso cancelado").
     */
    public static CfdiCanceladoNominaDto selectCancelledCfdi(Window window, Map<Integer, List<CfdiCanceladoNominaDto>> cancelledCfdiMap, int saldoId, Notifier notifier) {
        List<CfdiCanceladoNominaDto> cdl = cancelledCfdiMap.getOrDefault(Integer.valueOf(saldoId), Collections.emptyList());
        CfdiCanceladoNominaDto target = null;
        if (cdl.size() > 0) {
            notifier.onMessage("Existen recibos previamente cancelados, seleccionando CFDI que fue sustituido");
            ComputeTask ct = new CancelledCfdiPicker(window, cdl);
            SwingInvoker.invoke(ct);
            target = (CfdiCanceladoNominaDto) ct.getResult();
            if (target == null) {
                throw new CofacException("Proceso cancelado");
            }
        }
        return target;
    }

    /**
     * Returns null, not an empty list, when the rate is zero, and an empty list when loanAmount is
     * not positive. The rate becomes a fraction: rate / 100 by default, or for "Anual" rate /
     * paysPerYear * numberOfPayments / 100. For example, 12 annual with 24 pays per year over 12
     * payments gives 12 / 24 * 12 / 100 = 0.06.
     */
    public static List<PrestamoNominaAmortizacionJsonDto> buildLoanAmortization(BigDecimal loanAmount, int numberOfPayments, BigDecimal p_tasaInteres, String paymentType, String p_tipoTasa, int paysPerYear) {
        if (NumericUtils.eqZero(p_tasaInteres)) {
            return null;
        }
        List<PrestamoNominaAmortizacionJsonDto> paymentStructure = new ArrayList<>();
        BigDecimal interest = NumericUtils.bgDivide(p_tasaInteres, NumericUtils.ONE_HUNDRED);

        if ("Anual".equals(p_tipoTasa)) {
            interest = NumericUtils.bgDivide(NumericUtils.bgMuliply(NumericUtils.bgDivide(p_tasaInteres, paysPerYear), numberOfPayments), NumericUtils.ONE_HUNDRED);
        }
        // The principal per payment is rounded to cents, and the rounding remainder is folded into
        // the last payment. A loan of 1000 over 3 payments gives 333.33 and 333.33, then 333.34 -
        // 333.33 = 0.01, which is below 1, so the third payment becomes 333.34 and the balance
        // reaches 0.
        BigDecimal p1 = NumericUtils.bgRound(NumericUtils.bgDivide(loanAmount, numberOfPayments), 2);
        BigDecimal p2 = loanAmount;
        if ("Fijo".equals(paymentType)) {
            while (NumericUtils.gtZero(p2)) {
                BigDecimal p3 = NumericUtils.bgDel(p2, p1, new BigDecimal[0]);
                // A remainder below 1, including a negative one, is added to this payment so the
                // balance ends at exactly zero instead of leaving a tiny final row.
                if (NumericUtils.lt(p3, NumericUtils.ONE)) {
                    p1 = NumericUtils.bgAdd(p1, p3, new BigDecimal[0]);
                    p3 = NumericUtils.bgDel(p2, p1, new BigDecimal[0]);
                }
                // With "Fijo", interest is the principal payment times the rate, so it stays
                // level. With the 1000/3/0.06 example that is 333.33 * 0.06 = 19.9998, rounded to
                // 20.00 on each row. Each row is built from the payment number, opening balance,
                // principal, interest and remaining balance.
                paymentStructure.add(new PrestamoNominaAmortizacionJsonDto(paymentStructure.size() + 1, p2, p1, NumericUtils.bgRound(NumericUtils.bgMuliply(p1, interest), 2), p3));
                p2 = p3;
            }
        } else {
            while (NumericUtils.gtZero(p2)) {
                BigDecimal p5 = p1;
                BigDecimal p6 = NumericUtils.bgDel(p2, p5, new BigDecimal[0]);
                if (NumericUtils.lt(p6, NumericUtils.ONE)) {
                    p1 = p5 = NumericUtils.bgAdd(p5, p6, new BigDecimal[0]);
                    p6 = NumericUtils.bgDel(p2, p5, new BigDecimal[0]);
                }
                // In the other branch, interest is charged on the opening balance, so it declines.
                // With the same example: 1000 * 0.06 = 60.00, then 666.67 * 0.06 = 40.00, then
                // 333.34 * 0.06 = 20.00.
                paymentStructure.add(new PrestamoNominaAmortizacionJsonDto(paymentStructure.size() + 1, p2, p1, NumericUtils.bgRound(NumericUtils.bgMuliply(p2, interest), 2), p6));
                p2 = p6;
            }
        }
        return paymentStructure;
    }

    /**
     * Computes the next installment of a loan that is already running. The principal is monto /
     * periodos rounded to cents, but it becomes the whole unpaid balance when the installment
     * would leave less than 1 or would exceed that balance. Example: monto 1000, 3 periods, 666.66
     * already paid gives 333.33 against an unpaid 333.34; 0.01 is below 1, so 333.34 is charged.
     */
    public static PagoCapitalInteresSupport computeLoanPrincipalInterest(PrestamoNominaDto loan) {
        BigDecimal capital = NumericUtils.bgRound(NumericUtils.bgDivide(loan.getMonto(), loan.getPeriodos()), 2);
        BigDecimal unpaid = NumericUtils.bgDel(loan.getMonto(), loan.getPagadoCapital(), new BigDecimal[0]);
        BigDecimal capitalTest = NumericUtils.bgDel(unpaid, capital, new BigDecimal[0]);
        if (NumericUtils.lt(capitalTest, NumericUtils.ONE))
            capital = unpaid;
        if (NumericUtils.gt(capital, unpaid))
            capital = unpaid;
        if (NumericUtils.eqZero(loan.getTasaInteres()))
            return new PagoCapitalInteresSupport(capital, NumericUtils.ZERO);
        BigDecimal interest = NumericUtils.ZERO;
        BigDecimal unpaidInterest = NumericUtils.bgDel(loan.getInteres(), loan.getPagadoInteres(), new BigDecimal[0]);
        BigDecimal tassaInteres = null;
        // Only "Monto" uses the flat rate / 100. Every other type uses rate / periodosAnio *
        // periodos / 100, whereas buildLoanAmortization uses that per-year formula only for
        // "Anual".
        if ("Monto".equals(loan.getTipoTasa())) {
            tassaInteres = NumericUtils.bgDivide(loan.getTasaInteres(), NumericUtils.ONE_HUNDRED);
        } else {
            tassaInteres = NumericUtils.bgDivide(NumericUtils.bgMuliply(NumericUtils.bgDivide(loan.getTasaInteres(), loan.getPeriodosAnio()), loan.getPeriodos()), NumericUtils.ONE_HUNDRED);
        }
        // "Fijo" charges interest on this installment's principal, and any other discount type
        // charges it on the unpaid balance. Either way the result is capped at the interest still
        // owed (interes - pagadoInteres): with 20.00 computed and only 15 owed, 15 is returned.
        if ("Fijo".equals(loan.getTipoDescuento())) {
            interest = NumericUtils.bgRound(NumericUtils.bgMuliply(capital, tassaInteres), 2);
        } else {
            interest = NumericUtils.bgRound(NumericUtils.bgMuliply(unpaid, tassaInteres), 2);
        }
        if (NumericUtils.gt(interest, unpaidInterest))
            interest = unpaidInterest;
        return new PagoCapitalInteresSupport(capital, interest);
    }
}
