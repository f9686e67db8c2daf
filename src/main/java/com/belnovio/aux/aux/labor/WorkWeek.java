/*
 * Defines seven work-week options as NamedDescription constants and registers all of them, in
 * declaration order, in a single public catalog during class initialization.
 */
package com.belnovio.aux.aux.labor;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of work week lengths.
 */
public class WorkWeek {
    /**
     * Code "0" is the full week, and codes "1" to "5" match the number of working days given in
     * each description.
     */
    public static final NamedDescription fullWeek = new NamedDescription("0", "Semana Completa", false);
    public static final NamedDescription oneDay = new NamedDescription("1", "1 Dia que labora", false);
    public static final NamedDescription twoDays = new NamedDescription("2", "2 Dias que labora", false);
    public static final NamedDescription threeDays = new NamedDescription("3", "3 Dias que labora", false);
    public static final NamedDescription fourDays = new NamedDescription("4", "4 Dias que labora", false);
    public static final NamedDescription fiveDays = new NamedDescription("5", "5 Dias que labora", false);
    /**
     * Code "6" breaks the day-count pattern: it marks a shift of under eight hours, not six
     * working days.
     */
    public static final NamedDescription underEightHours = new NamedDescription("6", "Menor a 8 horas por jornada", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(fullWeek);
        catalog.add(oneDay);
        catalog.add(twoDays);
        catalog.add(threeDays);
        catalog.add(fourDays);
        catalog.add(fiveDays);
        catalog.add(underEightHours);
    }
}
