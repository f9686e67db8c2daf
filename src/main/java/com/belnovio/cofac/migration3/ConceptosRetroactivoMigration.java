/*
 * Makes sure five payroll perception concepts, keyed 103 to 107 with type Percepcion, exist in the
 * global catalog. Each one is created only when a lookup by key and type finds nothing. Existing
 * entries are left as they are, so a second run adds nothing. After the concepts it calls a fixed
 * sequence of inherited step hooks, then a payroll formula refresh announced to the listener. It
 * makes no per-company changes.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ConceptosRetroactivoMigration extends DatabaseUpdate {

    public ConceptosRetroactivoMigration(ApplicationContext applicationContext) {
        // Passes 2.58, built through NumericUtils.newBg, and the Spring context to DatabaseUpdate.
        super(NumericUtils.newBg(2.58), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // One variable serves all five lookups; each block reassigns it before the null test, so
        // no block acts on the previous block's result.
        ConceptoNominaDto dto;
        // pago retroactivo
        dto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "103"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));
        if (dto == null) {
            dto = new ConceptoNominaDto();
            dto.setClave("103");
            dto.setDescripcion("Pago Retroactivo");
            dto.setTipo("Percepcion");
            // Keys 103 and 105 are saved non-virtual with SAT key 001, while 104, 106 and 107 are
            // saved virtual with empty SAT key and description.
            dto.setVirtual(false);
            dto.setCapturable(true);
            dto.setSatClave("001"); // Sueldos, Salarios Rayas y Jornales
            dto.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
            getSystemService().saveConceptoNomina(dto);
        }
        // pago retroactivo por dias
        dto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "104"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));
        if (dto == null) {
            dto = new ConceptoNominaDto();
            dto.setClave("104");
            dto.setDescripcion("Pago Retroactivo por Dias");
            dto.setTipo("Percepcion");
            // Like 106 and 107, this virtual concept carries empty SAT fields, unlike the
            // non-virtual 103 and 105.
            dto.setVirtual(true);
            dto.setCapturable(true);
            dto.setSatClave("");
            dto.setSatDescripcion("");
            getSystemService().saveConceptoNomina(dto);
        }
        // descanso trabajado
        dto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "105"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));
        if (dto == null) {
            dto = new ConceptoNominaDto();
            dto.setClave("105");
            dto.setDescripcion("Descanso Trabajado");
            dto.setTipo("Percepcion");
            dto.setVirtual(false);
            dto.setCapturable(true);
            dto.setSatClave("001");
            dto.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
            getSystemService().saveConceptoNomina(dto);
        }
        // dias de descanso trabajados
        dto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "106"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));
        if (dto == null) {
            dto = new ConceptoNominaDto();
            dto.setClave("106");
            dto.setDescripcion("Dias de Descanso Trabajados");
            dto.setTipo("Percepcion");
            dto.setVirtual(true);
            dto.setCapturable(true);
            dto.setSatClave("");
            dto.setSatDescripcion("");
            getSystemService().saveConceptoNomina(dto);
        }
        // dias de prima dominical
        dto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", "107"),
                FilterFactory.eq("e.tipo", "Percepcion")
        ));
        if (dto == null) {
            dto = new ConceptoNominaDto();
            dto.setClave("107");
            dto.setDescripcion("Dias de Prima Dominical");
            dto.setTipo("Percepcion");
            dto.setVirtual(true);
            dto.setCapturable(true);
            dto.setSatClave("");
            dto.setSatDescripcion("");
            getSystemService().saveConceptoNomina(dto);
        }
        // Inherited hooks from DatabaseUpdate, run in this fixed order after the concepts are in
        // place and before the formula download.
        onAfterStep2();
        onAfterStep4();
        onAfterStep3();
        onBeforeStep4();
        onAfterStep1();
        onBeforeStep2();
        onBeforeStep3();
        onBeforeStep5();
        getListener().onMessage("Descargando fórmula para nómina...");
        addPayrollFormulaUpdate();
    }

    /**
     * Left empty: every change in this step is global.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {

    }

}
