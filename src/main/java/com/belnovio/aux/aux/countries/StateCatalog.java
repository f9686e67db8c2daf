/*
 * Defines the thirty-two states as constants with two-digit codes "01" to "32" and Spanish names,
 * and adds them to one shared catalog during class initialization. The static block adds them in
 * code order. That order is close to alphabetical but not the same, so a list shown in insertion
 * order is not sorted by name.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * StateCatalog class
 *
 */
public class StateCatalog
{
    /**
     * Codes are zero-padded, so text order equals numeric order for all 32 entries. "09" sorts
     * before "10" as a string, while an unpadded "9" would not.
     */
    static final public NamedDescription aguascalientes=
        new NamedDescription("01","Aguascalientes", false);

    static final public NamedDescription bajaCalifornia=
        new NamedDescription("02","Baja California", false);

    static final public NamedDescription bajaCaliforniaSur=
        new NamedDescription("03","Baja California Sur", false);

    static final public NamedDescription campeche=
        new NamedDescription("04","Campeche", false);

    static final public NamedDescription coahuila=
        new NamedDescription("05","Coahuila", false);

    static final public NamedDescription colima=
        new NamedDescription("06","Colima", false);

    /**
     * Coded "07", after colima "06", so code order and alphabetical order differ here. Sorting by
     * name would move chiapas, chihuahua and mexicoCity ahead of coahuila.
     */
    static final public NamedDescription chiapas=
        new NamedDescription("07","Chiapas", false);

    static final public NamedDescription chihuahua=
        new NamedDescription("08","Chihuahua", false);

    /**
     * Its description contains "México", which is the whole description of mexicoState ("15"). A
     * lookup that matches text by substring would therefore return both entries.
     */
    static final public NamedDescription mexicoCity=
        new NamedDescription("09","Ciudad de México", false);

    static final public NamedDescription durango=
        new NamedDescription("10","Durango", false);

    static final public NamedDescription guanajuato=
        new NamedDescription("11","Guanajuato", false);

    static final public NamedDescription guerrero=
        new NamedDescription("12","Guerrero", false);

    static final public NamedDescription hidalgo=
        new NamedDescription("13","Hidalgo", false);

    static final public NamedDescription jalisco=
        new NamedDescription("14","Jalisco", false);

    /**
     * Distinct from mexicoCity ("09") in both code and description. Match on the full text or on
     * the code to tell the two apart.
     */
    static final public NamedDescription mexicoState=
        new NamedDescription("15","México", false);

    static final public NamedDescription michoacan=
        new NamedDescription("16","Michoacan", false);

    static final public NamedDescription morelos=
        new NamedDescription("17","Morelos", false);

    static final public NamedDescription nayarit=
        new NamedDescription("18","Nayarit", false);

    static final public NamedDescription nuevoLeon=
        new NamedDescription("19","Nuevo León", false);

    static final public NamedDescription oaxaca=
        new NamedDescription("20","Oaxaca", false);

    static final public NamedDescription puebla=
        new NamedDescription("21","Puebla", false);

    static final public NamedDescription queretaro=
        new NamedDescription("22","Querétaro", false);

    static final public NamedDescription quintanaRoo=
        new NamedDescription("23","Quintana Roo", false);

    static final public NamedDescription sanLuisPotosi=
        new NamedDescription("24","San Luis Potosí", false);

    static final public NamedDescription sinaloa=
        new NamedDescription("25","Sinaloa", false);

    static final public NamedDescription sonora=
        new NamedDescription("26","Sonora", false);

    static final public NamedDescription tabasco=
        new NamedDescription("27","Tabasco", false);

    static final public NamedDescription tamaulipas=
        new NamedDescription("28","Tamaulipas", false);

    static final public NamedDescription tlaxcala=
        new NamedDescription("29","Tlaxcala", false);

    static final public NamedDescription veracruz=
        new NamedDescription("30","Veracruz", false);

    static final public NamedDescription yucatan=
        new NamedDescription("31","Yucatán", false);

    static final public NamedDescription zacatecas=
        new NamedDescription("32","Zacatecas", false);

    /**
     * The field reference is final, but the catalog is not frozen: add is public, so any caller
     * can append to this shared list.
     */
    static final public DescriptionCatalog states=new DescriptionCatalog();

    /**
     * This block must follow the field declarations, because fields initialize in textual order.
     * Since the references are qualified with the class name, the compiler would accept a block
     * placed earlier, and it would then add nulls.
     */
    static
    {
        states.add(StateCatalog.aguascalientes);
        states.add(StateCatalog.bajaCalifornia);
        states.add(StateCatalog.bajaCaliforniaSur);
        states.add(StateCatalog.campeche);
        states.add(StateCatalog.coahuila);
        states.add(StateCatalog.colima);
        states.add(StateCatalog.chiapas);
        states.add(StateCatalog.chihuahua);
        states.add(StateCatalog.mexicoCity);
        states.add(StateCatalog.durango);
        states.add(StateCatalog.guanajuato);
        states.add(StateCatalog.guerrero);
        states.add(StateCatalog.hidalgo);
        states.add(StateCatalog.jalisco);
        states.add(StateCatalog.mexicoState);
        states.add(StateCatalog.michoacan);
        states.add(StateCatalog.morelos);
        states.add(StateCatalog.nayarit);
        states.add(StateCatalog.nuevoLeon);
        states.add(StateCatalog.oaxaca);
        states.add(StateCatalog.puebla);
        states.add(StateCatalog.queretaro);
        states.add(StateCatalog.quintanaRoo);
        states.add(StateCatalog.sanLuisPotosi);
        states.add(StateCatalog.sinaloa);
        states.add(StateCatalog.sonora);
        states.add(StateCatalog.tabasco);
        states.add(StateCatalog.tamaulipas);
        states.add(StateCatalog.tlaxcala);
        states.add(StateCatalog.veracruz);
        states.add(StateCatalog.yucatan);
        // The last add. A state appended after this line would follow zacatecas "32" in insertion
        // order.
        states.add(StateCatalog.zacatecas);
    }
}
