/*
 * Defines a fixed run of years, 2021 through 2027, as constants whose code and description are the
 * same four-digit string. All seven are added to one shared catalog at class initialization.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * YearCatalog class
 *
 */
public class YearCatalog
{
    /**
     * Only these seven years exist here. A year outside the range has no entry until both a field
     * and a matching add call are written.
     */
    static final public NamedDescription year2021=
        new NamedDescription("2021","2021", false);

    static final public NamedDescription year2022=
        new NamedDescription("2022","2022", false);

    static final public NamedDescription year2023=
        new NamedDescription("2023","2023", false);

    static final public NamedDescription year2024=
        new NamedDescription("2024","2024", false);

    static final public NamedDescription year2025=
        new NamedDescription("2025","2025", false);

    static final public NamedDescription year2026=
        new NamedDescription("2026","2026", false);

    static final public NamedDescription year2027=
        new NamedDescription("2027","2027", false);

    static final public DescriptionCatalog years=new DescriptionCatalog();

    static
    {
        years.add(YearCatalog.year2021);
        years.add(YearCatalog.year2022);
        years.add(YearCatalog.year2023);
        years.add(YearCatalog.year2024);
        years.add(YearCatalog.year2025);
        years.add(YearCatalog.year2026);
        years.add(YearCatalog.year2027);
    }
}
