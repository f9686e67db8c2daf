package com.belnovio.cofac.cfdi;

import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.common.util.LocalDateUtils;

import java.util.Comparator;

/**
 * Comparador de nominas por fecha inicial de pago
 */
final class ByDateComparator implements Comparator {

    /**
     * Compara 2 fechas (Nominas 1 y 2)
     * @param o1 Nomina 1
     * @param o2 Nomina 2
     * @return resultado de comparar las fechas iniciales de pago
     */
    public int compareLocalDates(Nomina12 o1, Nomina12 o2) {
        // Earlier start dates sort first. If the left date parses to null, compareTo throws
        // NullPointerException.
        return LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, o1.getFechaInicialPago()).
                compareTo(LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, o2.getFechaInicialPago()));
    }

    /**
     * Compara por fecha 2 nominas
     * @param o1 Nomina 1
     * @param o2 Nomina 2
     * @return resultado de comparar las fechas iniciales de pago
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Same ordering as LocalDateComparator. Anything other than a Nomina12 throws
        // ClassCastException on the cast.
        return this.compareLocalDates((Nomina12) o1, (Nomina12)o2);
    }
    
}
