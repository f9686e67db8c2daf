/*
 * Supplies the functions that payroll formula scripts call, along with lookups into preloaded
 * reference tables. The static helpers compare, build and combine BigDecimal and date values.
 * createBinding wraps each helper in a ClosureWrapper and registers it in a Groovy Binding,
 * together with the current time and common numeric constants. The instance methods read the
 * shared tables map, whose entries sit under the *_KEY constants, to find ISR and
 * employment-subsidy brackets, minimum wages, UMA values, holidays and payroll concepts. Each
 * script-facing method takes varargs and checks its argument count or types before casting, so a
 * malformed script call fails with the Spanish message given.
 */
package com.belnovio.cofac.Aux.payroll.formulas;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.function.ClosureWrapper;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import groovy.lang.Binding;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Generic over the entry type so that subclasses can hold their own items; the class itself only
 * stores the list and never reads it.
 */
public class PayrollFormulas<T extends EntryConsumer> {
    /**
     * Keys into the tables map, with one value type per key: ISR and subsidy tables are maps from
     * periodicity to ordered bracket lists, the minimum wage is a map from zone to date-keyed
     * amounts, UMA is a single UmaDto, holidays are a collection of formatted dates, and concepts
     * are a map from type to code to ConceptoNominaDto.
     */
    public static final String ISR_RETENCIONES_KEY = "__IsrRetenciones__";
    public static final String SUBSIDIO_EMPLEO_KEY = "__SubsidioEmpleo__";
    public static final String SUBSIDIO_EMPLEO_2024_KEY = "__SubsidioEmpleo2024__";
    public static final String SALARIO_MINIMO_KEY = "__SalarioMinimo__";
    public static final String UMA_KEY = "__UMA__";
    public static final String DIA_FESTIVO_KEY = "__DiaFestivo__";
    public static final String CONCEPTO_KEY = "__Concepto__";
    protected AppContext contextService;
    /**
     * Filled by the caller before any lookup runs; every instance method casts the entry it reads
     * without a type check, so a value of the wrong shape fails with a ClassCastException.
     */
    protected Map<String, Object> tables;
    protected List<T> items;


    /**
     * Protected, so instances come only from subclasses; the map and list references are kept as
     * given rather than copied.
     */
    protected PayrollFormulas(AppContext contextService, Map<String, Object> tables, List<T> items) {
        this.contextService = contextService;
        this.tables = tables;
        this.items = items;
    }

