/*
 * Nine workday types, coded 01 to 08 plus 99 for any other, are held as constants with Spanish
 * labels. They are added to a static catalog when the class loads. Callers can use a constant
 * directly or reach it through the catalog.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class WorkdayTypeCatalog {
	
	public static final NamedDescription daytime = new NamedDescription("01", "Diurna", false);
	public static final NamedDescription nocturnal = new NamedDescription("02", "Nocturna", false);
	public static final NamedDescription mixed = new NamedDescription("03", "Mixta", false);
	public static final NamedDescription hourly = new NamedDescription("04", "Por hora", false);
	public static final NamedDescription reduced = new NamedDescription("05", "Reducida", false);
	public static final NamedDescription continuous = new NamedDescription("06", "Continuada", false);
	public static final NamedDescription partial = new NamedDescription("07", "Partida", false);
	public static final NamedDescription shifts = new NamedDescription("08", "Por turnos", false);
	public static final NamedDescription otherWorkday = new NamedDescription("99", "Otra Jornada", false);

	
	/**
	 * Populated by the static block that follows. That block must stay after the constant
	 * declarations, because static initialization runs in textual order and an earlier block would
	 * add nulls.
	 */
	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	static {
		catalog.add(daytime);
		catalog.add(nocturnal);
		catalog.add(mixed);
		catalog.add(hourly);
		catalog.add(reduced);
		catalog.add(continuous);
		catalog.add(partial);
		catalog.add(shifts);
		catalog.add(otherWorkday);
	}

}
