/*
 * Global and per-company migration: globally it refreshes the payroll formula and renames payroll
 * concept 244 of type Deduccion. In each company schema s it adds columns to calculonomina and
 * cuentabancaria, drops three bank-movement tables and clears stale cancellation dates on ingreso.
 * isRequired returns true unconditionally.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CuentaBancariaUpgrade extends DatabaseUpdate {

    public CuentaBancariaUpgrade(ApplicationContext ctx) {
        super(NumericUtils.newBg(2.9994), ctx);
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollFormulaUpdate();
        // Both filters must match; when no concept has clave 244 and tipo Deduccion, concepto is
        // null and nothing is written.
        ConceptoNominaDto concepto = getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.clave", "244"), FilterFactory.eq("e.tipo", "Deduccion")
        }));
        // The update is issued only when the description differs, so a rerun makes no write.
        if (concepto != null && !"Subsidio Mensual Correspondido".equals(concepto.getDescripcion())) {
            concepto.setDescripcion("Subsidio Mensual Correspondido");
            getSystemService().updateConceptoNomina(concepto);
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto d, String s) {
        // Each backfill runs only when addColumnIfMissing reports it added the column, so a rerun
        // keeps existing values. Filling false comes before NOT NULL because the new column starts
        // null in every existing row, and the constraint would fail.
        if (addColumnIfMissing(s, "calculonomina", "ajusteisr", "boolean")) {
            executeSql("update " + s + ".calculonomina set ajusteisr = false");
            executeSql("alter table " + s + ".calculonomina alter column ajusteisr set not null");
        }
        if (addColumnIfMissing(s, "cuentabancaria", "saldoinicial", "decimal(16,6)")) {
            // Only accounts with a null persona_id get an opening balance of 0; the rest stay
            // null.
            executeSql("update " + s + ".cuentabancaria set saldoinicial = 0 where persona_id is null");
        }
        if (addColumnIfMissing(s, "cuentabancaria", "moneda", "text")) {
            // Same persona_id filter: only those accounts default to the MXN currency.
            executeSql("update " + s +  ".cuentabancaria set moneda = '" + "MXN" + "' where persona_id is null");
        }
        // Drop the bank movement tables together with their foreign keys
        if (tableExists(s, "cobrorealizadobancomovimiento")) {
            // The tableExists guard lets this block run again on a schema whose tables are already
            // gone.
            dropConstraintIfExists(s, "cobrorealizadobancomovimiento", "cobrorealizadobancomovimiento_cobro_id_fk");
            dropConstraintIfExists(s, "cobrorealizadobancomovimiento", "cobrorealizadobancomovimiento_movbanco_id_fk");
            executeSql("drop table " + s + ".cobrorealizadobancomovimiento");
        }
        if (tableExists(s, "pagorealizadobancomovimiento")) {
            dropConstraintIfExists(s, "pagorealizadobancomovimiento", "pagorealizadobancomovimiento_pago_id_fk");
            dropConstraintIfExists(s, "pagorealizadobancomovimiento", "pagorealizadobancomovimiento_movbanco_id_fk");
            executeSql("drop table " + s + ".pagorealizadobancomovimiento");
        }
        if (tableExists(s, "bancomovimiento")) {
            dropConstraintIfExists(s, "bancomovimiento", "bancomovimiento_cuenta_id_fk");
            dropConstraintIfExists(s, "bancomovimiento", "bancomovimiento_poliza_id_fk");
            executeSql("drop table " + s + ".bancomovimiento");
        }
        // This step has no guard; repeating it is harmless because the where clause then matches
        // no rows.
        executeSql("update " + s +  ".ingreso set fechacancelacion = null where status = '" + "Vigente" + "' and fechacancelacion is not null");
    }
}