    /**
     * Returns the ISR bracket containing the base, as an IsrRetencionesDto typed as Object for
     * script use; args are periodicity, a positive base and diasProp.
     */
    public Object getIsrTariff(Object... args) {
        Assert.isTrue(!(args == null || args.length != 3), "La función 'tarifaIsr' requiere de la periodicidad, la base y diasProp");
        Map<String, List<IsrRetencionesDto>> tabla = (Map<String, List<IsrRetencionesDto>>) this.tables.get(ISR_RETENCIONES_KEY);
        String periodicidad = (String) args[0];
        BigDecimal base = (BigDecimal) args[1];
        BigDecimal diasProp = (BigDecimal) args[2];
        Assert.isTrue(NumericUtils.gtZero(base), "La base para obtener la tarifa '" + args[0] + "' de ISR debe ser mayor que cero");
        // A positive diasProp overrides the given periodicity and switches the search to the
        // "Diaria" table, with its limits and fixed fee scaled by diasProp.
        boolean esDiaria = NumericUtils.gtZero(diasProp);
        if (esDiaria) {
            periodicidad = "Diaria";
        }
        // The rows must be sorted by ascending limits, because the loops stop at the first bracket
        // that contains the base.
        List<IsrRetencionesDto> registrosOrdenados = tabla.get(periodicidad);
        Assert.notNull(registrosOrdenados, "No existe una tabla de ISR para la periodicidad " + periodicidad);
        IsrRetencionesDto registroEncontrado = null;
        if (!esDiaria) {
            // Non-daily search: both limits are inclusive, so a base equal to a row's upper limit
            // matches that row and not the next one.
            for (IsrRetencionesDto r : registrosOrdenados) {
                if (NumericUtils.gte(base, r.getLimiteInferior()) && NumericUtils.lte(base, r.getLimiteSuperior())) {
                    registroEncontrado = r;
                    break;
                }
            }
        } else {
            // The daily table is scaled by diasProp; each lower limit follows the previous upper limit
            BigDecimal li = CatalogConstants.denomination0Point01;
            for (IsrRetencionesDto r : registrosOrdenados) {
                // Worked example, if bgMuliply returns the product: with diasProp 7, daily upper
                // limits of 10 and 20 scale to 70 and 140. The second bracket then starts at 70
                // plus the denomination0Point01 step. A base of 100 therefore falls in the second
                // bracket.
                BigDecimal ls = NumericUtils.bgMuliply(r.getLimiteSuperior(), diasProp);
                if (NumericUtils.gte(base, li) && NumericUtils.lte(base, ls)) {
                    // A new DTO is built so that the scaled figures never overwrite the shared
                    // table rows; the percentage is copied unscaled because it applies to the
                    // excess, not to the number of days.
                    registroEncontrado = new IsrRetencionesDto();
                    registroEncontrado.setLimiteInferior(li);
                    registroEncontrado.setLimiteSuperior(ls);
                    registroEncontrado.setCuotaFija(NumericUtils.bgMuliply(r.getCuotaFija(), diasProp));
                    registroEncontrado.setPorcentajeExcedente(r.getPorcentajeExcedente());
                    break;
                }
                // Each lower limit is derived from the previous scaled upper limit, not read from
                // the row, so the scaled brackets leave no gaps.
                li = NumericUtils.bgAdd(ls, CatalogConstants.denomination0Point01);
            }
        }
        // Reached when no row contains the base, for example a base above the highest upper limit;
        // the last row then acts as the open-ended top bracket.
        if (registroEncontrado == null) {
            registroEncontrado = registrosOrdenados.get(registrosOrdenados.size() - 1);
            // In daily mode the top bracket is rebuilt and scaled like the others, with its lower
            // limit taken from the second-to-last row, so the daily table needs at least two rows
            // or get(size - 2) throws.
            if (esDiaria) {
                IsrRetencionesDto ultimo = registroEncontrado;
                IsrRetencionesDto penultimo = registrosOrdenados.get(registrosOrdenados.size() - 2);
                registroEncontrado = new IsrRetencionesDto();
                registroEncontrado.setLimiteInferior(NumericUtils.bgAdd(NumericUtils.bgMuliply(penultimo.getLimiteSuperior(), diasProp), CatalogConstants.denomination0Point01));
                registroEncontrado.setLimiteSuperior(NumericUtils.bgMuliply(ultimo.getLimiteSuperior(), diasProp));
                registroEncontrado.setCuotaFija(NumericUtils.bgMuliply(ultimo.getCuotaFija(), diasProp));
                registroEncontrado.setPorcentajeExcedente(ultimo.getPorcentajeExcedente());
            }
        }
        return registroEncontrado;
    }

