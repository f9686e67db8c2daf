/*
 * Catalogs twenty-three tax regimes by three-digit code and registers them in a static catalog. It
 * also offers four hand-picked subsets and a reverse lookup from free text. The subsets are fixed
 * lists of the same constants, so one regime can sit in several of them: getPhysicalRegimes and
 * getMoralRegimes together cover every constant and share only nonResident and simplifiedTrust.
 * findByDescription maps a description string to a constant by case-insensitive substring tests in
 * a fixed order. Adding a regime means declaring it, adding it to the static block and to each
 * list that applies, and giving it a branch in findByDescription.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TaxRegimeCatalog {

	public static final NamedDescription generalLey = new NamedDescription("601", "General de Ley Personas Morales", false);
	public static final NamedDescription nonProfit = new NamedDescription("603", "Personas Morales con Fines no Lucrativos", false);
	public static final NamedDescription salaries = new NamedDescription("605", "Sueldos y Salarios e Ingresos Asimilados a Salarios", false);
	public static final NamedDescription leasing = new NamedDescription("606", "Arrendamiento", false);
	public static final NamedDescription acquisition = new NamedDescription("607", "Régimen de Enajenación o Adquisición de Bienes", false);
	public static final NamedDescription otherIncome = new NamedDescription("608", "Demás ingresos", false);
	public static final NamedDescription consolidation = new NamedDescription("609", "Consolidación", false);
	public static final NamedDescription nonResident =  new NamedDescription("610", "Residentes en el Extranjero sin Establecimiento Permanente en México", false);
	public static final NamedDescription dividends = new NamedDescription("611", "Ingresos por Dividendos (socios y accionistas)", false);
	public static final NamedDescription physicalActivities = new NamedDescription("612", "Personas Físicas con Actividades Empresariales y Profesionales", false);
	public static final NamedDescription interest = new NamedDescription("614", "Ingresos por intereses", false);
	public static final NamedDescription prizes = new NamedDescription("615", "Régimen de los ingresos por obtención de premios", false);
	public static final NamedDescription noObligations = new NamedDescription("616", "Sin obligaciones fiscales", false);
	public static final NamedDescription cooperatives = new NamedDescription("620", "Sociedades Cooperativas de Producción que optan por diferir sus ingresos", false);
	public static final NamedDescription fiscalIncorporation = new NamedDescription("621", "Incorporación Fiscal", false);
	public static final NamedDescription agricultural = new NamedDescription("622", "Actividades Agrícolas, Ganaderas, Silvícolas y Pesqueras", false);
	public static final NamedDescription groupCompanies = new NamedDescription("623", "Opcional para Grupos de Sociedades", false);
	public static final NamedDescription coordinated = new NamedDescription("624", "Coordinados", false);
	public static final NamedDescription platforms = new NamedDescription("625", "Régimen de las Actividades Empresariales con ingresos a través de Plataformas Tecnológicas", false);
	public static final NamedDescription simplifiedTrust = new NamedDescription("626", "Régimen Simplificado de Confianza", false);
	public static final NamedDescription hydrocarbons = new NamedDescription("628", "Hidrocarburos", false);
	public static final NamedDescription preferentialRegimes = new NamedDescription("629", "De los Regímenes Fiscales Preferentes y de las Empresas Multinacionales", false);
	public static final NamedDescription stockSales = new NamedDescription("630", "Enajenación de acciones en bolsa de valores", false);
	
	/**
	 * This field is declared after the constants and filled by the static block in declaration
	 * order. Static initializers run top to bottom, so placing the block earlier would register
	 * nulls.
	 */
	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	static {
		catalog.add(generalLey);
		catalog.add(nonProfit);
		catalog.add(salaries);
		catalog.add(leasing);
		catalog.add(acquisition);
		catalog.add(otherIncome);
		catalog.add(consolidation);
		catalog.add(nonResident);
		catalog.add(dividends);
		catalog.add(physicalActivities);
		catalog.add(interest);
		catalog.add(prizes);
		catalog.add(noObligations);
		catalog.add(cooperatives);
		catalog.add(fiscalIncorporation);
		catalog.add(agricultural);
		catalog.add(groupCompanies);
		catalog.add(coordinated);
		catalog.add(platforms);
		catalog.add(simplifiedTrust);
		catalog.add(hydrocarbons);
		catalog.add(preferentialRegimes);
		catalog.add(stockSales);
	}
	
	/**
	 * Holds fourteen entries. Each call returns a new fixed-size list, so callers cannot add or
	 * remove entries but can still replace elements with set.
	 */
	public static List<NamedDescription> getPhysicalRegimes(){
		return Arrays.asList(
			salaries, leasing, otherIncome, nonResident, dividends, physicalActivities, interest,
			prizes, noObligations, fiscalIncorporation, platforms, simplifiedTrust, preferentialRegimes,
			stockSales
		);
	}
	
	/**
	 * Holds eleven entries, including the two shared with getPhysicalRegimes. hydrocarbons,
	 * acquisition and consolidation appear here but not there.
	 */
	public static List<NamedDescription> getMoralRegimes() {
		return Arrays.asList(
			generalLey, nonProfit, acquisition, consolidation, nonResident, cooperatives, agricultural,
			groupCompanies, coordinated, simplifiedTrust, hydrocarbons
		);
	}
	
	/**
	 * Holds thirteen entries: the physical list without preferentialRegimes and stockSales, plus
	 * acquisition, which otherwise appears only in the moral list.
	 */
	public static List<NamedDescription> getSalaryRegimes(){
		return Arrays.asList(
			salaries, leasing, acquisition, otherIncome, nonResident, dividends, physicalActivities, interest,
			prizes, noObligations, fiscalIncorporation, platforms, simplifiedTrust
		);
	}
	
	/**
	 * Holds eight entries: the moral list without acquisition, consolidation and hydrocarbons.
	 */
	public static List<NamedDescription> getRentalRegimes(){
		return Arrays.asList(
			generalLey, nonProfit, nonResident, cooperatives, agricultural,
			groupCompanies, coordinated, simplifiedTrust
		);
	}
	
	/**
	 * Returns the first constant whose key phrase occurs anywhere in the text, ignoring case, or
	 * null when no phrase does. A null argument also gives null, because containsIgnoreCase
	 * returns false for it. Ignoring case does not strip accents, so "Adquisicion de Bienes"
	 * without the accent misses its branch. The full description of each constant maps back to
	 * that same constant.
	 */
	public static NamedDescription findByDescription(String description) {
		// Each test uses a phrase shorter than the stored description, so partial or differently
		// cased text still matches. For example, "personas morales con fines no lucrativos" fails
		// this test and matches the next one.
		if (StringUtils.containsIgnoreCase(description, "General de Ley Personas Morales")) {
			return generalLey;
		}
		if (StringUtils.containsIgnoreCase(description, "Fines no Lucrativos")) {
			return nonProfit;
		}
		// When a text carries more than one phrase, the earlier test wins. For example, "Sueldos y
		// Salarios, Arrendamiento" returns salaries here and never reaches leasing.
		if (StringUtils.containsIgnoreCase(description, "Sueldos y Salarios")) {
			return salaries;
		}
		if (StringUtils.containsIgnoreCase(description, "Arrendamiento")) {
			return leasing;
		}
		if (StringUtils.containsIgnoreCase(description, "Adquisición de Bienes")) {
			return acquisition;
		}
		if (StringUtils.containsIgnoreCase(description, "Demás ingresos")) {
			return otherIncome;
		}
		if (StringUtils.containsIgnoreCase(description, "Residentes en el Extranjero")) {
			return nonResident;
		}
		if (StringUtils.containsIgnoreCase(description, "Ingresos por Dividendos")) {
			return dividends;
		}
		if (StringUtils.containsIgnoreCase(description, "Actividades Empresariales y Profesionales")) {
			return physicalActivities;
		}
		if (StringUtils.containsIgnoreCase(description, "Ingresos por intereses")) {
			return interest;
		}
		if (StringUtils.containsIgnoreCase(description, "ingresos por obtención de premios")) {
			return prizes;
		}
		if (StringUtils.containsIgnoreCase(description, "Sin obligaciones")) {
			return noObligations;
		}
		if (StringUtils.containsIgnoreCase(description, "Sociedades Cooperativas")) {
			return cooperatives;
		}
		if (StringUtils.containsIgnoreCase(description, "Incorporación Fiscal")) {
			return fiscalIncorporation;
		}
		if (StringUtils.containsIgnoreCase(description, "Actividades Agrícolas")) {
			return agricultural;
		}
		if (StringUtils.containsIgnoreCase(description, "Grupos de Sociedades")) {
			return groupCompanies;
		}
		if (StringUtils.containsIgnoreCase(description, "Coordinados")) {
			return coordinated;
		}
		if (StringUtils.containsIgnoreCase(description, "Plataformas Tecnológicas")) {
			return platforms;
		}
		if (StringUtils.containsIgnoreCase(description, "Simplificado de Confianza")) {
			return simplifiedTrust;
		}
		// This test comes out of code order, after simplifiedTrust. As a result, a text that names
		// both "Coordinados" and "Consolidación" returns coordinated.
		if (StringUtils.containsIgnoreCase(description, "Consolidación")) {
			return consolidation;
		}
		if (StringUtils.containsIgnoreCase(description, "Hidrocarburos")) {
			return hydrocarbons;
		}
		if (StringUtils.containsIgnoreCase(description, "Regímenes Fiscales Preferentes")) {
			return preferentialRegimes;
		}
		if (StringUtils.containsIgnoreCase(description, "Enajenación de acciones")) {
			return stockSales;
		}
		// Reached when no phrase matches, including for null or empty input, so callers must
		// handle a null result.
		return null;
	}
	
}
