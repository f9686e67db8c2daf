package com.belnovio.cofac.cfdi;

import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.common.util.LocalDateUtils;

import java.util.Comparator;

/**
 * Comparador de nominas por fecha inicial de pago
 */
final class LocalDateComparator implements Comparator {

    /**
     * Compara 2 nominas 1 y 2 por fechas
     * @param o1 Nomina 1
     * @param o2 Nomina 2
     * @return resultado de comparar las fechas iniciales de pago
     */
    public int compareLocalDates(Nomina12 o1, Nomina12 o2) {
        // Ascending by initial payment date. Dates are parsed again on every comparison, so
        // sorting n payrolls parses about 2·n·log n strings.
        return LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, o1.getFechaInicialPago()).
                compareTo(LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, o2.getFechaInicialPago()));
    }

    /**
     * Compara 2 nominas 
     * @param o1 Nomina 1
     * @param o2 Nomina 2
     * @return resultado de comparar las fechas iniciales de pago
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: elements must be Nomina12, otherwise the cast throws ClassCastException.
        return this.compareLocalDates((Nomina12) o1, (Nomina12)o2);
    }

}