    /**
     * Same bracket search as getIsrTariff, but over the employment-subsidy tables; it returns a
     * SubsidioEmpleoDto whose subsidy amount is scaled by diasProp in daily mode.
     */
    public Object getSubsidyTariff(Object... args) {
        Assert.isTrue(!(args == null || args.length != 3), "La función 'tarifaSubsidio' requiere de la periodicidad, la base y diasProp");
        Map<String, List<SubsidioEmpleoDto>> tabla = (Map<String, List<SubsidioEmpleoDto>>) this.tables.get(SUBSIDIO_EMPLEO_KEY);
        String periodicidad = (String) args[0];
        BigDecimal base = (BigDecimal) args[1];
        BigDecimal diasProp = (BigDecimal) args[2];
        Assert.isTrue(NumericUtils.gtZero(base), "La base para obtener la tarifa de Subsidio debe ser mayor que cero");
        // As with ISR, any positive diasProp forces the "Diaria" table regardless of the
        // periodicity argument.
        boolean esDiaria = NumericUtils.gtZero(diasProp);
        if (esDiaria) {
            periodicidad = "Diaria";
        }
        List<SubsidioEmpleoDto> registrosOrdenados = tabla.get(periodicidad);
        Assert.notNull(registrosOrdenados, "No existe una tabla de Subsidio para la periodicidad " + periodicidad);
        SubsidioEmpleoDto registroEncontrado = null;
        if (!esDiaria) {
            for (SubsidioEmpleoDto r : registrosOrdenados) {
                if (NumericUtils.gte(base, r.getLimiteInferior()) && NumericUtils.lte(base, r.getLimiteSuperior())) {
                    registroEncontrado = r;
                    break;
                }
            }
        } else {
            // Lower limits chain from the previous scaled upper limit plus the
            // denomination0Point01 step, exactly as in the ISR daily search.
            BigDecimal li = CatalogConstants.denomination0Point01;
            for (SubsidioEmpleoDto r : registrosOrdenados) {
                BigDecimal ls = NumericUtils.bgMuliply(r.getLimiteSuperior(), diasProp);
                if (NumericUtils.gte(base, li) && NumericUtils.lte(base, ls)) {
                    registroEncontrado = new SubsidioEmpleoDto();
                    registroEncontrado.setLimiteInferior(li);
                    registroEncontrado.setLimiteSuperior(ls);
                    // Only the subsidy amount is scaled here; this DTO carries no percentage.
                    registroEncontrado.setSubsidio(NumericUtils.bgMuliply(r.getSubsidio(), diasProp));
                    break;
                }
                li = NumericUtils.bgAdd(ls, CatalogConstants.denomination0Point01);
            }
        }
        // In both modes the fallback returns the last stored row itself, so in daily mode its
        // limits and subsidy are not multiplied by diasProp.
        if (registroEncontrado == null) {
            registroEncontrado = registrosOrdenados.get(registrosOrdenados.size() - 1);
        }
        return registroEncontrado;
    }

    /**
     * Ignores its arguments and returns the whole table stored under SUBSIDIO_EMPLEO_2024_KEY,
     * typed as Object; the script is left to interpret it.
     */
    public Object getSubsidy2024(Object... args) {
        return this.tables.get(SUBSIDIO_EMPLEO_2024_KEY);
    }

    /**
     * Looks up the wage by zone, then by date; an unknown zone or date fails its Assert instead of
     * returning null.
     */
    public Object getMinimumWage(Object... args) {
        Assert.isTrue(!(args == null || args.length != 2), "La función 'salarioMinimo' requiere la zona y el dia");
        Map<String, BigDecimal> registroZona = ((Map<String, Map<String, BigDecimal>>) this.tables.get(SALARIO_MINIMO_KEY)).get(args[0]);
        Assert.notNull(registroZona, "El salario mínimo no existe para la zona: " + args[0]);
        // The day is turned into a string with LocalDateUtils.SimpleDateFormat, so the table's
        // inner keys must have been written in that same format for the lookup to find them.
        String dia = ((LocalDate) args[1]).format(LocalDateUtils.SimpleDateFormat);
        BigDecimal salarioMinimo = registroZona.get(dia);
        Assert.notNull(salarioMinimo, "El salario mínimo no existe para el dia: " + dia);
        return salarioMinimo;
    }

    /**
     * Returns the UMA value for a case-insensitive "Diario" or "Mensual", or the annual value for
     * any other text, including null.
     */
    public Object getUma(Object... args) {
        Assert.isTrue(!(args == null || args.length != 1), "La función 'uma' requiere el tipo de valor");
        UmaDto uma = (UmaDto) this.tables.get(UMA_KEY);
        // A missing UMA table yields zero instead of an error, so formulas that use it silently
        // compute with zero.
        if (uma == null) {
            return NumericUtils.ZERO;
        }
        if (StringUtils.equalsIgnoreCase("Diario", (String) args[0])) {
            return uma.getDiario();
        }
        if (StringUtils.equalsIgnoreCase("Mensual", (String) args[0])) {
            return uma.getMensual();
        }
        return uma.getAnual();
    }

