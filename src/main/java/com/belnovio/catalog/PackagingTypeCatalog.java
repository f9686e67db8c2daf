/*
 * Defines a fixed list of packaging codes as NamedDescription constants and adds every one of
 * them, in declaration order, to two DescriptionCatalog instances, packagingCodesPrimary and
 * packagingCodesSecondary. Each constant is built from a short code, a Spanish description and the
 * flag false. The constants are grouped by the first character of their code: drums, jerricans,
 * boxes, sacks, composite packagings, bulks, and a final not-applicable entry. All work happens
 * once, during class initialization. Java builds the static fields top to bottom and then runs the
 * static block, so both catalogs are filled by the time initialization completes. Both catalogs
 * receive the same 59 entries, and nothing in the class makes them differ.
 */
package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Catálogo de tipos de embalaje y empaque
 *
 * <p>Define los tipos de contenedores, bultos y sistemas de empaque,
 * incluyendo tambores, bidones, cajas, sacos, envases compuestos y otros
 * sistemas de embalaje
 *
 */
public class PackagingTypeCatalog {

    /**
     * Drum entries all have codes starting with 1. Every constant in the class passes false as the
     * third constructor argument, so no entry differs from another in that setting; changing it
     * for one entry would make that entry the only exception.
     */
    public static final NamedDescription steelDrumNonRemovableLid = new NamedDescription(
        "1A1",
        "Bidones (Tambores) de Acero 1 de tapa no desmontable",
        false);
    /**
     * Most drum and jerrican materials come as a pair: the code ending in 1 describes a
     * non-removable lid and the code ending in 2 a removable lid. The pairs sit next to each
     * other, so add any new variant next to its partner.
     */
    public static final NamedDescription steelDrumRemovableLid = new NamedDescription(
        "1A2",
        "Bidones (Tambores) de Acero 1 de tapa desmontable",
        false);
    public static final NamedDescription aluminumDrumNonRemovable = new NamedDescription(
        "1B1",
        "Bidones (Tambores) de Aluminio de tapa no desmontable",
        false);
    public static final NamedDescription aluminumDrumRemovable = new NamedDescription(
        "1B2",
        "Bidones (Tambores) de Aluminio de tapa desmontable",
        false);
    /**
     * The plywood and fiberboard drums have no lid variant, so their codes are two characters long
     * where the others are three; codes in this class range from two to four characters.
     */
    public static final NamedDescription plywoodDrum = new NamedDescription(
        "1D",
        "Bidones (Tambores) de Madera contrachapada",
        false);
    public static final NamedDescription fiberboardDrum = new NamedDescription(
        "1G",
        "Bidones (Tambores) de Cartón",
        false);
    public static final NamedDescription plasticDrumNonRemovable = new NamedDescription(
        "1H1",
        "Bidones (Tambores) de Plástico de tapa no desmontable",
        false);
    public static final NamedDescription plasticDrumRemovable = new NamedDescription(
        "1H2",
        "Bidones (Tambores) de Plástico de tapa desmontable",
        false);
    /**
     * Covers drums of any metal other than steel or aluminium, so the steel and aluminium entries
     * above stay distinct from this pair.
     */
    public static final NamedDescription otherMetalDrumNonRemovable = new NamedDescription(
        "1N1",
        "Bidones (Tambores) de Metal que no sea acero ni aluminio de tapa no desmontable",
        false);
    public static final NamedDescription otherMetalDrumRemovable = new NamedDescription(
        "1N2",
        "Bidones (Tambores) de Metal que no sea acero ni aluminio de tapa desmontable",
        false);
    /**
     * Jerrican entries start with 3. The field name does not say NonRemovable, but the description
     * states a non-removable lid, matching code 3A1; go by the code and the description when
     * choosing this constant.
     */
    public static final NamedDescription steelJerrican = new NamedDescription(
        "3A1",
        "Jerricanes (Porrones) de Acero de tapa no desmontable",
        false);
    public static final NamedDescription steelJerricanRemovable = new NamedDescription(
        "3A2",
        "Jerricanes (Porrones) de Acero de tapa desmontable",
        false);
    /**
     * Same naming pattern as the steel jerrican: the name omits the lid type, while code 3B1 and
     * the description give a non-removable lid.
     */
    public static final NamedDescription aluminumJerrican = new NamedDescription(
        "3B1",
        "Jerricanes (Porrones) de Aluminio de tapa no desmontable",
        false);
    public static final NamedDescription aluminumJerricanRemovable = new NamedDescription(
        "3B2",
        "Jerricanes (Porrones) de Aluminio de tapa desmontable",
        false);
    /**
     * Code 3H1 and the description give a non-removable lid even though the name does not say so;
     * its removable partner is the next constant.
     */
    public static final NamedDescription plasticJerrican = new NamedDescription(
        "3H1",
        "Jerricanes (Porrones) de Plástico de tapa no desmontable",
        false);
    public static final NamedDescription plasticJerricanRemovable = new NamedDescription(
        "3H2",
        "Jerricanes (Porrones) de Plástico de tapa desmontable",
        false);
    /**
     * Box entries start with 4; the steel and aluminium boxes carry no lid variant, so their codes
     * are two characters long.
     */
    public static final NamedDescription steelBox = new NamedDescription(
        "4A",
        "Cajas de Acero",
        false);
    public static final NamedDescription aluminumBox = new NamedDescription(
        "4B",
        "Cajas de Aluminio",
        false);
    /**
     * The ordinary natural-wood box (4C1) and the dustproof-wall box (4C2) share a material and
     * differ only in wall construction, as the descriptions state.
     */
    public static final NamedDescription woodBox = new NamedDescription(
        "4C1",
        "Cajas de Madera natural ordinaria",
        false);
    public static final NamedDescription woodBoxDustproof = new NamedDescription(
        "4C2",
        "Cajas de Madera natural de paredes a prueba de polvos (estancas a los pulverulentos)",
        false);
    public static final NamedDescription plywoodBox = new NamedDescription(
        "4D",
        "Cajas de Madera contrachapada",
        false);
    public static final NamedDescription reconstitutedWoodBox = new NamedDescription(
        "4F",
        "Cajas de Madera reconstituida",
        false);
    public static final NamedDescription fiberboardBox = new NamedDescription(
        "4G",
        "Cajas de Cartón",
        false);
    /**
     * Plastic boxes split into expanded plastic (4H1) and rigid plastic (4H2); the composite glass
     * entries further down reuse the same expanded and rigid distinction.
     */
    public static final NamedDescription expandedPlasticBox = new NamedDescription(
        "4H1",
        "Cajas de Plástico Expandido",
        false);
    public static final NamedDescription rigidPlasticBox = new NamedDescription(
        "4H2",
        "Cajas de Plástico Rígido",
        false);
    /**
     * Sack entries start with 5. Woven plastic sacks come in three grades, each with its own code:
     * unlined, dustproof and water-resistant.
     */
    public static final NamedDescription wovenPlasticSackUnlined = new NamedDescription(
        "5H1",
        "Sacos (Bolsas) de Tejido de plástico sin forro ni revestimientos interiores",
        false);
    public static final NamedDescription wovenPlasticSackDustproof = new NamedDescription(
        "5H2",
        "Sacos (Bolsas) de Tejido de plástico a prueba de polvos (estancos a los pulverulentos)",
        false);
    public static final NamedDescription wovenPlasticSackWaterResistant = new NamedDescription(
        "5H3",
        "Sacos (Bolsas) de Tejido de plástico resistente al agua",
        false);
    public static final NamedDescription plasticFilmSack = new NamedDescription(
        "5H4",
        "Sacos (Bolsas) de Película de plástico",
        false);
    /**
     * Cloth sacks repeat the three grades of the woven plastic sacks, with codes 5L1 to 5L3 in the
     * same order.
     */
    public static final NamedDescription clothSackUnlined = new NamedDescription(
        "5L1",
        "Sacos (Bolsas) de Tela sin forro ni revestimientos interiores",
        false);
    public static final NamedDescription clothSackDustproof = new NamedDescription(
        "5L2",
        "Sacos (Bolsas) de Tela a prueba de polvos (estancos a los pulverulentos)",
        false);
    public static final NamedDescription clothSackWaterResistant = new NamedDescription(
        "5L3",
        "Sacos (Bolsas) de Tela resistentes al agua",
        false);
    /**
     * Paper sacks have only two grades, multiwall and multiwall water-resistant, so the 5M codes
     * stop at 2.
     */
    public static final NamedDescription paperSackMultiwall = new NamedDescription(
        "5M1",
        "Sacos (Bolsas) de Papel de varias hojas",
        false);
    public static final NamedDescription paperSackWaterResistant = new NamedDescription(
        "5M2",
        "Sacos (Bolsas) de Papel de varias hojas, resistentes al agua",
        false);
    /**
     * Composite entries start with 6. In this block, the second character H means the description
     * names a plastic inner receptacle. The remaining characters follow the outer packaging: a
     * drum gets a final 1 and a cage or box gets a final 2. The wood box alone has no digit (6HC).
     */
    public static final NamedDescription plasticCompositeSteelDrum = new NamedDescription(
        "6HA1",
        "Envases y embalajes compuestos de Recipiente de plástico, con bidón (tambor) de acero",
        false);
    public static final NamedDescription plasticCompositeSteelCage = new NamedDescription(
        "6HA2",
        "Envases y embalajes compuestos de Recipiente de plástico, con una jaula o caja de acero",
        false);
    public static final NamedDescription plasticCompositeAluminumDrum = new NamedDescription(
        "6HB1",
        "Envases y embalajes compuestos de Recipiente de plástico, con un bidón (tambor) exterior de aluminio",
        false);
    public static final NamedDescription plasticCompositeAluminumCage = new NamedDescription(
        "6HB2",
        "Envases y embalajes compuestos de Recipiente de plástico, con una jaula o caja de aluminio",
        false);
    public static final NamedDescription plasticCompositeWoodBox = new NamedDescription(
        "6HC",
        "Envases y embalajes compuestos de Recipiente de plástico, con una caja de madera",
        false);
    public static final NamedDescription plasticCompositePlywoodDrum = new NamedDescription(
        "6HD1",
        "Envases y embalajes compuestos de Recipiente de plástico, con un bidón (tambor) de madera contrachapada",
        false);
    public static final NamedDescription plasticCompositePlywoodBox = new NamedDescription(
        "6HD2",
        "Envases y embalajes compuestos de Recipiente de plástico, con una caja de madera contrachapada",
        false);
    public static final NamedDescription plasticCompositeFiberboardDrum = new NamedDescription(
        "6HG1",
        "Envases y embalajes compuestos de Recipiente de plástico, con un bidón (tambor) de cartón",
        false);
    public static final NamedDescription plasticCompositeFiberboardBox = new NamedDescription(
        "6HG2",
        "Envases y embalajes compuestos de Recipiente de plástico, con una caja de cartón",
        false);
    public static final NamedDescription plasticCompositePlasticDrum = new NamedDescription(
        "6HH1",
        "Envases y embalajes compuestos de Recipiente de plástico, con un bidón (tambor) de plástico",
        false);
    public static final NamedDescription plasticCompositeRigidPlasticBox = new NamedDescription(
        "6HH2",
        "Envases y embalajes compuestos de Recipiente de plástico, con caja de plástico rígido",
        false);
    /**
     * The second composite block uses P after the 6, and each description names a glass, porcelain
     * or stoneware inner receptacle. The outer packagings mirror the plastic block in the same
     * order.
     */
    public static final NamedDescription glassCompositeSteelDrum = new NamedDescription(
        "6PA1",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con un bidón (tambor) de acero",
        false);
    public static final NamedDescription glassCompositeSteelCage = new NamedDescription(
        "6PA2",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con una jaula o una caja de acero",
        false);
    public static final NamedDescription glassCompositeAluminumDrum = new NamedDescription(
        "6PB1",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con un bidón (tambor) exterior de aluminio",
        false);
    public static final NamedDescription glassCompositeAluminumCage = new NamedDescription(
        "6PB2",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con una jaula o una caja de aluminio",
        false);
    public static final NamedDescription glassCompositeWoodBox = new NamedDescription(
        "6PC",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con una caja de madera",
        false);
    public static final NamedDescription glassCompositePlywoodDrum = new NamedDescription(
        "6PD1",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con bidón (tambor) de madera contrachapada",
        false);
    /**
     * Despite sitting in the plywood pair, code 6PD2 describes a wicker basket as the outer
     * packaging, not a plywood box as in the plastic block's 6HD2.
     */
    public static final NamedDescription glassCompositeWickerBasket = new NamedDescription(
        "6PD2",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con canasta de mimbre",
        false);
    public static final NamedDescription glassCompositeFiberboardDrum = new NamedDescription(
        "6PG1",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con un bidón (tambor) de cartón",
        false);
    public static final NamedDescription glassCompositeFiberboardBox = new NamedDescription(
        "6PG2",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con una caja de cartón",
        false);
    /**
     * The glass composites end with expanded and rigid plastic outer packagings (6PH1, 6PH2). In
     * the plastic block, 6HH1 and 6HH2 are a plastic drum and a rigid plastic box instead.
     */
    public static final NamedDescription glassCompositeExpandedPlastic = new NamedDescription(
        "6PH1",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con un envase y embalaje de plástico expandido",
        false);
    public static final NamedDescription glassCompositeRigidPlastic = new NamedDescription(
        "6PH2",
        "Envases y embalajes compuestos de Recipiente de vidrio, porcelana o de gres, con un envase y embalaje de plástico rígido",
        false);
    /**
     * Bulk entries start with 7; there are two, plastic and cloth.
     */
    public static final NamedDescription plasticBulk = new NamedDescription(
        "7H1",
        "Bultos de Plástico",
        false);
    public static final NamedDescription clothBulk = new NamedDescription(
        "7L1",
        "Bultos de Tela",
        false);
    /**
     * Declared last and added last. It is the only code that starts with a letter rather than a
     * digit, so any code-based grouping by first digit must handle it separately.
     */
    public static final NamedDescription notApplicable = new NamedDescription(
        "Z01",
        "No aplica ",
        false);
    /**
     * The final modifier fixes only the reference. The catalog's contents can still change, and
     * add is callable from this package even though DescriptionCatalog lives in another one. Code
     * outside this class could therefore alter the shared list after initialization.
     */
    public static final com.belnovio.aux.catalog.DescriptionCatalog packagingCodesPrimary = new com.belnovio.aux.catalog.DescriptionCatalog();
    /**
     * Receives exactly the same sequence of additions as packagingCodesPrimary. Each constant
     * object is passed to both catalogs, so any new constant needs an add call for each.
     */
    public static final com.belnovio.aux.catalog.DescriptionCatalog packagingCodesSecondary = new com.belnovio.aux.catalog.DescriptionCatalog();
    static {
        // Runs after every field above has been initialized, because Java executes static
        // initializers in textual order. Every argument to add is therefore an already-built
        // constant. Each constant is added to the primary catalog first and then to the secondary
        // one, and the pairs follow the declaration order from 1A1 through Z01.
        packagingCodesPrimary.add(steelDrumNonRemovableLid);
        // The same object reference goes to both catalogs; whether either catalog copies it
        // depends on DescriptionCatalog, not on this class.
        packagingCodesSecondary.add(steelDrumNonRemovableLid);
        packagingCodesPrimary.add(steelDrumRemovableLid);
        packagingCodesSecondary.add(steelDrumRemovableLid);
        packagingCodesPrimary.add(aluminumDrumNonRemovable);
        packagingCodesSecondary.add(aluminumDrumNonRemovable);
        packagingCodesPrimary.add(aluminumDrumRemovable);
        packagingCodesSecondary.add(aluminumDrumRemovable);
        packagingCodesPrimary.add(plywoodDrum);
        packagingCodesSecondary.add(plywoodDrum);
        packagingCodesPrimary.add(fiberboardDrum);
        packagingCodesSecondary.add(fiberboardDrum);
        packagingCodesPrimary.add(plasticDrumNonRemovable);
        packagingCodesSecondary.add(plasticDrumNonRemovable);
        packagingCodesPrimary.add(plasticDrumRemovable);
        packagingCodesSecondary.add(plasticDrumRemovable);
        packagingCodesPrimary.add(otherMetalDrumNonRemovable);
        packagingCodesSecondary.add(otherMetalDrumNonRemovable);
        packagingCodesPrimary.add(otherMetalDrumRemovable);
        packagingCodesSecondary.add(otherMetalDrumRemovable);
        packagingCodesPrimary.add(steelJerrican);
        packagingCodesSecondary.add(steelJerrican);
        packagingCodesPrimary.add(steelJerricanRemovable);
        packagingCodesSecondary.add(steelJerricanRemovable);
        packagingCodesPrimary.add(aluminumJerrican);
        packagingCodesSecondary.add(aluminumJerrican);
        packagingCodesPrimary.add(aluminumJerricanRemovable);
        packagingCodesSecondary.add(aluminumJerricanRemovable);
        packagingCodesPrimary.add(plasticJerrican);
        packagingCodesSecondary.add(plasticJerrican);
        packagingCodesPrimary.add(plasticJerricanRemovable);
        packagingCodesSecondary.add(plasticJerricanRemovable);
        // The box group (codes starting with 4) begins here, in the same order as the
        // declarations.
        packagingCodesPrimary.add(steelBox);
        packagingCodesSecondary.add(steelBox);
        packagingCodesPrimary.add(aluminumBox);
        packagingCodesSecondary.add(aluminumBox);
        packagingCodesPrimary.add(woodBox);
        packagingCodesSecondary.add(woodBox);
        packagingCodesPrimary.add(woodBoxDustproof);
        packagingCodesSecondary.add(woodBoxDustproof);
        packagingCodesPrimary.add(plywoodBox);
        packagingCodesSecondary.add(plywoodBox);
        packagingCodesPrimary.add(reconstitutedWoodBox);
        packagingCodesSecondary.add(reconstitutedWoodBox);
        packagingCodesPrimary.add(fiberboardBox);
        packagingCodesSecondary.add(fiberboardBox);
        packagingCodesPrimary.add(expandedPlasticBox);
        packagingCodesSecondary.add(expandedPlasticBox);
        packagingCodesPrimary.add(rigidPlasticBox);
        packagingCodesSecondary.add(rigidPlasticBox);
        // The sack group (codes starting with 5) begins here.
        packagingCodesPrimary.add(wovenPlasticSackUnlined);
        packagingCodesSecondary.add(wovenPlasticSackUnlined);
        packagingCodesPrimary.add(wovenPlasticSackDustproof);
        packagingCodesSecondary.add(wovenPlasticSackDustproof);
        packagingCodesPrimary.add(wovenPlasticSackWaterResistant);
        packagingCodesSecondary.add(wovenPlasticSackWaterResistant);
        packagingCodesPrimary.add(plasticFilmSack);
        packagingCodesSecondary.add(plasticFilmSack);
        packagingCodesPrimary.add(clothSackUnlined);
        packagingCodesSecondary.add(clothSackUnlined);
        packagingCodesPrimary.add(clothSackDustproof);
        packagingCodesSecondary.add(clothSackDustproof);
        packagingCodesPrimary.add(clothSackWaterResistant);
        packagingCodesSecondary.add(clothSackWaterResistant);
        packagingCodesPrimary.add(paperSackMultiwall);
        packagingCodesSecondary.add(paperSackMultiwall);
        packagingCodesPrimary.add(paperSackWaterResistant);
        packagingCodesSecondary.add(paperSackWaterResistant);
        // The composite group with plastic inner receptacles (6H) begins here and runs through
        // 6HH2.
        packagingCodesPrimary.add(plasticCompositeSteelDrum);
        packagingCodesSecondary.add(plasticCompositeSteelDrum);
        packagingCodesPrimary.add(plasticCompositeSteelCage);
        packagingCodesSecondary.add(plasticCompositeSteelCage);
        packagingCodesPrimary.add(plasticCompositeAluminumDrum);
        packagingCodesSecondary.add(plasticCompositeAluminumDrum);
        packagingCodesPrimary.add(plasticCompositeAluminumCage);
        packagingCodesSecondary.add(plasticCompositeAluminumCage);
        packagingCodesPrimary.add(plasticCompositeWoodBox);
        packagingCodesSecondary.add(plasticCompositeWoodBox);
        packagingCodesPrimary.add(plasticCompositePlywoodDrum);
        packagingCodesSecondary.add(plasticCompositePlywoodDrum);
        packagingCodesPrimary.add(plasticCompositePlywoodBox);
        packagingCodesSecondary.add(plasticCompositePlywoodBox);
        packagingCodesPrimary.add(plasticCompositeFiberboardDrum);
        packagingCodesSecondary.add(plasticCompositeFiberboardDrum);
        packagingCodesPrimary.add(plasticCompositeFiberboardBox);
        packagingCodesSecondary.add(plasticCompositeFiberboardBox);
        packagingCodesPrimary.add(plasticCompositePlasticDrum);
        packagingCodesSecondary.add(plasticCompositePlasticDrum);
        packagingCodesPrimary.add(plasticCompositeRigidPlasticBox);
        packagingCodesSecondary.add(plasticCompositeRigidPlasticBox);
        // The composite group with glass, porcelain or stoneware inner receptacles (6P) begins
        // here.
        packagingCodesPrimary.add(glassCompositeSteelDrum);
        packagingCodesSecondary.add(glassCompositeSteelDrum);
        packagingCodesPrimary.add(glassCompositeSteelCage);
        packagingCodesSecondary.add(glassCompositeSteelCage);
        packagingCodesPrimary.add(glassCompositeAluminumDrum);
        packagingCodesSecondary.add(glassCompositeAluminumDrum);
        packagingCodesPrimary.add(glassCompositeAluminumCage);
        packagingCodesSecondary.add(glassCompositeAluminumCage);
        packagingCodesPrimary.add(glassCompositeWoodBox);
        packagingCodesSecondary.add(glassCompositeWoodBox);
        packagingCodesPrimary.add(glassCompositePlywoodDrum);
        packagingCodesSecondary.add(glassCompositePlywoodDrum);
        packagingCodesPrimary.add(glassCompositeWickerBasket);
        packagingCodesSecondary.add(glassCompositeWickerBasket);
        packagingCodesPrimary.add(glassCompositeFiberboardDrum);
        packagingCodesSecondary.add(glassCompositeFiberboardDrum);
        packagingCodesPrimary.add(glassCompositeFiberboardBox);
        packagingCodesSecondary.add(glassCompositeFiberboardBox);
        packagingCodesPrimary.add(glassCompositeExpandedPlastic);
        packagingCodesSecondary.add(glassCompositeExpandedPlastic);
        packagingCodesPrimary.add(glassCompositeRigidPlastic);
        packagingCodesSecondary.add(glassCompositeRigidPlastic);
        // The two bulk entries (7H1, 7L1) follow the composites.
        packagingCodesPrimary.add(plasticBulk);
        packagingCodesSecondary.add(plasticBulk);
        packagingCodesPrimary.add(clothBulk);
        packagingCodesSecondary.add(clothBulk);
        // The not-applicable entry is added last to both catalogs, so it follows all 58 packaging
        // codes in the add sequence.
        packagingCodesPrimary.add(notApplicable);
        packagingCodesSecondary.add(notApplicable);
    }
}
