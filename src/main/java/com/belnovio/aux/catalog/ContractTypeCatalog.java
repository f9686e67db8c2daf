/*
 * Defines the eleven contract types as shared constants and registers all of them in one
 * DescriptionCatalog when the class is initialized. Two fixed lists split the same constants into
 * labor contracts (codes 01 to 08) and non-labor ones (09, 10 and 99). A new type has to be added
 * both to the static block and to whichever list it belongs to, because the lists are written out
 * by hand and do not read the catalog.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

/**
 * Implementa el catálogo para el tipo de contrato
 */
public class ContractTypeCatalog {

	// Tipos de contrato ///////////////////////////////////////////////////////

	public static final NamedDescription indefiniteContract = new NamedDescription("01", "Contrato de trabajo por tiempo indeterminado", false);
	public static final NamedDescription fixedWorkContract = new NamedDescription("02", "Contrato de trabajo para obra determinada", false);
	public static final NamedDescription fixedTermContract = new NamedDescription("03", "Contrato de trabajo por tiempo determinado", false);
	public static final NamedDescription seasonalContract = new NamedDescription("04", "Contrato de trabajo por temporada", false);
	public static final NamedDescription trialContract = new NamedDescription("05", "Contrato de trabajo sujeto a prueba", false);
	public static final NamedDescription initialTrainingContract = new NamedDescription("06", "Contrato de trabajo con capacitación inicial", false);
	public static final NamedDescription hourlyContract = new NamedDescription("07", "Modalidad de contratación por pago de hora laborada", false);
	public static final NamedDescription commissionContract = new NamedDescription("08", "Modalidad de trabajo por comisión laboral", false);
	public static final NamedDescription noLaborRelation = new NamedDescription("09", "Modalidades de contratación donde no existe relación de trabajo",
	        false);
	public static final NamedDescription retirementPensionContract = new NamedDescription("10", "Jubilación, pensión, retiro", false);
	public static final NamedDescription otherContract = new NamedDescription("99", "Otro contrato", false);

	/**
	 * Filled only by the static block below, in declaration order, so getEntries and the combo-box
	 * fillers list codes 01 through 10 and then 99. find resolves a value first as
	 * 'name/description', then as the bare code, then as the description text.
	 */
	public static final DescriptionCatalog contracts = new DescriptionCatalog();

	static {
		contracts.add(indefiniteContract);
		contracts.add(fixedWorkContract);
		contracts.add(fixedTermContract);
		contracts.add(seasonalContract);
		contracts.add(trialContract);
		contracts.add(initialTrainingContract);
		contracts.add(hourlyContract);
		contracts.add(commissionContract);
		contracts.add(noLaborRelation);
		contracts.add(retirementPensionContract);
		contracts.add(otherContract);
	}

	/**
	 * Obtiene la lista de contratos laborales
	 * 
	 * @return Lista de contratos laborales
	 */
	public static List<NamedDescription> laborContracts() {
		// Arrays.asList returns a fixed-size list over a new array on each call, so callers cannot
		// add or remove items. Together with nonLaborContracts it covers each of the eleven
		// catalog entries exactly once.
		return Arrays.asList(indefiniteContract, fixedWorkContract, fixedTermContract, seasonalContract, trialContract, initialTrainingContract, hourlyContract,
		        commissionContract);
	}

	/**
	 * Obtiene los contratos no correspondientes a relaciones laboreles
	 * 
	 * @return Lista de contratos no laborales
	 */
	public static List<NamedDescription> nonLaborContracts() {
		// The three entries that fall outside laborContracts, in catalog order: 09, 10, then 99.
		return Arrays.asList(noLaborRelation, retirementPensionContract, otherContract);
	}
}