    /**
     * Tests whether a date appears in the holiday collection, matching on the string produced by
     * LocalDateUtils.SimpleDateFormat rather than on LocalDate equality.
     */
    public Object isHoliday(Object... args) {
        Assert.isTrue(!(args == null || args.length != 1), "La función 'esFestivo' requiere la fecha");
        Collection<String> dias = (Collection<String>) this.tables.get(DIA_FESTIVO_KEY);
        String dia = ((LocalDate) args[0]).format(LocalDateUtils.SimpleDateFormat);
        return dias.contains(dia);
    }

    /**
     * Two-level lookup, first by concept type and then by code; a code missing under a known type
     * throws a RuntimeException that names both values.
     */
    protected ConceptoNominaDto findConcept(String tipo, String codigo) {
        Map<String, ConceptoNominaDto> infoDto = ((Map<String, Map<String, ConceptoNominaDto>>) tables.get(CONCEPTO_KEY)).get(tipo);
        ConceptoNominaDto dto = infoDto.get(codigo);
        if (dto == null) {
            throw new RuntimeException("No existe un concepto de tipo " + tipo + " con la clave: " + codigo);
        }
        return dto;
    }

    /** Builds the script binding with the helper functions and common numeric constants. */
    public static Binding createBinding(LocalDateTime ahora) {
        // A new Binding is created on each call, so variables a script sets do not carry over into
        // another binding.
        Binding binding = new Binding();
        // Each entry exposes a static varargs helper under the name scripts use; several names
        // differ from the Java method, such as bw for between, del for subtract and fechaDiff for
        // dateDiff.
        binding.setVariable("log", new ClosureWrapper(PayrollFormulas::log));
        binding.setVariable("eq", new ClosureWrapper(PayrollFormulas::eq));
        binding.setVariable("ne", new ClosureWrapper(PayrollFormulas::ne));
        binding.setVariable("gt", new ClosureWrapper(PayrollFormulas::gt));
        binding.setVariable("gte", new ClosureWrapper(PayrollFormulas::gte));
        binding.setVariable("lt", new ClosureWrapper(PayrollFormulas::lt));
        binding.setVariable("lte", new ClosureWrapper(PayrollFormulas::lte));
        binding.setVariable("bw", new ClosureWrapper(PayrollFormulas::between));
        binding.setVariable("newBg", new ClosureWrapper(PayrollFormulas::newBg));
        binding.setVariable("safeBg", new ClosureWrapper(PayrollFormulas::safeBg));
        binding.setVariable("sum", new ClosureWrapper(PayrollFormulas::sum));
        binding.setVariable("del", new ClosureWrapper(PayrollFormulas::subtract));
        binding.setVariable("multiply", new ClosureWrapper(PayrollFormulas::multiply));
        binding.setVariable("divide", new ClosureWrapper(PayrollFormulas::divide));
        binding.setVariable("modulo", new ClosureWrapper(PayrollFormulas::modulo));
        binding.setVariable("amountOfPercent", new ClosureWrapper(PayrollFormulas::amountOfPercent));
        binding.setVariable("percentOf", new ClosureWrapper(PayrollFormulas::percentOf));
        binding.setVariable("round", new ClosureWrapper(PayrollFormulas::round));
        binding.setVariable("truncate", new ClosureWrapper(PayrollFormulas::truncate));
        binding.setVariable("fechaDiff", new ClosureWrapper(PayrollFormulas::dateDiff));
        // Constants are pre-built BigDecimals, so scripts can write sum($1, $2) instead of
        // building each value with newBg.
        binding.setVariable("$Ahora", ahora);
        binding.setVariable("$0", NumericUtils.ZERO);
        binding.setVariable("$1", NumericUtils.ONE);
        binding.setVariable("$2", NumericUtils.newBg(2));
        binding.setVariable("$3", NumericUtils.newBg(3));
        binding.setVariable("$4", NumericUtils.newBg(4));
        binding.setVariable("$5", NumericUtils.newBg(5));
        binding.setVariable("$6", NumericUtils.newBg(6));
        binding.setVariable("$7", NumericUtils.newBg(7));
        binding.setVariable("$8", NumericUtils.newBg(8));
        binding.setVariable("$9", NumericUtils.newBg(9));
        binding.setVariable("$10", NumericUtils.newBg(10));
        binding.setVariable("$15", NumericUtils.newBg(15));
        binding.setVariable("$30", NumericUtils.newBg(30));
        binding.setVariable("$100", NumericUtils.ONE_HUNDRED);
        return binding;
    }

