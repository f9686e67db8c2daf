/*
 * Lists thirteen perception regimes by two-digit code and registers all of them in a static
 * catalog. It also sorts the codes into salary, retiree and assimilated groups, offered in two
 * forms: as lists of the constants and as predicates that test a name against the same group. Each
 * predicate repeats its list's members by hand, so a list and its predicate must be edited
 * together. Severance has its own predicate but no list, and code 99 belongs to no group.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

public class PerceptionTypeCatalog2 {

	public static final NamedDescription salaries = new NamedDescription("02", "Sueldos", false);
	public static final NamedDescription retirees = new NamedDescription("03", "Jubilados", false);
	public static final NamedDescription pensioners = new NamedDescription("04", "Pensionados", false);
	public static final NamedDescription cooperativeMembers = new NamedDescription("05", "Asimilados Miembros Sociedades Cooperativas Produccion", false);
	public static final NamedDescription civilAssociationMembers = new NamedDescription("06", "Asimilados Integrantes Sociedades Asociaciones Civiles", false);
	public static final NamedDescription boardMembers = new NamedDescription("07", "Asimilados Miembros Consejos", false);
	public static final NamedDescription commissionAgents = new NamedDescription("08", "Asimilados Comisionistas", false);
	public static final NamedDescription honorariums = new NamedDescription("09", "Asimilados Honorarios", false);
	public static final NamedDescription shareholders = new NamedDescription("10", "Asimilados Acciones", false);
	public static final NamedDescription otherAssimilated = new NamedDescription("11", "Asimilados Otros", false);
	public static final NamedDescription retireesOrPensioners = new NamedDescription("12", "Jubilados o Pensionados", false);
	public static final NamedDescription severance = new NamedDescription("13", "Indemnización o Separación", false);
	public static final NamedDescription otherRegime = new NamedDescription("99", "Otro Regimen", false);
	
	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	static {
		catalog.add(salaries);
		catalog.add(retirees);
		catalog.add(pensioners);
		catalog.add(cooperativeMembers);
		catalog.add(civilAssociationMembers);
		catalog.add(boardMembers);
		catalog.add(commissionAgents);
		catalog.add(honorariums);
		catalog.add(shareholders);
		catalog.add(otherAssimilated);
		catalog.add(retireesOrPensioners);
		catalog.add(severance);
		catalog.add(otherRegime);
	}
	
	/**
	 * Each call builds a new fixed-size list through Arrays.asList, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static List<NamedDescription> getSalaryTypes(){
		return Arrays.asList(
			salaries
		);
	}
	
	public static List<NamedDescription> getRetireeTypes(){
		return Arrays.asList(
			retirees, pensioners, retireesOrPensioners
		);
	}
	
	/**
	 * Holds the seven codes 05 through 11. None of them appears in the salary or retiree groups.
	 */
	public static List<NamedDescription> getAssimilatedTypes(){
		return Arrays.asList(
			cooperativeMembers, civilAssociationMembers, boardMembers, commissionAgents, honorariums,
			shareholders, otherAssimilated
		);
	}
	
	/**
	 * Compares the argument with the constant's getName() using equals, so a null argument gives
	 * false instead of throwing.
	 */
	public static boolean isSalary(String name) {
		return salaries.getName().equals(name);
	}
	
	/**
	 * Matches the same three members as getRetireeTypes, checked one by one. Any other name,
	 * including null, falls through to false.
	 */
	public static boolean isRetiree(String name) {
		if (retirees.getName().equals(name)) return true;
		if (pensioners.getName().equals(name)) return true;
		if (retireesOrPensioners.getName().equals(name)) return true;
		return false;
	}
	
	public static boolean isAssimilated(String name) {
		if (cooperativeMembers.getName().equals(name)) return true;
		if (civilAssociationMembers.getName().equals(name)) return true;
		if (boardMembers.getName().equals(name)) return true;
		if (commissionAgents.getName().equals(name)) return true;
		if (honorariums.getName().equals(name)) return true;
		if (shareholders.getName().equals(name)) return true;
		if (otherAssimilated.getName().equals(name)) return true;
		return false;
	}
	
	/**
	 * Only one constant counts here, and that constant is left out of all three group lists.
	 */
	public static boolean isSeverance(String name) {
		return severance.getName().equals(name);
	}

}
