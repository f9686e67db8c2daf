/*
 * Holds ten other-payment codes, each three digits long, as shared constants with Spanish
 * descriptions, and loads them into a static catalog when the class loads. Code 999 is the
 * catch-all that follows the numbered entries 001 to 009. Callers can use a constant directly or
 * reach it through the catalog.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class OtherPaymentTypeCatalog {

	/**
	 * Every entry passes false as the third constructor argument, as the other code-based catalogs
	 * in this package do. MovementTypes uses the two-argument form instead.
	 */
	public static final NamedDescription isrRefund = new NamedDescription("001", "Reintegro de ISR pagado en exceso (siempre que no haya sido enterado al SAT)", false);
	public static final NamedDescription employmentSubsidy = new NamedDescription("002", "Subsidio para el empleo (efectivamente entregado al trabajador)", false);
	public static final NamedDescription expenseAllowance = new NamedDescription("003", "Viáticos (entregados al trabajador)", false);
	public static final NamedDescription balanceCompensation = new NamedDescription("004", "Aplicación de saldo a favor por compensación anual", false);
	public static final NamedDescription excessIsrRefund = new NamedDescription("005", "Reintegro de ISR retenido en exceso de ejercicio anterior (siempre que no haya sido enterado al SAT).", false);
	public static final NamedDescription foodBenefits = new NamedDescription("006", "Alimentos en bienes (Servicios de comedor y comida) Art 94 último párrafo LISR", false);
	public static final NamedDescription isrSubsidyAdjustment = new NamedDescription("007", "ISR ajustado por subsidio", false);
	public static final NamedDescription subsidyAdjustment = new NamedDescription("008", "Subsidio efectivamente entregado que no correspondía (Aplica sólo cuando haya ajuste al cierre de mes en relación con el Apéndice 7 de la guía de llenado de nómina)", false);
	public static final NamedDescription housingRefund = new NamedDescription("009", "Reembolso de descuentos efectuados para el crédito de vivienda.", false);
	/**
	 * This entry is added last below, so the catalog order follows the numeric order of the codes.
	 */
	public static final NamedDescription otherPayments = new NamedDescription("999", "Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados", false);
	
	/**
	 * Must stay below the constants. Static initializers run in textual order, so a block placed
	 * above them would add null entries.
	 */
	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	static {
		catalog.add(isrRefund);
		catalog.add(employmentSubsidy);
		catalog.add(expenseAllowance);
		catalog.add(balanceCompensation);
		catalog.add(excessIsrRefund);
		catalog.add(foodBenefits);
		catalog.add(isrSubsidyAdjustment);
		catalog.add(subsidyAdjustment);
		catalog.add(housingRefund);
		catalog.add(otherPayments);
	}
	
}
