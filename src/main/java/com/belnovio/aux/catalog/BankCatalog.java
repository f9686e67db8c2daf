/*
 * Defines a fixed set of financial-institution entries as shared NamedDescription constants, each
 * pairing a three-character numeric code with an uppercase display name, and registers every one
 * of them in a single DescriptionCatalog during class initialization. Callers can reference a
 * constant directly or go through the catalog field, and both reach the same instances. The static
 * block adds entries in declaration order, so the constant list and the add calls must be edited
 * together. A constant that is declared but not added can be reached by its field name but is
 * absent from the catalog.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Holds only static members; nothing here depends on an instance, and the implicit public
 * constructor produces objects with no state of their own.
 */
public class BankCatalog {
    /**
     * Codes are strings, not numbers, so the leading zeros are part of the value: "002" and "2"
     * are different strings, and turning a code into an int and back would give "2". Every entry
     * in this class passes false as the third constructor argument; the two-argument form used in
     * CancelReasonCatalog is a separate overload.
     */
    public final static NamedDescription BANAMEX = new NamedDescription("002", "BANAMEX", false);
    /**
     * Codes are not contiguous: "002" is followed by "006" and then "009", so a lookup cannot walk
     * a numeric range and has to go through the declared entries.
     */
    public final static NamedDescription BANCOMEXT = new NamedDescription("006", "BANCOMEXT", false);
    public final static NamedDescription BANOBRAS = new NamedDescription("009", "BANOBRAS", false);
    public final static NamedDescription BBVA_BANCOMER = new NamedDescription("012", "BBVA BANCOMER", false);
    public final static NamedDescription SANTANDER = new NamedDescription("014", "SANTANDER", false);
    public final static NamedDescription BANJERCITO = new NamedDescription("019", "BANJERCITO", false);
    public final static NamedDescription HSBC = new NamedDescription("021", "HSBC", false);
    public final static NamedDescription BAJIO = new NamedDescription("030", "BAJIO", false);
    public final static NamedDescription IXE = new NamedDescription("032", "IXE", false);
    public final static NamedDescription INBURSA = new NamedDescription("036", "INBURSA", false);
    public final static NamedDescription INTERACCIONES = new NamedDescription("037", "INTERACCIONES", false);
    public final static NamedDescription MIFEL = new NamedDescription("042", "MIFEL", false); 
    public final static NamedDescription SCOTIABANK = new NamedDescription("044", "SCOTIABANK", false); 
    public final static NamedDescription BANREGIO = new NamedDescription("058", "BANREGIO", false); 
    public final static NamedDescription INVEX = new NamedDescription("059", "INVEX", false); 
    public final static NamedDescription BANSI = new NamedDescription("060", "BANSI", false);
    public final static NamedDescription AFIRME = new NamedDescription("062", "AFIRME", false); 
    public final static NamedDescription BANORTE = new NamedDescription("072", "BANORTE", false); 
    /**
     * Here the codes move into the one-hundreds; from "002" up to "168", each declaration has a
     * higher code than the one before it.
     */
    public final static NamedDescription THE_ROYAL_BANK = new NamedDescription("102", "THE ROYAL BANK", false);
    public final static NamedDescription AMERICAN_EXPRESS = new NamedDescription("103", "AMERICAN EXPRESS", false); 
    public final static NamedDescription BAMSA = new NamedDescription("106", "BAMSA", false); 
    public final static NamedDescription TOKYO = new NamedDescription("108", "TOKYO", false); 
    public final static NamedDescription JP_MORGAN = new NamedDescription("110", "JP MORGAN", false); 
    public final static NamedDescription BMONEX = new NamedDescription("112", "BMONEX", false); 
    public final static NamedDescription VE_POR_MAS = new NamedDescription("113", "VE POR MAS", false); 
    public final static NamedDescription ING = new NamedDescription("116", "ING", false); 
    public final static NamedDescription DEUTSCHE = new NamedDescription("124", "DEUTSCHE", false);
    public final static NamedDescription CREDIT_SUISSE = new NamedDescription("126", "CREDIT SUISSE", false);
    public final static NamedDescription AZTECA = new NamedDescription("127", "AZTECA", false); 
    public final static NamedDescription AUTOFIN = new NamedDescription("128", "AUTOFIN", false); 
    public final static NamedDescription BARCLAYS = new NamedDescription("129", "BARCLAYS", false); 
    public final static NamedDescription COMPARTAMOS = new NamedDescription("130", "COMPARTAMOS", false); 
    public final static NamedDescription BANCO_FAMSA = new NamedDescription("131", "BANCO FAMSA", false); 
    public final static NamedDescription BMULTIVA = new NamedDescription("132", "BMULTIVA", false); 
    public final static NamedDescription ACTINVER = new NamedDescription("133", "ACTINVER", false); 
    /**
     * Field names swap out characters that Java identifiers cannot contain, such as the hyphen
     * here, the spaces in other entries and the ampersand under code "610"; the display text keeps
     * those characters, so a search by name must use the string, not the field name.
     */
    public final static NamedDescription WAL_MART = new NamedDescription("134", "WAL-MART", false); 
    public final static NamedDescription NAFIN = new NamedDescription("135", "NAFIN", false); 
    public final static NamedDescription INTERBANCO = new NamedDescription("136", "INTERBANCO", false); 
    public final static NamedDescription BANCOPPEL = new NamedDescription("137", "BANCOPPEL", false);
    public final static NamedDescription ABC_CAPITAL = new NamedDescription("138", "ABC CAPITAL", false); 
    public final static NamedDescription UBS_BANK = new NamedDescription("139", "UBS BANK", false); 
    public final static NamedDescription CONSUBANCO = new NamedDescription("140", "CONSUBANCO", false); 
    public final static NamedDescription VOLKSWAGEN = new NamedDescription("141", "VOLKSWAGEN", false); 
    public final static NamedDescription CIBANCO = new NamedDescription("143", "CIBANCO", false); 
    public final static NamedDescription BBASE = new NamedDescription("145", "BBASE", false); 
    public final static NamedDescription BANKAOOL = new NamedDescription("147", "BANKAOOL", false); 
    public final static NamedDescription PAGATODO = new NamedDescription("148", "PAGATODO", false); 
    public final static NamedDescription FORJADORES = new NamedDescription("149", "FORJADORES", false); 
    public final static NamedDescription INMOBILIARIO = new NamedDescription("150", "INMOBILIARIO", false); 
    /**
     * The display text carries an accented letter that the field name lacks; the literal compiles
     * to these characters only when the compiler reads this file with the encoding it was saved
     * in, otherwise the stored name gets different characters.
     */
    public final static NamedDescription DONDE = new NamedDescription("151", "DONDÉ", false); 
    public final static NamedDescription BANCREA = new NamedDescription("152", "BANCREA", false); 
    public final static NamedDescription PROGRESO = new NamedDescription("153", "PROGRESO", false); 
    public final static NamedDescription BANCO_FINTERRA = new NamedDescription("154", "BANCO FINTERRA", false); 
    public final static NamedDescription ICBC = new NamedDescription("155", "ICBC", false); 
    public final static NamedDescription SABADELL = new NamedDescription("156", "SABADELL", false); 
    public final static NamedDescription SHINHAN = new NamedDescription("157", "SHINHAN", false); 
    public final static NamedDescription MIZUHO_BANK = new NamedDescription("158", "MIZUHO BANK", false); 
    public final static NamedDescription BANK_OF_CHINA = new NamedDescription("159", "BANK OF CHINA", false); 
    public final static NamedDescription BANCO_S3 = new NamedDescription("160", "BANCO S3", false); 
    public final static NamedDescription BANSEFI = new NamedDescription("166", "BANSEFI", false); 
    public final static NamedDescription HIPOTECARIA_FEDERAL = new NamedDescription("168", "HIPOTECARIA FEDERAL", false); 
    /**
     * Codes jump from "168" to the six-hundreds here, and within this group the order stays
     * ascending up to "902".
     */
    public final static NamedDescription MONEXCB = new NamedDescription("600", "MONEXCB", false);
    public final static NamedDescription GBM = new NamedDescription("601", "GBM", false);
    public final static NamedDescription MASARI = new NamedDescription("602", "MASARI", false);
    public final static NamedDescription VALUE = new NamedDescription("605", "VALUE", false);
    public final static NamedDescription ESTRUCTURADORES = new NamedDescription("606", "ESTRUCTURADORES", false);
    public final static NamedDescription TIBER = new NamedDescription("607", "TIBER", false);
    public final static NamedDescription VECTOR = new NamedDescription("608", "VECTOR", false);
    public final static NamedDescription B_AND_B = new NamedDescription("610", "B&B", false);
    public final static NamedDescription ACCIVAL = new NamedDescription("614", "ACCIVAL", false); 
    public final static NamedDescription MERRILL_LYNCH = new NamedDescription("615", "MERRILL LYNCH", false); 
    public final static NamedDescription FINAMEX = new NamedDescription("616", "FINAMEX", false);
    public final static NamedDescription VALMEX = new NamedDescription("617", "VALMEX", false); 
    public final static NamedDescription UNICA = new NamedDescription("618", "UNICA", false); 
    public final static NamedDescription MAPFRE = new NamedDescription("619", "MAPFRE", false); 
    public final static NamedDescription PROFUTURO = new NamedDescription("620", "PROFUTURO", false); 
    public final static NamedDescription CB_ACTINVER = new NamedDescription("621", "CB ACTINVER", false); 
    public final static NamedDescription OACTIN = new NamedDescription("622", "OACTIN", false); 
    /**
     * Has exactly the same display text as the entry under code "649"; only the code and the field
     * name tell the two apart, so a lookup or map keyed on display text cannot distinguish them,
     * and code is the value to key on.
     */
    public final static NamedDescription SKANDIA = new NamedDescription("623", "SKANDIA", false);
    public final static NamedDescription CBDEUTSCHE = new NamedDescription("626", "CBDEUTSCHE", false);
    public final static NamedDescription ZURICH = new NamedDescription("627", "ZURICH", false); 
    public final static NamedDescription ZURICHVI = new NamedDescription("628", "ZURICHVI", false); 
    public final static NamedDescription SU_CASITA = new NamedDescription("629", "SU CASITA", false); 
    public final static NamedDescription CB_INTERCAM = new NamedDescription("630", "CB INTERCAM", false); 
    public final static NamedDescription CI_BOLSA = new NamedDescription("631", "CI BOLSA", false); 
    public final static NamedDescription BULLTICK_CB = new NamedDescription("632", "BULLTICK CB", false); 
    public final static NamedDescription STERLING = new NamedDescription("633", "STERLING", false); 
    public final static NamedDescription FINCOMUN = new NamedDescription("634", "FINCOMUN", false); 
    public final static NamedDescription HDI_SEGUROS = new NamedDescription("636", "HDI SEGUROS", false); 
    public final static NamedDescription ORDER = new NamedDescription("637", "ORDER", false); 
    public final static NamedDescription AKALA = new NamedDescription("638", "AKALA", false);
    public final static NamedDescription CB_JPMORGAN = new NamedDescription("640", "CB JPMORGAN", false); 
    public final static NamedDescription REFORMA = new NamedDescription("642", "REFORMA", false); 
    public final static NamedDescription STP = new NamedDescription("646", "STP", false);
    public final static NamedDescription TELECOMM = new NamedDescription("647", "TELECOMM", false);
    public final static NamedDescription EVERCORE = new NamedDescription("648", "EVERCORE", false);
    /**
     * The field name differs from its display text, which is identical to that of code "623"; code
     * "649" is the value that distinguishes this entry.
     */
    public final static NamedDescription SKANDIA_SEGUROS = new NamedDescription("649", "SKANDIA", false);
    public final static NamedDescription SEGMTY = new NamedDescription("651", "SEGMTY", false);
    public final static NamedDescription ASEA = new NamedDescription("652", "ASEA", false);
    public final static NamedDescription KUSPIT = new NamedDescription("653", "KUSPIT", false);
    public final static NamedDescription SOFIEXPRESS = new NamedDescription("655", "SOFIEXPRESS", false);
    public final static NamedDescription UNAGRA = new NamedDescription("656", "UNAGRA", false);
    public final static NamedDescription OPCIONES_EMPRESARIALES_NOROESTE = new NamedDescription("659", "OPCIONES EMPRESARIALES DEL NOROESTE", false);
    /**
     * Codes "901" and "902" are declared before "670", so past this point declaration order is not
     * sorted by code; the static block repeats that order, the catalog receives "670" last, and
     * anything that needs code order has to sort.
     */
    public final static NamedDescription CLS = new NamedDescription("901", "CLS", false);
    public final static NamedDescription INDEVAL = new NamedDescription("902", "INDEVAL", false);
    public final static NamedDescription LIBERTAD = new NamedDescription("670", "LIBERTAD", false);

