/*
 * Builds a fixed catalog of currencies, each a three-letter ISO 4217 code paired with a Spanish
 * description and a false third argument, and exposes it two ways: as individual public constants
 * and through the shared registry. When the class is initialized, Java first creates the constants
 * in declaration order, then creates registry, then runs the static block that passes each
 * constant to registry.add. Any first access to a constant or to registry triggers this whole
 * setup once, so callers never need to call anything to populate the catalog. The static block
 * passes these same constant references to registry, so a caller may use either path for a given
 * currency.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * ISO 4217 currency codes with their Spanish descriptions, all registered in {@link #registry}.
 */
public class CurrencyCodes {
    /**
     * Every constant follows one pattern: the upper-case code, its Spanish description, and false
     * as the third argument. All entries in this class pass false, so that flag never tells one
     * currency from another here. Each field name is the lowercase code, so a caller can write
     * CurrencyCodes.eur to reach the EUR entry. The one exception to that naming is the TRY entry
     * further down.
     */
    public final static NamedDescription aed=new NamedDescription("AED","Dirham de los Emiratos Árabes Unidos", false);
    public final static NamedDescription afn=new NamedDescription("AFN","Afgani afgano", false);
    public final static NamedDescription all=new NamedDescription("ALL","Lek albanés", false);
    public final static NamedDescription amd=new NamedDescription("AMD","Dram armenio", false);
    public final static NamedDescription ang=new NamedDescription("ANG","Florín antillano neerlandés", false);
    public final static NamedDescription aoa=new NamedDescription("AOA","Kwanza angoleño", false);
    public final static NamedDescription ars=new NamedDescription("ARS","Peso argentino", false);
    /**
     * Descriptions are not unique by their leading word. Many start with Dólar, Franco, Peso,
     * Libra or Dinar, and CUP and CUC both begin with Peso cubano, so code that matches on
     * description text instead of the code can hit several entries. The three-letter code is the
     * part that identifies an entry.
     */
    public final static NamedDescription aud=new NamedDescription("AUD","Dólar australiano", false);
    public final static NamedDescription awg=new NamedDescription("AWG","Florín arubeño", false);
    public final static NamedDescription azn=new NamedDescription("AZN","Manat azerbaiyano", false);
    public final static NamedDescription bam=new NamedDescription("BAM","Marco convertible de Bosnia-Herzegovina", false);
    public final static NamedDescription bbd=new NamedDescription("BBD","Dólar de Barbados", false);
    public final static NamedDescription bdt=new NamedDescription("BDT","Taka de Bangladés", false);
    public final static NamedDescription bgn=new NamedDescription("BGN","Lev búlgaro", false);
    public final static NamedDescription bhd=new NamedDescription("BHD","Dinar bahreiní", false);
    public final static NamedDescription bif=new NamedDescription("BIF","Franco burundés", false);
    public final static NamedDescription bmd=new NamedDescription("BMD","Dólar de Bermuda", false);
    public final static NamedDescription bnd=new NamedDescription("BND","Dólar de Brunéi", false);
    public final static NamedDescription bob=new NamedDescription("BOB","Boliviano", false);
    /**
     * BOV, CLF, COU, MXV, USN and USS are described as funds codes or units of account rather than
     * circulating money. Each sits next to the currency it relates to and carries the same false
     * flag as every other entry. Nothing in this class sets them apart, so a caller that wants
     * only spendable currencies has to filter them itself, for example by code.
     */
    public final static NamedDescription bov=new NamedDescription("BOV","Mvdol boliviano (código de fondos)", false);
    public final static NamedDescription brl=new NamedDescription("BRL","Real brasileño", false);
    public final static NamedDescription bsd=new NamedDescription("BSD","Dólar bahameño", false);
    public final static NamedDescription btn=new NamedDescription("BTN","Ngultrum de Bután", false);
    public final static NamedDescription bwp=new NamedDescription("BWP","Pula de Botsuana", false);
    public final static NamedDescription byr=new NamedDescription("BYR","Rublo bielorruso", false);
    public final static NamedDescription bzd=new NamedDescription("BZD","Dólar de Belice", false);
    public final static NamedDescription cad=new NamedDescription("CAD","Dólar canadiense", false);
    /**
     * This description contains a comma. Others contain parentheses or doubled apostrophes, as in
     * the TOP entry. Code that writes descriptions into comma-separated, quoted or markup output
     * must escape them rather than assume plain words.
     */
    public final static NamedDescription cdf=new NamedDescription("CDF","Franco congoleño, o congolés", false);
    public final static NamedDescription chf=new NamedDescription("CHF","Franco suizo", false);
    public final static NamedDescription clf=new NamedDescription("CLF","Unidades de fomento chilenas (código de fondos)", false);
    public final static NamedDescription clp=new NamedDescription("CLP","Peso chileno", false);
    public final static NamedDescription cny=new NamedDescription("CNY","Yuan chino", false);
    public final static NamedDescription cop=new NamedDescription("COP","Peso colombiano", false);
    public final static NamedDescription cou=new NamedDescription("COU","Unidad de valor real colombiana (añadida al COP)", false);
    public final static NamedDescription crc=new NamedDescription("CRC","Colón costarricense", false);
    /**
     * The description itself says this code was replaced by RSD. Withdrawn codes such as this one
     * stay ordinary entries with the same false flag. The only sign of their status is the
     * description text, so logic that must refuse withdrawn codes cannot rely on anything else in
     * this class.
     */
    public final static NamedDescription csd=new NamedDescription("CSD","Dinar serbio (Reemplazado por RSD el 25 de octubre de 2006)", false);
    /**
     * CUP is declared before CUC, breaking the alphabetical run of the other declarations. The
     * static block repeats this same order, so anything that depends on the order of add calls
     * sees CUP first.
     */
    public final static NamedDescription cup=new NamedDescription("CUP","Peso cubano", false);
    public final static NamedDescription cuc=new NamedDescription("CUC", "Peso cubano convertible", false);
    public final static NamedDescription cve=new NamedDescription("CVE","Escudo caboverdiano", false);
    public final static NamedDescription czk=new NamedDescription("CZK","Koruna checa", false);
    public final static NamedDescription djf=new NamedDescription("DJF","Franco yibutiano", false);
    public final static NamedDescription dkk=new NamedDescription("DKK","Corona danesa", false);
    public final static NamedDescription dop=new NamedDescription("DOP","Peso dominicano", false);
    public final static NamedDescription dzd=new NamedDescription("DZD","Dinar argelino", false);
    public final static NamedDescription egp=new NamedDescription("EGP","Libra egipcia", false);
    public final static NamedDescription ern=new NamedDescription("ERN","Nakfa eritreo", false);
    public final static NamedDescription etb=new NamedDescription("ETB","Birr etíope", false);
    /**
     * EUR is an entry like any other, with no special handling or flag. Code that needs a default
     * currency has to name it explicitly, for example CurrencyCodes.eur.
     */
    public final static NamedDescription eur=new NamedDescription("EUR","Euro", false);
    public final static NamedDescription fjd=new NamedDescription("FJD","Dólar fiyiano", false);
    public final static NamedDescription fkp=new NamedDescription("FKP","Libra malvinense", false);
    public final static NamedDescription gbp=new NamedDescription("GBP","Libra esterlina (libra de Gran Bretaña)", false);
    public final static NamedDescription gel=new NamedDescription("GEL","Lari georgiano", false);
    public final static NamedDescription ghs=new NamedDescription("GHS","Cedi ghanés", false);
    public final static NamedDescription gip=new NamedDescription("GIP","Libra de Gibraltar", false);
    public final static NamedDescription gmd=new NamedDescription("GMD","Dalasi gambiano", false);
    public final static NamedDescription gnf=new NamedDescription("GNF","Franco guineano", false);
    public final static NamedDescription gtq=new NamedDescription("GTQ","Quetzal guatemalteco", false);
    public final static NamedDescription gyd=new NamedDescription("GYD","Dólar guyanés", false);
    public final static NamedDescription hkd=new NamedDescription("HKD","Dólar de Hong Kong", false);
    public final static NamedDescription hnl=new NamedDescription("HNL","Lempira hondureño", false);
    public final static NamedDescription hrk=new NamedDescription("HRK","Kuna croata", false);
    public final static NamedDescription htg=new NamedDescription("HTG","Gourde haitiano", false);
    public final static NamedDescription huf=new NamedDescription("HUF","Forint húngaro", false);
    public final static NamedDescription idr=new NamedDescription("IDR","Rupiah indonesia", false);
    public final static NamedDescription ils=new NamedDescription("ILS","Nuevo shéquel israelí", false);
    public final static NamedDescription inr=new NamedDescription("INR","Rupia india", false);
    public final static NamedDescription iqd=new NamedDescription("IQD","Dinar iraquí", false);
    public final static NamedDescription irr=new NamedDescription("IRR","Rial iraní", false);
    public final static NamedDescription isk=new NamedDescription("ISK","Króna islandesa", false);
    public final static NamedDescription jmd=new NamedDescription("JMD","Dólar jamaicano", false);
    public final static NamedDescription jod=new NamedDescription("JOD","Dinar jordano", false);
    public final static NamedDescription jpy=new NamedDescription("JPY","Yen japonés", false);
    public final static NamedDescription kes=new NamedDescription("KES","Chelín keniata", false);
    public final static NamedDescription kgs=new NamedDescription("KGS","Som kirguís (de Kirguistán)", false);
    public final static NamedDescription khr=new NamedDescription("KHR","Riel camboyano", false);
    public final static NamedDescription kmf=new NamedDescription("KMF","Franco comoriano (de Comoras)", false);
    public final static NamedDescription kpw=new NamedDescription("KPW","Won norcoreano", false);
    public final static NamedDescription krw=new NamedDescription("KRW","Won surcoreano", false);
    public final static NamedDescription kwd=new NamedDescription("KWD","Dinar kuwaití", false);
    public final static NamedDescription kyd=new NamedDescription("KYD","Dólar caimano (de Islas Caimán)", false);
    public final static NamedDescription kzt=new NamedDescription("KZT","Tenge kazajo", false);
    public final static NamedDescription lak=new NamedDescription("LAK","Kip lao", false);
    public final static NamedDescription lbp=new NamedDescription("LBP","Libra libanesa", false);
    public final static NamedDescription lkr=new NamedDescription("LKR","Rupia de Sri Lanka", false);
    public final static NamedDescription lrd=new NamedDescription("LRD","Dólar liberiano", false);
    public final static NamedDescription lsl=new NamedDescription("LSL","Loti lesotense", false);
    public final static NamedDescription ltl=new NamedDescription("LTL","Litas lituano", false);
    public final static NamedDescription lvl=new NamedDescription("LVL","Lat letón", false);
    public final static NamedDescription lyd=new NamedDescription("LYD","Dinar libio", false);
    public final static NamedDescription mad=new NamedDescription("MAD","Dirham marroquí", false);
    public final static NamedDescription mdl=new NamedDescription("MDL","Leu moldavo", false);
    public final static NamedDescription mga=new NamedDescription("MGA", "Ariary malgache", false);
    public final static NamedDescription mkd=new NamedDescription("MKD","Denar macedonio", false);
    public final static NamedDescription mmk=new NamedDescription("MMK","Kyat birmano", false);
    public final static NamedDescription mnt=new NamedDescription("MNT","Tughrik mongol", false);
    public final static NamedDescription mop=new NamedDescription("MOP","Pataca de Macao", false);
    public final static NamedDescription mro=new NamedDescription("MRO","Ouguiya mauritana", false);
    public final static NamedDescription mur=new NamedDescription("MUR","Rupia mauricia", false);
    public final static NamedDescription mvr=new NamedDescription("MVR","Rufiyaa maldiva", false);
    public final static NamedDescription mwk=new NamedDescription("MWK","Kwacha malauí", false);
    public final static NamedDescription mxn=new NamedDescription("MXN","Peso mexicano", false);
    public final static NamedDescription mxv=new NamedDescription("MXV","Unidad de Inversión (UDI) mexicana (código de fondos)", false);
    public final static NamedDescription myr=new NamedDescription("MYR","Ringgit malayo", false);
    public final static NamedDescription mzn=new NamedDescription("MZN","Metical mozambiqueño", false);
    public final static NamedDescription nad=new NamedDescription("NAD","Dólar namibio", false);
    public final static NamedDescription ngn=new NamedDescription("NGN","Naira nigeriana", false);
    public final static NamedDescription nio=new NamedDescription("NIO","Córdoba nicaragüense", false);
    public final static NamedDescription nok=new NamedDescription("NOK","Corona noruega", false);
    public final static NamedDescription npr=new NamedDescription("NPR","Rupia nepalesa", false);
    public final static NamedDescription nzd=new NamedDescription("NZD","Dólar neozelandés", false);
    public final static NamedDescription omr=new NamedDescription("OMR","Rial omaní", false);
    public final static NamedDescription pab=new NamedDescription("PAB","Balboa panameña", false);
    public final static NamedDescription pen=new NamedDescription("PEN","Nuevo sol peruano", false);
    public final static NamedDescription pgk=new NamedDescription("PGK","Kina de Papúa Nueva Guinea", false);
    public final static NamedDescription php=new NamedDescription("PHP","Peso filipino", false);
    public final static NamedDescription pkr=new NamedDescription("PKR","Rupia pakistaní", false);
    public final static NamedDescription pln=new NamedDescription("PLN","zloty polaco", false);
    public final static NamedDescription pyg=new NamedDescription("PYG","Guaraní paraguayo", false);
    public final static NamedDescription qar=new NamedDescription("QAR","Rial qatarí", false);
    public final static NamedDescription ron=new NamedDescription("RON","Leu rumano", false);
    public final static NamedDescription rub=new NamedDescription("RUB","Rublo ruso", false);
    public final static NamedDescription rwf=new NamedDescription("RWF","Franco ruandés", false);
    public final static NamedDescription sar=new NamedDescription("SAR","Riyal saudí", false);
    public final static NamedDescription sbd=new NamedDescription("SBD","Dólar de las Islas Salomón", false);
    public final static NamedDescription scr=new NamedDescription("SCR","Rupia de Seychelles", false);
    public final static NamedDescription sdg=new NamedDescription("SDG","Dinar sudanés", false);
    public final static NamedDescription sek=new NamedDescription("SEK","Corona sueca", false);
    public final static NamedDescription sgd=new NamedDescription("SGD","Dólar de Singapur", false);
    public final static NamedDescription shp=new NamedDescription("SHP","Libra de Santa Helena", false);
    public final static NamedDescription sll=new NamedDescription("SLL","Leone de Sierra Leona", false);
    public final static NamedDescription sos=new NamedDescription("SOS","Chelín somalí", false);
    public final static NamedDescription srd=new NamedDescription("SRD","Dólar surinamés", false);
    public final static NamedDescription std=new NamedDescription("STD","Dobra de Santo Tomé y Príncipe", false);
    public final static NamedDescription syp=new NamedDescription("SYP","Libra siria", false);
    public final static NamedDescription szl=new NamedDescription("SZL","Lilangeni suazi", false);
    public final static NamedDescription thb=new NamedDescription("THB","Baht tailandés", false);
    public final static NamedDescription tjs=new NamedDescription("TJS","Somoni tayik (de Tayikistán)", false);
    public final static NamedDescription tmt=new NamedDescription("TMT","Manat turcomano", false);
    public final static NamedDescription tnd=new NamedDescription("TND","Dinar tunecino", false);
    public final static NamedDescription top=new NamedDescription("TOP","Pa''anga tongano", false);
    /**
     * This field cannot be named try like its siblings because try is a reserved Java keyword and
     * cannot be an identifier. The entry itself still carries the code TRY, so only the Java field
     * name differs from the lowercase-code pattern.
     */
    public final static NamedDescription turkishLira = new NamedDescription("TRY", "Lira turca", false);
    public final static NamedDescription ttd=new NamedDescription("TTD","Dólar de Trinidad y Tobago", false);
    public final static NamedDescription twd=new NamedDescription("TWD","Dólar taiwanés", false);
    public final static NamedDescription tzs=new NamedDescription("TZS","Chelín tanzano", false);
    public final static NamedDescription uah=new NamedDescription("UAH","Grivna ucraniana", false);
    public final static NamedDescription ugx=new NamedDescription("UGX","Chelín ugandés", false);
    public final static NamedDescription usd=new NamedDescription("USD","Dólar estadounidense", false);
    /**
     * USD, USN and USS are three separate entries for the US dollar. Their descriptions tell them
     * apart: USN is next-day funds and USS is same-day funds. A caller choosing by country or by
     * the word Dólar estadounidense will find all three, so selection should go by code.
     */
    public final static NamedDescription usn=new NamedDescription("USN","Dólar estadounidense (Siguiente día) (código de fondos)", false);
    public final static NamedDescription uss=new NamedDescription("USS","Dólar estadounidense (Mismo día) (código de fondos)", false);
    public final static NamedDescription uyu=new NamedDescription("UYU","Peso uruguayo", false);
    public final static NamedDescription uzs=new NamedDescription("UZS","Som uzbeko", false);
    public final static NamedDescription vef=new NamedDescription("VEF","Bolívar fuerte venezolano", false);
    public final static NamedDescription vnd=new NamedDescription("VND","Dong vietnamita", false);
    public final static NamedDescription vuv=new NamedDescription("VUV","Vatu vanuatense", false);
    public final static NamedDescription wst=new NamedDescription("WST","Tala samoana", false);
    public final static NamedDescription xaf=new NamedDescription("XAF","Franco CFA de África Central", false);
    /**
     * XAG, XAU, XPD and XPT describe one ounce of a precious metal rather than a national
     * currency. They are built and registered exactly like currencies, so anything iterating
     * registry will see them alongside money unless it excludes them by code.
     */
    public final static NamedDescription xag=new NamedDescription("XAG", "Onza de plata", false);
    public final static NamedDescription xau=new NamedDescription("XAU", "Onza de oro", false);
    /**
     * XBA through XBD have descriptions mostly in English with a Spanish note in parentheses,
     * unlike the Spanish-only text of most entries. Display code therefore gets mixed-language
     * text for these four codes.
     */
    public final static NamedDescription xba=new NamedDescription("XBA", "European Composite Unit (EURCO) (unidad del mercado de bonos)", false);
    public final static NamedDescription xbb=new NamedDescription("XBB", "European Monetary Unit (E.M.U.-6) (unidad del mercado de bonos)", false);
    public final static NamedDescription xbc=new NamedDescription("XBC", "European Unit of Account 9 (E.U.A.-9) (unidad del mercado de bonos)", false);
    public final static NamedDescription xbd=new NamedDescription("XBD", "European Unit of Account 17 (E.U.A.-17) (unidad del mercado de bonos)", false);
    public final static NamedDescription xcd=new NamedDescription("XCD","Dólar del Caribe Oriental", false);
    public final static NamedDescription xdr=new NamedDescription("XDR","Derechos Especiales de Giro (FMI)", false);
    /**
     * XFO and XFU are marked in their descriptions as special settlement currencies, again in
     * partly English text. Like the other X-prefixed entries they carry no distinguishing flag.
     */
    public final static NamedDescription xfo=new NamedDescription("XFO","Franco de oro (Special settlement currency)", false);
    public final static NamedDescription xfu=new NamedDescription("XFU","Franco UIC (Special settlement currency)", false);
    public final static NamedDescription xof=new NamedDescription("XOF","Franco CFA de África Occidental", false);
    public final static NamedDescription xpd=new NamedDescription("XPD","Onza de paladio", false);
    public final static NamedDescription xpf=new NamedDescription("XPF","Franco CFP", false);
    public final static NamedDescription xpt=new NamedDescription("XPT","Onza de platino", false);
    /**
     * XTS is described as reserved for testing, and XXX as the code for transactions with no
     * currency involved. Both are added to registry like real currencies, so validation that must
     * reject test or no-currency codes needs its own check.
     */
    public final static NamedDescription xts=new NamedDescription("XTS","Reservado para pruebas", false);
    public final static NamedDescription xxx=new NamedDescription("XXX", "Los códigos asignados para las transacciones en que intervenga ninguna moneda", false);
    public final static NamedDescription yer=new NamedDescription("YER", "Rial yemení (de Yemen)", false);
    public final static NamedDescription zar=new NamedDescription("ZAR", "Rand sudafricano", false);
    public final static NamedDescription zmw=new NamedDescription("ZMW", "Kwacha zambiano", false);
    /**
     * ZWL is the last constant, declared before registry and the static block. Because static
     * initializers run in textual order, any new field placed above registry is created before the
     * block runs. A field placed after the static block would only compile if the block does not
     * name it, since reading a static field by simple name before its declaration is an illegal
     * forward reference.
     */
    public final static NamedDescription zwl=new NamedDescription("ZWL", "Dólar zimbabuense", false);
    /**
     * Must stay between the constants and the static block. Java runs static field initializers
     * and static blocks top to bottom, so moving this declaration below the block would leave
     * registry null when the first add runs. The resulting NullPointerException would surface as
     * an ExceptionInInitializerError. The final modifier fixes only this reference; it does not
     * stop code from changing the catalog object it points to.
     */
    public final static DescriptionCatalog registry=new DescriptionCatalog();
    static {
        // Adds the constants one call per line in exactly their declaration order: 176 fields
        // above and 176 add calls here. Adding a currency takes both a new field and a new add
        // call. A field without its call is still reachable as a constant but never reaches
        // registry, and nothing here checks that the two lists stay in step.
        registry.add(aed);
        registry.add(afn);
        registry.add(all);
        registry.add(amd);
        registry.add(ang);
        registry.add(aoa);
        registry.add(ars);
        registry.add(aud);
        registry.add(awg);
        registry.add(azn);
        registry.add(bam);
        registry.add(bbd);
        registry.add(bdt);
        registry.add(bgn);
        registry.add(bhd);
        registry.add(bif);
        registry.add(bmd);
        registry.add(bnd);
        registry.add(bob);
        registry.add(bov);
        registry.add(brl);
        registry.add(bsd);
        registry.add(btn);
        registry.add(bwp);
        registry.add(byr);
        registry.add(bzd);
        registry.add(cad);
        registry.add(cdf);
        registry.add(chf);
        registry.add(clf);
        registry.add(clp);
        registry.add(cny);
        registry.add(cop);
        registry.add(cou);
        registry.add(crc);
        registry.add(csd);
        registry.add(cup);
        // CUC is added right after CUP, mirroring the declaration order above rather than strict
        // alphabetical order. If registry keeps insertion order, this is the order callers will
        // see.
        registry.add(cuc);
        registry.add(cve);
        registry.add(czk);
        registry.add(djf);
        registry.add(dkk);
        registry.add(dop);
        registry.add(dzd);
        registry.add(egp);
        registry.add(ern);
        registry.add(etb);
        // The euro is added in its alphabetical place with no special treatment. Nothing in this
        // block marks one entry as primary or default.
        registry.add(eur);
        registry.add(fjd);
        registry.add(fkp);
        registry.add(gbp);
        registry.add(gel);
        registry.add(ghs);
        registry.add(gip);
        registry.add(gmd);
        registry.add(gnf);
        registry.add(gtq);
        registry.add(gyd);
        registry.add(hkd);
        registry.add(hnl);
        registry.add(hrk);
        registry.add(htg);
        registry.add(huf);
        registry.add(idr);
        registry.add(ils);
        registry.add(inr);
        registry.add(iqd);
        registry.add(irr);
        registry.add(isk);
        registry.add(jmd);
        registry.add(jod);
        registry.add(jpy);
        registry.add(kes);
        registry.add(kgs);
        registry.add(khr);
        registry.add(kmf);
        registry.add(kpw);
        registry.add(krw);
        registry.add(kwd);
        registry.add(kyd);
        registry.add(kzt);
        registry.add(lak);
        registry.add(lbp);
        registry.add(lkr);
        registry.add(lrd);
        registry.add(lsl);
        registry.add(ltl);
        // Each call passes the constant reference itself, so the entry registry receives is the
        // same one built above. Whatever registry.add does with it happens during class
        // initialization, before any caller can read registry.
        registry.add(lvl);
        registry.add(lyd);
        registry.add(mad);
        registry.add(mdl);
        registry.add(mga);
        registry.add(mkd);
        registry.add(mmk);
        registry.add(mnt);
        registry.add(mop);
        registry.add(mro);
        registry.add(mur);
        registry.add(mvr);
        registry.add(mwk);
        registry.add(mxn);
        registry.add(mxv);
        registry.add(myr);
        registry.add(mzn);
        registry.add(nad);
        registry.add(ngn);
        registry.add(nio);
        registry.add(nok);
        registry.add(npr);
        registry.add(nzd);
        registry.add(omr);
        registry.add(pab);
        registry.add(pen);
        registry.add(pgk);
        registry.add(php);
        registry.add(pkr);
        registry.add(pln);
        registry.add(pyg);
        registry.add(qar);
        registry.add(ron);
        registry.add(rub);
        registry.add(rwf);
        registry.add(sar);
        registry.add(sbd);
        registry.add(scr);
        registry.add(sdg);
        registry.add(sek);
        registry.add(sgd);
        registry.add(shp);
        registry.add(sll);
        registry.add(sos);
        registry.add(srd);
        registry.add(std);
        registry.add(syp);
        registry.add(szl);
        registry.add(thb);
        registry.add(tjs);
        registry.add(tmt);
        registry.add(tnd);
        registry.add(top);
        // The TRY entry is added through its descriptive field name. Its code is still TRY, so
        // only the Java identifier in this line differs from its neighbours.
        registry.add(turkishLira);
        registry.add(ttd);
        registry.add(twd);
        registry.add(tzs);
        registry.add(uah);
        registry.add(ugx);
        registry.add(usd);
        registry.add(usn);
        registry.add(uss);
        registry.add(uyu);
        registry.add(uzs);
        registry.add(vef);
        registry.add(vnd);
        registry.add(vuv);
        registry.add(wst);
        registry.add(xaf);
        // The precious-metal and bond-unit entries are added in the same run as ordinary
        // currencies. Registry receives no grouping or category information for them.
        registry.add(xag);
        registry.add(xau);
        registry.add(xba);
        registry.add(xbb);
        registry.add(xbc);
        registry.add(xbd);
        registry.add(xcd);
        registry.add(xdr);
        registry.add(xfo);
        registry.add(xfu);
        registry.add(xof);
        registry.add(xpd);
        registry.add(xpf);
        registry.add(xpt);
        registry.add(xts);
        // XXX is added like any other entry. A caller that checks only whether a code is present
        // in registry would therefore accept it along with XTS.
        registry.add(xxx);
        registry.add(yer);
        registry.add(zar);
        registry.add(zmw);
        // Last add call. If registry.add threw on any entry, the exception would escape class
        // initialization. The JVM would then report every later access to this class, including
        // plain reads of a constant, as NoClassDefFoundError for the rest of the run.
        registry.add(zwl);
    }
}
