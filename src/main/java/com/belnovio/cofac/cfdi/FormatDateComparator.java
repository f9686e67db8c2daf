package com.belnovio.cofac.cfdi;

import com.belnovio.aux.cfdi.nomina.Nomina11;
import com.belnovio.common.util.FormatUtils;

import java.util.Comparator;

/**
 * Comparador de nominas por fecha inicial de pago
 */
final class FormatDateComparator implements Comparator {

    /**
     * Compara dos fechas 
     * @param o1 Nomina 1
     * @param o2 Nomina 2
     * @return resultado de comparar las fechas iniciales de pago
     */
    public int compareFormattedDates(Nomina11 o1, Nomina11 o2) {
        // Earlier initial payment dates sort first. Both strings must parse with the hyphen
        // format. A null result for o1 makes compareTo throw NullPointerException.
        return FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, o1.getFechaInicialPago()).
                compareTo(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, o2.getFechaInicialPago()));
    }

    /**
     * Compara 2 nominas
     * @param o1 Nomina 1
     * @param o2 Nomina 2
     * @return resultado de comparar las fechas iniciales de pago
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: any element that is not a Nomina11 fails here with ClassCastException.
        return this.compareFormattedDates((Nomina11) o1, (Nomina11)o2);
    }
    
}