    /**
     * Declared after every constant and before the static block, because Java rejects a static
     * initializer that names a static field declared further down and initializes static fields
     * top to bottom, so the constants already exist when the block passes them to add. final fixes
     * only this reference; whether entries can be added or removed later depends on
     * DescriptionCatalog.
     */
    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        // Runs once, when the JVM initializes the class, and the JVM finishes that initialization
        // before any other thread can use the class, so readers of catalog see every add below.
        // Each constant is added exactly once, in the order it is declared.
        catalog.add( BANAMEX );
        catalog.add( BANCOMEXT );
        catalog.add( BANOBRAS );
        catalog.add( BBVA_BANCOMER );
        catalog.add( SANTANDER );
        catalog.add( BANJERCITO );
        catalog.add( HSBC );
        catalog.add( BAJIO );
        catalog.add( IXE );
        catalog.add( INBURSA );
        catalog.add( INTERACCIONES );
        catalog.add( MIFEL );
        catalog.add( SCOTIABANK );
        catalog.add( BANREGIO );
        catalog.add( INVEX );
        catalog.add( BANSI );
        catalog.add( AFIRME );
        catalog.add( BANORTE );
        catalog.add( THE_ROYAL_BANK );
        catalog.add( AMERICAN_EXPRESS );
        catalog.add( BAMSA );
        catalog.add( TOKYO );
        catalog.add( JP_MORGAN );
        catalog.add( BMONEX );
        catalog.add( VE_POR_MAS );
        catalog.add( ING );
        catalog.add( DEUTSCHE );
        catalog.add( CREDIT_SUISSE );
        catalog.add( AZTECA );
        catalog.add( AUTOFIN );
        catalog.add( BARCLAYS );
        catalog.add( COMPARTAMOS );
        catalog.add( BANCO_FAMSA );
        catalog.add( BMULTIVA );
        catalog.add( ACTINVER );
        catalog.add( WAL_MART );
        catalog.add( NAFIN );
        catalog.add( INTERBANCO );
        catalog.add( BANCOPPEL );
        catalog.add( ABC_CAPITAL );
        catalog.add( UBS_BANK );
        catalog.add( CONSUBANCO );
        catalog.add( VOLKSWAGEN );
        catalog.add( CIBANCO );
        catalog.add( BBASE );
        catalog.add( BANKAOOL );
        catalog.add( PAGATODO );
        catalog.add( FORJADORES );
        catalog.add( INMOBILIARIO );
        catalog.add( DONDE );
        catalog.add( BANCREA );
        catalog.add( PROGRESO );
        catalog.add( BANCO_FINTERRA );
        catalog.add( ICBC );
        catalog.add( SABADELL );
        catalog.add( SHINHAN );
        catalog.add( MIZUHO_BANK );
        catalog.add( BANK_OF_CHINA );
        catalog.add( BANCO_S3 );
        catalog.add( BANSEFI );
        catalog.add( HIPOTECARIA_FEDERAL );
        // First add of the six-hundreds group; the adds mirror the field list one-to-one, so a new
        // constant inserted above needs its add at the matching position to keep catalog order
        // aligned with declaration order.
        catalog.add( MONEXCB );
        catalog.add( GBM );
        catalog.add( MASARI );
        catalog.add( VALUE );
        catalog.add( ESTRUCTURADORES );
        catalog.add( TIBER );
        catalog.add( VECTOR );
        catalog.add( B_AND_B );
        catalog.add( ACCIVAL );
        catalog.add( MERRILL_LYNCH );
        catalog.add( FINAMEX );
        catalog.add( VALMEX );
        catalog.add( UNICA );
        catalog.add( MAPFRE );
        catalog.add( PROFUTURO );
        catalog.add( CB_ACTINVER );
        catalog.add( OACTIN );
        // Registers code "623"; the add under code "649" registers the other entry with the same
        // display text, so whatever DescriptionCatalog does with equal display texts applies to
        // this pair.
        catalog.add( SKANDIA );
        catalog.add( CBDEUTSCHE );
        catalog.add( ZURICH );
        catalog.add( ZURICHVI );
        catalog.add( SU_CASITA );
        catalog.add( CB_INTERCAM );
        catalog.add( CI_BOLSA );
        catalog.add( BULLTICK_CB );
        catalog.add( STERLING );
        catalog.add( FINCOMUN );
        catalog.add( HDI_SEGUROS );
        catalog.add( ORDER );
        catalog.add( AKALA );
        catalog.add( CB_JPMORGAN );
        catalog.add( REFORMA );
        catalog.add( STP );
        catalog.add( TELECOMM );
        catalog.add( EVERCORE );
        catalog.add( SKANDIA_SEGUROS );
        catalog.add( SEGMTY );
        catalog.add( ASEA );
        catalog.add( KUSPIT );
        catalog.add( SOFIEXPRESS );
        catalog.add( UNAGRA );
        catalog.add( OPCIONES_EMPRESARIALES_NOROESTE );
        catalog.add( CLS );
        catalog.add( INDEVAL );
        // Last add, for code "670", which matches its position at the end of the field list rather
        // than its numeric place.
        catalog.add( LIBERTAD );
    }
}
