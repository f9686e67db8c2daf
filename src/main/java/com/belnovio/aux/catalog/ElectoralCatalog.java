/*
 * Defines fixed electoral labels and a numeric code, plus NamedDescription entries for five
 * circumscriptions, Mexico City and a nationwide scope. It gathers these with the per-state
 * descriptions from GeographyCatalog into one shared DescriptionCatalog. The static block fills
 * the catalog once, when the class is first initialized, and callers read it through the public
 * static field.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class ElectoralCatalog {

  public static final int electoralCode = 76;
  /**
   * These String labels are kept apart from the catalog, and the static block below adds none of
   * them.
   */
  public static final String ordinary = "Ordinario";
  public static final String preCampaign = "Precampaña";
  public static final String campaign = "Campaña";
  public static final String nationalExecutive = "Ejecutivo Nacional";
  public static final String stateExecutive = "Ejecutivo Estatal";
  public static final String stateDirective = "Directivo Estatal";
  public static final String local = "Local";
  public static final String federal = "Federal";

  /**
   * Codes CR1 to CR5 follow one pattern, and every entry declared here passes false as its third
   * argument. A sixth circumscription would need a new field here and a matching add call in the
   * static block.
   */
  public static final NamedDescription circunscription1 = new NamedDescription("CR1", "Circunscripción 1", false);

  public static final NamedDescription circumscription2 = new NamedDescription("CR2", "Circunscripción 2", false);

  public static final NamedDescription circumscription3 = new NamedDescription("CR3", "Circunscripción 3", false);

  public static final NamedDescription circumscription4 = new NamedDescription("CR4", "Circunscripción 4", false);

  public static final NamedDescription circumscription5 = new NamedDescription("CR5", "Circunscripción 5", false);

  public static final NamedDescription mexicoCityDistrict = new NamedDescription("DIF", "Ciudad de México", false);

  public static final NamedDescription nationwide = new NamedDescription("NAC", "Nacional", false);

  /**
   * The public static final reference cannot be replaced, but any code that can see it can still
   * call add on it.
   */
  public static final DescriptionCatalog catalog = new DescriptionCatalog();

  static {
    // Static initializers run in textual order, so the local entries declared above are already
    // set when they are added here, and each GeographyCatalog reference first initializes that
    // class. Entries are added in the sequence written, with the local ones interleaved among the
    // states, so where a new add call is placed decides where its entry falls in that sequence.
    catalog.add(GeographyCatalog.aguascalientesDescription);
    catalog.add(GeographyCatalog.bajaCaliforniaDescription);
    catalog.add(GeographyCatalog.bajaCaliforniaSurDescription);
    catalog.add(GeographyCatalog.campecheDescription);
    catalog.add(GeographyCatalog.chiapasDescription);
    catalog.add(GeographyCatalog.chihuahuaDescription);
    catalog.add(GeographyCatalog.coahuilaDescription);
    catalog.add(GeographyCatalog.colimaDescription);
    catalog.add(circunscription1);
    catalog.add(circumscription2);
    catalog.add(circumscription3);
    catalog.add(circumscription4);
    catalog.add(circumscription5);
    catalog.add(mexicoCityDistrict);
    catalog.add(GeographyCatalog.durangoDescription);
    catalog.add(GeographyCatalog.guanajuatoDescription);
    catalog.add(GeographyCatalog.guerreroDescription);
    catalog.add(GeographyCatalog.hidalgoDescription);
    catalog.add(GeographyCatalog.jaliscoDescription);
    catalog.add(GeographyCatalog.estadoDeMexicoDescription);
    catalog.add(GeographyCatalog.michoacanDescription);
    catalog.add(GeographyCatalog.morelosDescription);
    catalog.add(nationwide);
    catalog.add(GeographyCatalog.nayaritDescription);
    catalog.add(GeographyCatalog.nuevoLeonDescription);
    catalog.add(GeographyCatalog.oaxacaDescription);
    catalog.add(GeographyCatalog.pueblaDescription);
    catalog.add(GeographyCatalog.queretaroDescription);
    catalog.add(GeographyCatalog.quintanaRooDescription);
    catalog.add(GeographyCatalog.sanLuisPotosiDescription);
    catalog.add(GeographyCatalog.sinaloaDescription);
    catalog.add(GeographyCatalog.sonoraDescription);
    catalog.add(GeographyCatalog.tabascoDescription);
    catalog.add(GeographyCatalog.tamaulipasDescription);
    catalog.add(GeographyCatalog.tlaxcalaDescription);
    catalog.add(GeographyCatalog.veracruzDescription);
    catalog.add(GeographyCatalog.yucatanDescription);
    catalog.add(GeographyCatalog.zacatecasDescription);

  }

}
