/*
 * Rebuilds the payroll concept table and reshapes the income and expense tables of each company.
 * applyGlobalChanges first runs addCfdiTemplate and addPayrollFormulaUpdate. Then, only when
 * conceptonomina already has rows, it deletes them all and saves a fixed list of perception and
 * deduction concepts. Three small factories build that list, and each ends in newConceptDto.
 * applyCompanyChanges gets a company and its schema name. It adds third-party columns and foreign
 * keys to partidaingreso and turns text columns of extra data and taxes into jsonb. The constraint
 * and type changes are each guarded by a check, so a second run skips those already done.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class PayrollConceptLoader extends DatabaseUpdate {

	public PayrollConceptLoader(ApplicationContext context) {
		// Passes 4.2001, built through NumericUtils.newBg, together with the context to the
		// DatabaseUpdate constructor.
		super(NumericUtils.newBg(4.2001), context);
	}

	@Override
	protected void applyGlobalChanges() {
		// These two calls come before the emptiness check below, so they run even when there are
		// no payroll concepts to rebuild.
		addCfdiTemplate();
		addPayrollFormulaUpdate();
		// A count of zero returns at once: nothing is deleted or saved, and no progress message is
		// sent.
		if (queryCount(Query.select("conceptonomina as e").setProjection(Projections.count("*"))) == 0) {
			return;
		}
		// The progress message is sent only after the count check, so the listener hears nothing
		// when there is nothing to rebuild.
		getListener().onMessage("Re-configurando conceptos de nómina...");
		// Every existing row is removed first, so that afterwards the table holds only the
		// concepts built below.
		execute(Query.delete("public.conceptonomina"));
		List<ConceptoNominaDto> concepts = new ArrayList<>();
		// These two strings become each concept's tipo. Keys such as "001" and "101" occur once
		// under each of them, so only key and tipo together tell two rows apart.
		String perception = "Percepcion";
		String deduction = "Deduccion";

		// Perception concepts
		concepts.add(conceptFromDescription("001", perception, false, PerceptionTypeCatalog.salary));
		concepts.add(conceptFromDescription("002", perception, false, PerceptionTypeCatalog.annualBonus));
		concepts.add(conceptFromDescription("003", perception, false, PerceptionTypeCatalog.profitSharing));
		// Trace for "005": conceptFromDescription gives clave "005", tipo "Percepcion", virtual
		// false and capturable true. The SAT key comes from savingsFund.getName(), and both
		// descriptions come from savingsFund.getDescription(), with only descripcion trimmed by
		// textBeforeParen.
		concepts.add(conceptFromDescription("005", perception, true, PerceptionTypeCatalog.savingsFund));
		concepts.add(conceptFromDescription("006", perception, true, PerceptionTypeCatalog.savingsBox));
		concepts.add(conceptFromDescription("010", perception, true, PerceptionTypeCatalog.punctualityBonus));
		concepts.add(conceptFromDescription("015", perception, false, PerceptionTypeCatalog.scholarships));
		// The E and G rows after a base code are built with buildConcept: they are virtual and
		// capturable, with empty SAT key and description. The base code itself, such as "015", is
		// not virtual, not capturable, and carries the catalog item's SAT key.
		concepts.add(buildConcept("015E", "Becas para trabajadores y/o hijos Exentas", perception, true));
		concepts.add(buildConcept("015G", "Becas para trabajadores y/o hijos Gravadas", perception, true));
		concepts.add(conceptFromDescription("017", perception, false, PerceptionTypeCatalog.employmentSubsidy));
		concepts.add(conceptFromDescription("019", perception, false, PerceptionTypeCatalog.overtimePay));
		concepts.add(conceptFromDescription("020", perception, false, PerceptionTypeCatalog.sundayPremium));
		concepts.add(conceptFromDescription("021", perception, false, PerceptionTypeCatalog.vacationPremium));
		concepts.add(conceptFromDescription("022", perception, false, PerceptionTypeCatalog.seniorityPremium));
		concepts.add(conceptFromDescription("028", perception, true, PerceptionTypeCatalog.commissions));
		concepts.add(conceptFromDescription("029", perception, false, PerceptionTypeCatalog.groceryVouchers));
		concepts.add(buildConcept("029E", "Vales de despensa Exentos", perception, true));
		concepts.add(buildConcept("029G", "Vales de despensa Gravados", perception, true));
		concepts.add(conceptFromDescription("030", perception, false, PerceptionTypeCatalog.restaurantVouchers));
		concepts.add(buildConcept("030E", "Vales de restaurante Exentos", perception, true));
		concepts.add(buildConcept("030G", "Vales de restaurante Gravados", perception, true));
		concepts.add(conceptFromDescription("031", perception, false, PerceptionTypeCatalog.gasolineVouchers));
		concepts.add(buildConcept("031E", "Vales de gasolina Exentos", perception, true));
		concepts.add(buildConcept("031G", "Vales de gasolina Gravados", perception, true));
		concepts.add(conceptFromDescription("032", perception, false, PerceptionTypeCatalog.clothingVouchers));
		concepts.add(buildConcept("032E", "Vales de ropa Exentos", perception, true));
		concepts.add(buildConcept("032G", "Vales de ropa Gravados", perception, true));
		concepts.add(conceptFromDescription("033", perception, false, PerceptionTypeCatalog.rentAid));
		concepts.add(buildConcept("033E", "Ayuda para renta Exenta", perception, true));
		concepts.add(buildConcept("033G", "Ayuda para renta Gravada", perception, true));
		concepts.add(conceptFromDescription("034", perception, false, PerceptionTypeCatalog.schoolSupplyAid));
		concepts.add(buildConcept("034E", "Ayuda para artículos escolares Exenta", perception, true));
		concepts.add(buildConcept("034G", "Ayuda para artículos escolares Gravada", perception, true));
		concepts.add(conceptFromDescription("035", perception, false, PerceptionTypeCatalog.eyewearAid));
		concepts.add(buildConcept("035E", "Ayuda para anteojos Exenta", perception, true));
		concepts.add(buildConcept("035G", "Ayuda para anteojos Gravada", perception, true));
		concepts.add(conceptFromDescription("036", perception, false, PerceptionTypeCatalog.transportAid));
		concepts.add(buildConcept("036E", "Ayuda para transporte Exenta", perception, true));
		concepts.add(buildConcept("036G", "Ayuda para transporte Gravada", perception, true));
		concepts.add(conceptFromDescription("037", perception, false, PerceptionTypeCatalog.funeralAid));
		concepts.add(buildConcept("037E", "Ayuda para gastos de funeral Exenta", perception, true));
		concepts.add(buildConcept("037G", "Ayuda para gastos de funeral Gravada", perception, true));
		concepts.add(conceptFromDescription("038", perception, true, PerceptionTypeCatalog.otherSalaryIncome));
		concepts.add(conceptFromDescription("046", perception, false, PerceptionTypeCatalog.assimilatedIncome));
		concepts.add(conceptFromDescription("049", perception, true, PerceptionTypeCatalog.attendancePrizes));
		// The OP codes follow the same pattern as the numeric codes: each takes its description
		// and SAT fields from its catalog item, and none of them is capturable.
		concepts.add(conceptFromDescription("OP001", perception, false, PerceptionTypeCatalog.operationSalary));
		concepts.add(conceptFromDescription("OP002", perception, false, PerceptionTypeCatalog.operationAnnualBonus));
		concepts.add(conceptFromDescription("OP003", perception, false, PerceptionTypeCatalog.operationProfitSharing));
		concepts.add(conceptFromDescription("OP004", perception, false, PerceptionTypeCatalog.operationMedicalReimbursement));
		concepts.add(conceptFromDescription("OP005", perception, false, PerceptionTypeCatalog.operationSavingsFund));
		concepts.add(conceptFromDescription("OP007", perception, false, PerceptionTypeCatalog.operationEmployerContributions));
		concepts.add(conceptFromDescription("OP008", perception, false, PerceptionTypeCatalog.operationPunctualityBonus));
		concepts.add(conceptFromDescription("OP999", perception, false, PerceptionTypeCatalog.operationMajorMedicalInsurance));

		// From here the codes use labels given in place. buildConcept rows are virtual with no SAT
		// data. conceptFromDescriptionWithType keeps the label given here but takes the catalog
		// item's SAT key and description, so "101" shows Vacaciones Disfrutadas yet is filed under
		// the salary item.
		concepts.add(buildConcept("100", "Dias Pagados", perception, false));
		concepts.add(conceptFromDescriptionWithType("101", "Vacaciones Disfrutadas", perception, false, PerceptionTypeCatalog.salary));
		concepts.add(conceptFromDescriptionWithType("102", "Vacaciones Trabajadas", perception, false, PerceptionTypeCatalog.salary));
		concepts.add(conceptFromDescriptionWithType("103", "Pago Retroactivo", perception, true, PerceptionTypeCatalog.salary));
		concepts.add(buildConcept("104", "Pago Retroactivo por Dias", perception, true));
		concepts.add(conceptFromDescriptionWithType("105", "Descanso Trabajado", perception, false, PerceptionTypeCatalog.otherSalaryIncome));
		concepts.add(conceptFromDescriptionWithType("106", "Bono por Productividad", perception, true, PerceptionTypeCatalog.otherSalaryIncome));
		concepts.add(conceptFromDescriptionWithType("108", "Festivo Trabajado", perception, false, PerceptionTypeCatalog.otherSalaryIncome));
		concepts.add(conceptFromDescriptionWithType("110", "Dia Siete", perception, false, PerceptionTypeCatalog.salary));
		concepts.add(conceptFromDescriptionWithType("111", "Permiso por Paternidad", perception, false, PerceptionTypeCatalog.salary));
		concepts.add(buildConcept("112", "Viáticos Exentos", perception, true));
		concepts.add(buildConcept("113", "Viáticos Gravados", perception, true));
		concepts.add(conceptFromDescriptionWithType("114", "Prestamo sin Intereses", perception, true, PerceptionTypeCatalog.operationMajorMedicalInsurance));
		concepts.add(conceptFromDescriptionWithType("129", "Reintegro de ISR por ajuste mensual", perception, false, PerceptionTypeCatalog.operationSalary));
		concepts.add(buildConcept("130", "Ajuste al Sueldo por Asimilados a Salarios", perception, true));
		concepts.add(conceptFromDescriptionWithType("131", "Anticipo de Salarios", perception, true, PerceptionTypeCatalog.salary));
		concepts.add(conceptFromDescriptionWithType("135", "Indemnización fija", perception, false, PerceptionTypeCatalog.indemnities));
		concepts.add(conceptFromDescriptionWithType("136", "Indemnización por año", perception, false, PerceptionTypeCatalog.indemnities));
		concepts.add(conceptFromDescriptionWithType("137", "Salarios caídos", perception, false, PerceptionTypeCatalog.separationPayments));
		concepts.add(conceptFromDescriptionWithType("138", "Otros pagos por separación", perception, false, PerceptionTypeCatalog.separationPayments));
		concepts.add(conceptFromDescriptionWithType("147", "Ajuste para Timbrado", perception, false, PerceptionTypeCatalog.operationMajorMedicalInsurance));
		concepts.add(conceptFromDescriptionWithType("148", "Ajuste al Neto Nomina Anterior", perception, false, PerceptionTypeCatalog.operationMajorMedicalInsurance));
		concepts.add(conceptFromDescriptionWithType("149", "Ajuste al Neto", perception, false, PerceptionTypeCatalog.operationMajorMedicalInsurance));
		concepts.add(buildConcept("150", "Total Percepciones", perception, false));
		concepts.add(buildConcept("160", "Subsidio al Empleo Correspondido", perception, false));

		// Deduction concepts
		concepts.add(conceptFromDescription("001", deduction, false, PayrollConceptCatalog.SOCIAL_SECURITY));
		// Deductions take their SAT pair from PayrollConceptCatalog constants, used here as
		// NamedDescription values. They are added in the order listed, not in key order; for
		// example, "107" comes before "037".
		concepts.add(conceptFromDescription("002", deduction, true, PayrollConceptCatalog.ISR));
		concepts.add(conceptFromDescription("004", deduction, true, PayrollConceptCatalog.OTHER));
		concepts.add(conceptFromDescription("006", deduction, false, PayrollConceptCatalog.DISABILITY_DISCOUNT));
		concepts.add(conceptFromDescription("007", deduction, true, PayrollConceptCatalog.ALIMONY));
		concepts.add(conceptFromDescription("010", deduction, true, PayrollConceptCatalog.HOUSING_CREDIT_PAYMENT));
		concepts.add(conceptFromDescription("011", deduction, true, PayrollConceptCatalog.INFONACOT_PAYMENT));
		concepts.add(conceptFromDescription("012", deduction, true, PayrollConceptCatalog.SALARY_ADVANCE));
		concepts.add(conceptFromDescription("019", deduction, true, PayrollConceptCatalog.UNION_DUES));
		concepts.add(conceptFromDescription("020", deduction, false, PayrollConceptCatalog.ABSENCE));
		concepts.add(conceptFromDescription("071", deduction, true, PayrollConceptCatalog.EMPLOYMENT_SUBSIDY));
		concepts.add(conceptFromDescription("099", deduction, true, PayrollConceptCatalog.SALARY_ADJUST_TAXABLE));
		concepts.add(conceptFromDescription("101", deduction, true, PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD));
		concepts.add(conceptFromDescription("107", deduction, false, PayrollConceptCatalog.CAUSED_SUBSIDY));
		concepts.add(conceptFromDescription("037", deduction, true, PayrollConceptCatalog.SCHOLARSHIP_EXEMPT));
		concepts.add(conceptFromDescription("087", deduction, true, PayrollConceptCatalog.SCHOLARSHIP_TAXABLE));
		concepts.add(conceptFromDescription("054", deduction, true, PayrollConceptCatalog.GROCERY_VOUCHER_EXEMPT));
		concepts.add(conceptFromDescription("089", deduction, true, PayrollConceptCatalog.GROCERY_VOUCHER_TAXABLE));
		concepts.add(conceptFromDescription("055", deduction, true, PayrollConceptCatalog.RESTAURANT_VOUCHER_EXEMPT));
		concepts.add(conceptFromDescription("090", deduction, true, PayrollConceptCatalog.RESTAURANT_VOUCHER_TAXABLE));
		concepts.add(conceptFromDescription("056", deduction, true, PayrollConceptCatalog.FUEL_VOUCHER_EXEMPT));
		concepts.add(conceptFromDescription("091", deduction, true, PayrollConceptCatalog.FUEL_VOUCHER_TAXABLE));
		concepts.add(conceptFromDescription("057", deduction, true, PayrollConceptCatalog.CLOTHING_VOUCHER_EXEMPT));
		concepts.add(conceptFromDescription("092", deduction, true, PayrollConceptCatalog.CLOTHING_VOUCHER_TAXABLE));
		concepts.add(conceptFromDescription("058", deduction, true, PayrollConceptCatalog.RENT_AID_EXEMPT));
		concepts.add(conceptFromDescription("093", deduction, true, PayrollConceptCatalog.RENT_AID_TAXABLE));
		concepts.add(conceptFromDescription("059", deduction, true, PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_EXEMPT));
		concepts.add(conceptFromDescription("094", deduction, true, PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_TAXABLE));
		concepts.add(conceptFromDescription("060", deduction, true, PayrollConceptCatalog.EYEGLASSES_AID_EXEMPT));
		concepts.add(conceptFromDescription("095", deduction, true, PayrollConceptCatalog.EYEGLASSES_AID_TAXABLE));
		concepts.add(conceptFromDescription("061", deduction, true, PayrollConceptCatalog.TRANSPORT_AID_EXEMPT));
		concepts.add(conceptFromDescription("096", deduction, true, PayrollConceptCatalog.TRANSPORT_AID_TAXABLE));
		concepts.add(conceptFromDescription("062", deduction, true, PayrollConceptCatalog.FUNERAL_AID_EXEMPT));
		concepts.add(conceptFromDescription("097", deduction, true, PayrollConceptCatalog.FUNERAL_AID_TAXABLE));

		// The remaining deductions call newConceptDto directly, so the virtual flag is set by
		// hand. Rows with virtual true get empty SAT fields, while the non-virtual ones name an
		// SAT key and text; for example, "205" becomes capturable with key "004" and description
		// "Otros".
		concepts.add(newConceptDto("200", "Faltas", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("201", "Dias Incapacidad po Riesgo de Trabajo", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("202", "Dias Incapacidad por Enfermedad General", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("203", "Dias Incapacidad por Maternidad", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("204", "Dias Incapacidad por Licencia por cuidados médicos de hijos diagnosticados con cáncer", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("205", "Prestamo Empresa", "Deduccion", false, true, "004", "Otros"));
		concepts.add(newConceptDto("206", "Permiso sin Goce de Sueldo", "Deduccion", false, false, "020", "Ausencia"));
		concepts.add(newConceptDto("207", "ISR por Ajuste Anual en el Ejercicio", "Deduccion", false, true, "002", "ISR"));
		concepts.add(newConceptDto("208", "ISR por Ajuste Mensual", "Deduccion", false, false, "002", "ISR"));
		concepts.add(newConceptDto("230", "Base para ISR", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("231", "Subsidio para el Empleo Causado", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("232", "Pensión Alimenticia 1", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("233", "Pensión Alimenticia 2", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("240", "Cuota Patronal", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("241", "ISR Antes de Subsidio al Empleo", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("242", "Base para ISR Mensual", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("243", "ISR Mensual Determinado Antes de Subsidio", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("244", "Subsidio Mensual Correspondido", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("245", "ISR Mensual Determinado", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("246", "ISR Mensual Retenido", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("248", "Ajuste al Neto Nomina Anterior", "Deduccion", false, false, "004", "Otros"));
		concepts.add(newConceptDto("249", "Ajuste al Neto", "Deduccion", false, false, "004", "Otros"));
		concepts.add(newConceptDto("250", "Total de Deducciones", "Deduccion", true, false, "", ""));
		concepts.add(newConceptDto("251", "Total Neto Nómina", "Deduccion", true, false, "", ""));

		// Persist all
		for (ConceptoNominaDto concept : concepts) {
			// Each concept is saved one at a time, in list order, after the delete above.
			getSystemService().saveConceptoNomina(concept);
		}
	}

	/**
	 * Uses the catalog item for both the visible description and the SAT pair, and always sets
	 * virtual to false. Only descripcion passes through textBeforeParen, so satDescripcion keeps
	 * the item's full text.
	 */
	private ConceptoNominaDto conceptFromDescription(String key, String tipo, boolean capturable, NamedDescription item) {
		return newConceptDto(key, item.getDescription(), tipo, false, capturable, item.getName(), item.getDescription());
	}

	/**
	 * Works like conceptFromDescription, except that the visible description comes from the
	 * caller, so a local label can map onto a shared catalog entry.
	 */
	private ConceptoNominaDto conceptFromDescriptionWithType(String key, String description, String tipo, boolean capturable, NamedDescription item) {
		return newConceptDto(key, description, tipo, false, capturable, item.getName(), item.getDescription());
	}

	/**
	 * For concepts with no catalog entry: each is marked virtual and gets empty strings, not null,
	 * in both SAT fields.
	 */
	private ConceptoNominaDto buildConcept(String key, String descripcion, String tipo, boolean capturable) {
		return newConceptDto(key, descripcion, tipo, true, capturable, "", "");
	}

	/**
	 * The one place where every concept DTO is filled. All seven fields are set from the
	 * arguments, and descripcion is the only one changed on the way, through
	 * FormUtils.textBeforeParen.
	 */
	private ConceptoNominaDto newConceptDto(String clave, String descripcion, String tipo, boolean virtual, boolean capturable, String satClaveConcepto, String satDescripcionConcepto) {
		ConceptoNominaDto concepto = new ConceptoNominaDto();
		concepto.setClave(clave);
		concepto.setDescripcion(FormUtils.textBeforeParen(descripcion));
		concepto.setTipo(tipo);
		concepto.setVirtual(virtual);
		concepto.setCapturable(capturable);
		concepto.setSatClave(satClaveConcepto);
		concepto.setSatDescripcion(satDescripcionConcepto);
		return concepto;
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schema) {
		// The three third-party columns are added before either constraint, because the foreign
		// keys below use tercero_id and tercerodomicilio_id and would fail if those columns were
		// missing.
		addColumnIfMissing(schema, "partidaingreso", "tercero_id", "integer");
		addColumnIfMissing(schema, "partidaingreso", "terceroregimenfiscal", "text");
		addColumnIfMissing(schema, "partidaingreso", "tercerodomicilio_id", "integer");
		// Checked by constraint name because PostgreSQL raises an error when a constraint with the
		// same name already exists. The check makes a rerun skip it.
		if (!constraintExists(schema, "partidaingreso", "partidaingreso_tercero_id_fk")) {
			executeSql("alter table " + schema + ".partidaingreso add constraint partidaingreso_tercero_id_fk foreign key (tercero_id) references " + schema + ".persona (id)");
		}
		if (!constraintExists(schema, "partidaingreso", "partidaingreso_tercerodomicilio_id_fk")) {
			// Ties tercerodomicilio_id to domicilio in the same schema, so each non-null value
			// must match an existing domicilio id.
			executeSql("alter table " + schema + ".partidaingreso add constraint partidaingreso_tercerodomicilio_id_fk foreign key (tercerodomicilio_id) references " + schema + ".domicilio (id)");		}
		// The column is converted only while it still reports text; once it is jsonb the check
		// fails and the statement is skipped. The using cast parses every stored value, so a
		// single row whose text is not valid JSON makes the whole alter fail.
		if ("text".equals(getColumnType(schema, "ingreso", "extra"))) {
			executeSql("alter table " + schema + ".ingreso alter column extra type jsonb using extra::jsonb");
		}
		if ("text".equals(getColumnType(schema, "ingreso", "impuestos"))) {
			executeSql("alter table " + schema + ".ingreso alter column impuestos type jsonb using impuestos::jsonb");
		}
		// Each of the six columns is checked on its own, so a schema where only some columns were
		// converted picks up with the ones still left as text.
		if ("text".equals(getColumnType(schema, "partidaingreso", "impuestos"))) {
			executeSql("alter table " + schema + ".partidaingreso alter column impuestos type jsonb using impuestos::jsonb");
		}
		if ("text".equals(getColumnType(schema, "egreso", "extra"))) {
			executeSql("alter table " + schema + ".egreso alter column extra type jsonb using extra::jsonb");
		}
		if ("text".equals(getColumnType(schema, "egreso", "impuestos"))) {
			executeSql("alter table " + schema + ".egreso alter column impuestos type jsonb using impuestos::jsonb");
		}
		if ("text".equals(getColumnType(schema, "partidaegreso", "impuestos"))) {
			executeSql("alter table " + schema + ".partidaegreso alter column impuestos type jsonb using impuestos::jsonb");
		}
	}

	@Override
	public boolean isRequired() {
		// Returns true, while the other updates in this package return false.
		return true;
	}
}