    /**
     * Unchecked generic cast; a wrong type surfaces only where the result is used with a concrete
     * type.
     */
    protected static <R> R cast(Object object) {
        return (R) object;
    }

    /**
     * A null args array passes, because only a non-empty array fails the check.
     */
    protected static void requireNoArguments(String mensaje, Object... args) {
        Assert.isTrue(!(args != null && args.length != 0), mensaje);
    }

    /**
     * Unlike requireNoArguments, a null args array fails here.
     */
    protected static void requireArgCount(int count, String mensaje, Object... args) {
        Assert.isTrue(!(args == null || args.length != count), mensaje);
    }

    /**
     * Both bounds are inclusive: with min 1 and max 3, one, two or three arguments pass.
     */
    protected static void requireArgCountBetween(int min, int max, String mensaje, Object... args) {
        Assert.isTrue(!(args == null || args.length < min || args.length > max), mensaje);
    }

    /**
     * Prints only the first argument to standard output, cast to CharSequence, and returns null;
     * any further arguments are ignored.
     */
    public static Object log(Object... args) {
        if (args.length == 0) {
            throw new RuntimeException("La función 'log' requiere al menos un argumento");
        }
        System.out.println((CharSequence) args[0]);
        return null;
    }

    /**
     * Compares two values only when both are one of the same four types: BigDecimal, Date,
     * LocalDate or LocalDateTime. Mixed or other types give false, so eq(BigDecimal 1, Integer 1)
     * is false.
     */
    public static boolean eq(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'eq' requiere dos argumentos");
        }
        if (args[0] instanceof BigDecimal && args[1] instanceof BigDecimal) {
            return NumericUtils.eq((BigDecimal) args[0], (BigDecimal) args[1]);
        }
        if (args[0] instanceof Date && args[1] instanceof Date) {
            return DateUtils.eq((Date) args[0], (Date) args[1]);
        }
        if (args[0] instanceof LocalDate && args[1] instanceof LocalDate) {
            return LocalDateUtils.eq((LocalDate) args[0], (LocalDate) args[1]);
        }
        if (args[0] instanceof LocalDateTime && args[1] instanceof LocalDateTime) {
            return LocalDateUtils.eq((LocalDateTime) args[0], (LocalDateTime) args[1]);
        }
        return false;
    }

    /**
     * Mixed or unsupported types also give false here, so for such pairs ne is not the negation of
     * eq: ne(BigDecimal, String) and eq(BigDecimal, String) are both false.
     */
    public static boolean ne(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'ne' requiere dos argumentos");
        }
        if (args[0] instanceof BigDecimal && args[1] instanceof BigDecimal) {
            return NumericUtils.ne((BigDecimal) args[0], (BigDecimal) args[1]);
        }
        if (args[0] instanceof Date && args[1] instanceof Date) {
            return !DateUtils.eq((Date) args[0], (Date) args[1]);
        }
        if (args[0] instanceof LocalDate && args[1] instanceof LocalDate) {
            return !LocalDateUtils.eq((LocalDate) args[0], (LocalDate) args[1]);
        }
        if (args[0] instanceof LocalDateTime && args[1] instanceof LocalDateTime) {
            return !LocalDateUtils.eq((LocalDateTime) args[0], (LocalDateTime) args[1]);
        }
        return false;
    }

    /**
     * Same dispatch as eq: a pair of matching supported types goes to the NumericUtils, DateUtils
     * or LocalDateUtils comparison, and any other pair gives false.
     */
    public static boolean gt(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'gt' requiere dos argumentos");
        }
        if (args[0] instanceof BigDecimal && args[1] instanceof BigDecimal) {
            return NumericUtils.gt((BigDecimal) args[0], (BigDecimal) args[1]);
        }
        if (args[0] instanceof Date && args[1] instanceof Date) {
            return DateUtils.gt((Date) args[0], (Date) args[1]);
        }
        if (args[0] instanceof LocalDate && args[1] instanceof LocalDate) {
            return LocalDateUtils.gt((LocalDate) args[0], (LocalDate) args[1]);
        }
        if (args[0] instanceof LocalDateTime && args[1] instanceof LocalDateTime) {
            return LocalDateUtils.gt((LocalDateTime) args[0], (LocalDateTime) args[1]);
        }
        return false;
    }

    /**
     * Returns false, not an error, when the two arguments are of different types.
     */
    public static boolean gte(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'gte' requiere dos argumentos");
        }
        if (args[0] instanceof BigDecimal && args[1] instanceof BigDecimal) {
            return NumericUtils.gte((BigDecimal) args[0], (BigDecimal) args[1]);
        }
        if (args[0] instanceof Date && args[1] instanceof Date) {
            return DateUtils.gte((Date) args[0], (Date) args[1]);
        }
        if (args[0] instanceof LocalDate && args[1] instanceof LocalDate) {
            return LocalDateUtils.gte((LocalDate) args[0], (LocalDate) args[1]);
        }
        if (args[0] instanceof LocalDateTime && args[1] instanceof LocalDateTime) {
            return LocalDateUtils.gte((LocalDateTime) args[0], (LocalDateTime) args[1]);
        }
        return false;
    }

    /**
     * Mixed or unsupported types return false, as in the other comparisons.
     */
    public static boolean lt(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'lt' requiere dos argumentos");
        }
        if (args[0] instanceof BigDecimal && args[1] instanceof BigDecimal) {
            return NumericUtils.lt((BigDecimal) args[0], (BigDecimal) args[1]);
        }
        if (args[0] instanceof Date && args[1] instanceof Date) {
            return DateUtils.lt((Date) args[0], (Date) args[1]);
        }
        if (args[0] instanceof LocalDate && args[1] instanceof LocalDate) {
            return LocalDateUtils.lt((LocalDate) args[0], (LocalDate) args[1]);
        }
        if (args[0] instanceof LocalDateTime && args[1] instanceof LocalDateTime) {
            return LocalDateUtils.lt((LocalDateTime) args[0], (LocalDateTime) args[1]);
        }
        return false;
    }

    /**
     * Inclusive comparison; it has the same type dispatch and false fallback as the other
     * comparisons.
     */
    public static boolean lte(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'lte' requiere dos argumentos");
        }
        if (args[0] instanceof BigDecimal && args[1] instanceof BigDecimal) {
            return NumericUtils.lte((BigDecimal) args[0], (BigDecimal) args[1]);
        }
        if (args[0] instanceof Date && args[1] instanceof Date) {
            return DateUtils.lte((Date) args[0], (Date) args[1]);
        }
        if (args[0] instanceof LocalDate && args[1] instanceof LocalDate) {
            return LocalDateUtils.lte((LocalDate) args[0], (LocalDate) args[1]);
        }
        if (args[0] instanceof LocalDateTime && args[1] instanceof LocalDateTime) {
            return LocalDateUtils.lte((LocalDateTime) args[0], (LocalDateTime) args[1]);
        }
        return false;
    }

    /**
     * Argument order is value, lower bound, upper bound. For BigDecimals both ends are inclusive,
     * so bw(5, 1, 5) is true; the other types delegate to their bw helpers.
     */
    public static boolean between(Object... args) {
        if (args.length != 3) {
            throw new RuntimeException("La función 'bw' requiere tres argumentos");
        }
        if (args[0] instanceof BigDecimal && args[1] instanceof BigDecimal && args[2] instanceof BigDecimal) {
            return NumericUtils.gte((BigDecimal) args[0], (BigDecimal) args[1]) && NumericUtils.lte((BigDecimal) args[0], (BigDecimal) args[2]);
        }
        if (args[0] instanceof Date && args[1] instanceof Date && args[2] instanceof Date) {
            return DateUtils.bw((Date) args[0], (Date) args[1], (Date) args[2]);
        }
        if (args[0] instanceof LocalDate && args[1] instanceof LocalDate && args[2] instanceof LocalDate) {
            return LocalDateUtils.bw((LocalDate) args[0], (LocalDate) args[1], (LocalDate) args[2]);
        }
        if (args[0] instanceof LocalDateTime && args[1] instanceof LocalDateTime && args[2] instanceof LocalDateTime) {
            return LocalDateUtils.bw((LocalDateTime) args[0], (LocalDateTime) args[1], (LocalDateTime) args[2]);
        }
        return false;
    }

    /**
     * Numbers are converted through doubleValue before building the BigDecimal, while strings go
     * to the String overload of NumericUtils.newBg; any other type throws.
     */
    public static Object newBg(Object... args) {
        if (args.length != 1) {
            throw new RuntimeException("La función 'newBg' requiere al menos un argumento");
        }
        if (args[0] instanceof Number) {
            return NumericUtils.newBg(((Number) args[0]).doubleValue());
        }
        if (args[0] instanceof String) {
            return NumericUtils.newBg((String) args[0]);
        }
        throw new RuntimeException("El parámetro para la función 'newBg' debe ser un numérico primitivo o cadena");
    }

    /**
     * Replaces a null first argument, or a null args array, with zero; a non-null value is
     * returned unchanged whatever its type.
     */
    public static Object safeBg(Object... args) {
        if (args == null || args[0] == null) {
            return NumericUtils.ZERO;
        }
        return args[0];
    }

    /**
     * Starts from zero and adds every argument, each of which must be a BigDecimal: sum(1, 2, 3)
     * gives 6.
     */
    public static Object sum(Object... args) {
        if (args.length < 2) {
            throw new RuntimeException("La función 'sum' requiere al menos dos argumentos");
        }
        BigDecimal sum = NumericUtils.ZERO;
        for (Object arg : args) {
            Assert.isInstanceOf(BigDecimal.class, arg, "Todos los parámetros de la función 'sum' deben ser numéricos");
            sum = NumericUtils.bgAdd(sum, (BigDecimal) arg);
        }
        return sum;
    }

    /**
     * Left fold from the first argument: del(10, 3, 2) computes (10 - 3) - 2 = 5.
     */
    public static Object subtract(Object... args) {
        if (args.length < 2) {
            throw new RuntimeException("La función 'del' requiere al menos dos argumentos");
        }
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'del' deben ser numéricos");
        BigDecimal del = (BigDecimal) args[0];
        for (int i = 1; i < args.length; i++) {
            Assert.isInstanceOf(BigDecimal.class, args[i], "Todos los parámetros de la función 'del' deben ser numéricos");
            del = NumericUtils.bgDel(del, (BigDecimal) args[i]);
        }
        return del;
    }

    /**
     * Left fold over all arguments, starting from the first: multiply(2, 3, 4) gives 24.
     */
    public static Object multiply(Object... args) {
        if (args.length < 2) {
            throw new RuntimeException("La función 'multiply' requiere al menos dos argumentos");
        }
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'multiply' deben ser numéricos");
        BigDecimal mul = (BigDecimal) args[0];
        for (int i = 1; i < args.length; i++) {
            Assert.isInstanceOf(BigDecimal.class, args[i], "Todos los parámetros de la función 'multiply' deben ser numéricos");
            mul = NumericUtils.bgMuliply(mul, (BigDecimal) args[i]);
        }
        return mul;
    }

    /**
     * Exactly two BigDecimals; the scale and rounding of the quotient are those applied by
     * NumericUtils.bgDivide.
     */
    public static Object divide(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'divide' requiere solo dos argumentos");
        }
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'divide' deben ser numéricos");
        Assert.isInstanceOf(BigDecimal.class, args[1], "Todos los parámetros de la función 'divide' deben ser numéricos");
        return NumericUtils.bgDivide((BigDecimal) args[0], (BigDecimal) args[1]);
    }

    /**
     * Exactly two BigDecimal arguments, dividend first, passed on to NumericUtils.bgMod.
     */
    public static Object modulo(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'modulo' requiere al menos dos argumentos");
        }
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'modulo' deben ser numéricos");
        Assert.isInstanceOf(BigDecimal.class, args[1], "Todos los parámetros de la función 'modulo' deben ser numéricos");
        return NumericUtils.bgMod((BigDecimal) args[0], (BigDecimal) args[1]);
    }

    /**
     * Both arguments must be BigDecimals; their order follows NumericUtils.bgAmountOfPercent.
     */
    public static Object amountOfPercent(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'amountOfPercent' requiere al menos dos argumentos");
        }
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'amountOfPercent' deben ser numéricos");
        Assert.isInstanceOf(BigDecimal.class, args[1], "Todos los parámetros de la función 'amountOfPercent' deben ser numéricos");
        return NumericUtils.bgAmountOfPercent((BigDecimal) args[0], (BigDecimal) args[1]);
    }

    /**
     * Both arguments must be BigDecimals, passed in order to NumericUtils.bgPercentOf.
     */
    public static Object percentOf(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'percentOf' requiere al menos dos argumentos");
        }
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'percentOf' deben ser numéricos");
        Assert.isInstanceOf(BigDecimal.class, args[1], "Todos los parámetros de la función 'percentOf' deben ser numéricos");
        return NumericUtils.bgPercentOf((BigDecimal) args[0], (BigDecimal) args[1]);
    }

    /**
     * The scale may be any Number but is read with intValue, so a scale of 2.9 becomes 2.
     */
    public static Object round(Object... args) {
        if (args.length != 2) {
            throw new RuntimeException("La función 'round' requiere al menos dos argumentos");
        }
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'round' deben ser numéricos");
        Assert.isInstanceOf(Number.class, args[1], "Todos los parámetros de la función 'round' deben ser numéricos");
        return NumericUtils.bgRound((BigDecimal) args[0], ((Number) args[1]).intValue());
    }

    /**
     * Passes BigDecimal.ROUND_DOWN, the mode that drops digits toward zero. At scale 2 this turns
     * 1.239 into 1.23 and -1.239 into -1.23.
     */
    public static Object truncate(Object... args) {
        Assert.isTrue(!(args == null || args.length != 2), "La función 'truncate' requiere al menos dos argumentos");
        Assert.isInstanceOf(BigDecimal.class, args[0], "Todos los parámetros de la función 'truncate' deben ser numéricos");
        Assert.isInstanceOf(Number.class, args[1], "Todos los parámetros de la función 'truncate' deben ser numéricos");
        return NumericUtils.bgRound((BigDecimal) args[0], ((Number) args[1]).intValue(), BigDecimal.ROUND_DOWN);
    }

    /**
     * Takes a unit name and two dates in either order; the earlier date is used as the start, so
     * the result is never negative.
     */
    public static Object dateDiff(Object... args) {
        Assert.isTrue(!(args == null || args.length != 3), "La función 'fechaDiff' requiere el tipo, fecha inicial y fecha final");
        String tipo = (String) args[0];
        LocalDate fecha1 = (LocalDate) PayrollFormulas.cast(args[1]);
        LocalDate fecha2 = (LocalDate) PayrollFormulas.cast(args[2]);
        LocalDate li = fecha1.isBefore(fecha2) ? fecha1 : fecha2;
        LocalDate ls = fecha1.isAfter(fecha2) ? fecha1 : fecha2;
        // ChronoUnit counts only complete units: from 2020-03-15 to 2021-03-14, "anio" gives 0
        // years.
        if ("anio".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.YEARS.between(li, ls));
        } else if ("mes".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.MONTHS.between(li, ls));
        } else if ("mes".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.MONTHS.between(li, ls));
        } else if ("dia".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.DAYS.between(li, ls));
        } else if ("hora".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.HOURS.between(li.atStartOfDay(), ls.atStartOfDay()));
        } else if ("minuto".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.MINUTES.between(li.atStartOfDay(), ls.atStartOfDay()));
        } else if ("segundo".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.SECONDS.between(li.atStartOfDay(), ls.atStartOfDay()));
        } else if ("milisegundo".equalsIgnoreCase(tipo)) {
            return NumericUtils.newBg(ChronoUnit.MILLIS.between(li.atStartOfDay(), ls.atStartOfDay()));
        }
        // Unit names are matched case-insensitively; any other name, including null, ends here.
        throw new RuntimeException("La función 'fechaDiff' no soporta el campo: " + tipo);
    }
}
