/*
 * Defines twenty-two units of measure as NamedDescription constants with two-digit string codes.
 * When the class is initialized, it registers all of them, in declaration order, in one public
 * catalog. Unlike the other catalogs here, every constant is built with the two-argument
 * NamedDescription constructor, without the trailing boolean.
 */
package com.belnovio.aux.aux.shipping;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of units of measure.
 */
public class UnitOfMeasure {
    /**
     * Because every unit uses the two-argument constructor, whatever value NamedDescription sets
     * when the boolean is omitted applies to all twenty-two entries; a unit added with the
     * three-argument form would be the only one with that value set explicitly.
     */
    public static final NamedDescription kilogram = new NamedDescription("01", "KILO");
    public static final NamedDescription gram = new NamedDescription("02", "GRAMO");
    public static final NamedDescription linearMeter = new NamedDescription("03", "METRO LINEAL");
    public static final NamedDescription squareMeter = new NamedDescription("04", "METRO CUADRADO");
    public static final NamedDescription cubicMeter = new NamedDescription("05", "METRO CUBICO");
    public static final NamedDescription piece = new NamedDescription("06", "PIEZA");
    public static final NamedDescription head = new NamedDescription("07", "CABEZA");
    public static final NamedDescription liter = new NamedDescription("08", "LITRO");
    public static final NamedDescription pair = new NamedDescription("09", "PAR");
    public static final NamedDescription kilowatt = new NamedDescription("10", "KILOWATT");
    public static final NamedDescription thousand = new NamedDescription("11", "MILLAR");
    public static final NamedDescription set = new NamedDescription("12", "JUEGO");
    public static final NamedDescription kilowattHour = new NamedDescription("13", "KILOWATT/HORA");
    public static final NamedDescription ton = new NamedDescription("14", "TONELADA");
    public static final NamedDescription barrel = new NamedDescription("15", "BARRIL");
    /**
     * Net gram has its own code, "16", separate from gram's "02", so the two remain distinct
     * entries.
     */
    public static final NamedDescription netGram = new NamedDescription("16", "GRAMO NETO");
    public static final NamedDescription ten = new NamedDescription("17", "DECENAS");
    public static final NamedDescription hundred = new NamedDescription("18", "CIENTOS");
    public static final NamedDescription dozen = new NamedDescription("19", "DOCENAS");
    public static final NamedDescription box = new NamedDescription("20", "CAJA");
    public static final NamedDescription bottle = new NamedDescription("21", "BOTELLA");
    /**
     * Services take "99", outside the consecutive run from "01" to "21".
     */
    public static final NamedDescription service = new NamedDescription("99", "SERVICIOS");

    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        // The adds run in code order, "01" through "21" and then "99".
        catalog.add(kilogram);
        catalog.add(gram);
        catalog.add(linearMeter);
        catalog.add(squareMeter);
        catalog.add(cubicMeter);
        catalog.add(piece);
        catalog.add(head);
        catalog.add(liter);
        catalog.add(pair);
        catalog.add(kilowatt);
        catalog.add(thousand);
        catalog.add(set);
        catalog.add(kilowattHour);
        catalog.add(ton);
        catalog.add(barrel);
        catalog.add(netGram);
        catalog.add(ten);
        catalog.add(hundred);
        catalog.add(dozen);
        catalog.add(box);
        catalog.add(bottle);
        catalog.add(service);
    }
}
