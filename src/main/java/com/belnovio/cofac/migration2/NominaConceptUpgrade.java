/*
 * Maintains the global payroll concept catalog. It first runs the payroll formula update, then
 * strips parenthesized suffixes from every stored concept description, and then inserts five
 * concepts if they are missing: three perceptions and one subsidy deduction taken from catalog
 * enums, plus a literal deduction with key 204. Each insert first searches by clave and tipo, so
 * the step can be repeated. Per company schema it adds the same delivery, takeaway and party-size
 * columns to venta and tickettemporal.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

public class NominaConceptUpgrade extends DatabaseUpdate {

  public NominaConceptUpgrade(final ApplicationContext applicationContext) {
    super(NumericUtils.newBg(2.9976), applicationContext);
  }

  @Override
  protected void applyGlobalChanges() {
    // The progress message and the formula update sit inside the try, so an exception from either
    // is discarded and the description cleanup and concept inserts below still run.
    try {
      getListener().onMessage("Actualizando fórmula para el cálculo de nomina...");
      addPayrollFormulaUpdate();
    } catch (Exception ex) {
    }
    // Strip the parenthesized suffix from existing concept descriptions
    for (final ConceptoNominaDto dto : getSystemService().findConceptosNomina(null, null, -1, -1)) {
      // StringUtils.indexOf returns -1 when there is no '(' or the description is null, so those
      // rows are skipped. The test p > 0 also leaves a description that starts with '(' unchanged.
      // For example, "Sueldo (base)" gives p = 7, the substring "Sueldo ", and then "Sueldo" after
      // trimming.
      var p = StringUtils.indexOf(dto.getDescripcion(), '(');
      if (p > 0) {
        dto.setDescripcion(
            StringUtils.trimToEmpty(StringUtils.substring(dto.getDescripcion(), 0, p)));
        getSystemService().updateConceptoNomina(dto);
      }
    }
    // The concept is looked up by both clave and tipo and is created only when the lookup returns
    // null, so reruns add no duplicates. A row with the same clave under a different tipo does not
    // stop the insert.
    if (Objects.isNull(getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", PerceptionTypeCatalog.operationSavingsBox.getName()),
        FilterFactory.eq("e.tipo", "Percepcion"))))) {
      var dto = new ConceptoNominaDto();
      dto.setClave(PerceptionTypeCatalog.operationSavingsBox.getName());
      // The local description is the catalog text cut before its parenthesis by
      // FormUtils.textBeforeParen, while the SAT description keeps the full catalog text. This
      // matches the cleanup loop above.
      dto.setDescripcion(
          FormUtils.textBeforeParen(PerceptionTypeCatalog.operationSavingsBox.getDescription()));
      dto.setTipo("Percepcion");
      dto.setVirtual(false);
      dto.setCapturable(true);
      dto.setSatClave(PerceptionTypeCatalog.operationSavingsBox.getName());
      dto.setSatDescripcion(PerceptionTypeCatalog.operationSavingsBox.getDescription());
      getSystemService().saveConceptoNomina(dto);
    }
    if (Objects.isNull(getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave",
            PerceptionTypeCatalog.operationEmployerContributions.getName()),
        FilterFactory.eq("e.tipo", "Percepcion"))))) {
      var dto = new ConceptoNominaDto();
      dto.setClave(PerceptionTypeCatalog.operationEmployerContributions.getName());
      dto.setDescripcion(FormUtils.textBeforeParen(
          PerceptionTypeCatalog.operationEmployerContributions.getDescription()));
      dto.setTipo("Percepcion");
      dto.setVirtual(false);
      dto.setCapturable(true);
      dto.setSatClave(PerceptionTypeCatalog.operationEmployerContributions.getName());
      dto.setSatDescripcion(PerceptionTypeCatalog.operationEmployerContributions.getDescription());
      getSystemService().saveConceptoNomina(dto);
    }
    if (Objects.isNull(getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", PerceptionTypeCatalog.operationPunctualityBonus.getName()),
        FilterFactory.eq("e.tipo", "Percepcion"))))) {
      var dto = new ConceptoNominaDto();
      dto.setClave(PerceptionTypeCatalog.operationPunctualityBonus.getName());
      dto.setDescripcion(
          FormUtils.textBeforeParen(PerceptionTypeCatalog.operationPunctualityBonus.getDescription()));
      dto.setTipo("Percepcion");
      dto.setVirtual(false);
      dto.setCapturable(true);
      dto.setSatClave(PerceptionTypeCatalog.operationPunctualityBonus.getName());
      dto.setSatDescripcion(PerceptionTypeCatalog.operationPunctualityBonus.getDescription());
      getSystemService().saveConceptoNomina(dto);
    }

    // Unlike the three perceptions above, the subsidy is stored as a Deduccion and marked not
    // capturable.
    if (Objects.isNull(getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", PayrollConceptCatalog.CAUSED_SUBSIDY.getName()),
        FilterFactory.eq("e.tipo", "Deduccion"))))) {
      var dto = new ConceptoNominaDto();
      dto.setClave(PayrollConceptCatalog.CAUSED_SUBSIDY.getName());
      dto.setDescripcion(
          FormUtils.textBeforeParen(PayrollConceptCatalog.CAUSED_SUBSIDY.getDescription()));
      dto.setTipo("Deduccion");
      dto.setVirtual(false);
      dto.setCapturable(false);
      dto.setSatClave(PayrollConceptCatalog.CAUSED_SUBSIDY.getName());
      dto.setSatDescripcion(PayrollConceptCatalog.CAUSED_SUBSIDY.getDescription());
      getSystemService().saveConceptoNomina(dto);
    }

    // This concept uses a literal key and description rather than a catalog entry. It is the only
    // one of the five marked virtual, and it gets no SAT key or description from a catalog.
    if (Objects.isNull(getSystemService().findConceptoNomina(
        CollectionUtils.toList(FilterFactory.eq("e.clave", "204"),
            FilterFactory.eq("e.tipo", "Deduccion"))))) {
      var dto = new ConceptoNominaDto();
      dto.setClave("204");
      dto.setDescripcion(
          "Dias Incapacidad por Licencia por cuidados médicos de hijos diagnosticados con cáncer");
      dto.setTipo("Deduccion");
      dto.setVirtual(true);
      dto.setCapturable(false);
      dto.setSatClave("");
      dto.setSatDescripcion("");
      getSystemService().saveConceptoNomina(dto);
    }


  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // The same three column names and types are added to both venta and tickettemporal, so the two
    // tables stay aligned for these fields.
    addColumnIfMissing(schema, "venta", "fechaentrega", "timestamp");
    addColumnIfMissing(schema, "venta", "parallevar", "boolean");
    addColumnIfMissing(schema, "venta", "personas", "integer");

    addColumnIfMissing(schema, "tickettemporal", "fechaentrega", "timestamp");
    addColumnIfMissing(schema, "tickettemporal", "parallevar", "boolean");
    addColumnIfMissing(schema, "tickettemporal", "personas", "integer");

  }


}
