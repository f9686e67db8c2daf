/*
 * Schema update run through the base DatabaseUpdate: the constructor hands it the version value,
 * applyGlobalChanges changes the shared remoto table, then runs the inherited steps and finally
 * the payroll formula download, and applyCompanyChanges alters sucursal and polizapartida inside
 * the schema it is given. The new not null columns follow add, backfill, constrain, so rows
 * already present never break the constraint.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * <p>Actualización a versión 2.83.</p>
 *
 * <ul>
 *     <li> Nombre para Remoto                                         </li>
 *     <li> Alias y ampliación de la dirección en sucursal             </li>
 *     <li> Ampliación de campos de polizapartida                      </li>
 *     <li> Descarga de fórmula para la nómina                         </li>
 * </ul>
 */
public class BranchUpgrade extends DatabaseUpdate {

    /** ================================================================ *
     * Constructor de instancia.                                        *
     * @param context Contexto Spring                                   *
     * ================================================================ */
    public BranchUpgrade(ApplicationContext context) {
        // The base class receives this value as the update's version, the same way the other
        // upgrade classes pass theirs.
        super(NumericUtils.newBg(2.83), context);
    }

    /** ================================================================ *
     * {@inheritDoc}                                                    *
     * ================================================================ */
    @Override
    protected void applyGlobalChanges() {
        executeSql("alter table remoto add column nombre text");
        // Each existing row copies usuario into nombre, so no nulls remain when the constraint is
        // set next; a row whose usuario is null would make that step fail.
        executeSql("update remoto set nombre = usuario");
        executeSql("alter table remoto alter column nombre set not null");
        onAfterStep2();
        onAfterStep4();
        onAfterStep3();
        onAfterStep1();
        onBeforeStep2();
        onBeforeStep3();
        onBeforeStep5();
        // Importa fórmula de nómina
        getListener().onMessage("Descargando f\u00f3rmula para la n\u00f3mina...");
        // Called after the message so the listener shows progress before the download starts.
        addPayrollFormulaUpdate();
    }

    /**
     * Each table name is prefixed with the schema passed in, so the same statements land in
     * whichever company schema is given.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String esquema) {
        // Agrega campo a sucursal
        executeSql("alter table " + esquema + ".sucursal add column alias text");
        // Existing branches get an empty alias, so the not null constraint that follows finds no
        // nulls.
        executeSql("update " + esquema + ".sucursal set alias = ''");
        executeSql("alter table " + esquema + ".sucursal alter column alias set not null");

        // Ampliando dirección de la sucursal
        executeSql("alter table " + esquema + ".sucursal alter column calle type text");
        // The address columns are converted to text one at a time; the statements are independent,
        // so their order among themselves does not matter.
        executeSql("alter table " + esquema + ".sucursal alter column exterior type text");
        executeSql("alter table " + esquema + ".sucursal alter column interior type text");
        executeSql("alter table " + esquema + ".sucursal alter column colonia type text");
        executeSql("alter table " + esquema + ".sucursal alter column localidad type text");
        executeSql("alter table " + esquema + ".sucursal alter column referencia type text");
        executeSql("alter table " + esquema + ".sucursal alter column municipio type text");
        executeSql("alter table " + esquema + ".sucursal alter column estado type text");
        executeSql("alter table " + esquema + ".sucursal alter column pais type text");
        executeSql("alter table " + esquema + ".sucursal alter column codigoPostal type text");

        // Ampliando campos de polizapartida
        executeSql("alter table " + esquema + ".polizapartida alter column descripcion type text");
        // Same widening to text as descripcion, applied to the remaining polizapartida columns.
        executeSql("alter table " + esquema + ".polizapartida alter column agrupacion type text");
        executeSql("alter table " + esquema + ".polizapartida alter column tipocomprobante type text");
    }
}
