/*
 * Defines nine person types as constants, each with a single-digit code from "1" to "9" and a
 * Spanish label. All nine are added to one shared catalog at class initialization, in code order.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * PersonTypeCatalog class
 *
 */
public class PersonTypeCatalog
{
    /**
     * Unlike the two-digit codes in the sibling catalogs, these codes have no leading zero, so a
     * value such as "01" is a different string from "1".
     */
    static final public NamedDescription personTypeArtists=
        new NamedDescription("1","Artistas, deportistas y espectáculos públicos", false);

    static final public NamedDescription personTypePhysical=
        new NamedDescription("2","Otras personas físicas", false);

    static final public NamedDescription personTypeLegal=
        new NamedDescription("3","Persona moral", false);

    static final public NamedDescription personTypeTrust=
        new NamedDescription("4","Fideicomiso", false);

    static final public NamedDescription personTypeJointVenture=
        new NamedDescription("5","Asociación en participación", false);

    static final public NamedDescription personTypeInternational=
        new NamedDescription("6","Organizaciones Internacionales o de gobierno", false);

    static final public NamedDescription personTypeExempt=
        new NamedDescription("7","Organizaciones exentas", false);

    static final public NamedDescription personTypePaymentAgents=
        new NamedDescription("8","Agentes pagadores", false);

    /**
     * The catch-all entry is last in both code order and insertion order.
     */
    static final public NamedDescription personTypeOthers=
        new NamedDescription("9","Otros", false);

    /**
     * Shared by all callers. add is public, so an entry added elsewhere is seen by every later
     * reader of this field.
     */
    static final public DescriptionCatalog personTypes=new DescriptionCatalog();

    static
    {
        personTypes.add(PersonTypeCatalog.personTypeArtists);
        personTypes.add(PersonTypeCatalog.personTypePhysical);
        personTypes.add(PersonTypeCatalog.personTypeLegal);
        personTypes.add(PersonTypeCatalog.personTypeTrust);
        personTypes.add(PersonTypeCatalog.personTypeJointVenture);
        personTypes.add(PersonTypeCatalog.personTypeInternational);
        personTypes.add(PersonTypeCatalog.personTypeExempt);
        personTypes.add(PersonTypeCatalog.personTypePaymentAgents);
        personTypes.add(PersonTypeCatalog.personTypeOthers);
    }
}
