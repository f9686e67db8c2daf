/*
 * Extends each company's receivable, payable, temporary-ticket, till, pre-close and sale tables,
 * with no global changes, under the number 2.9969 passed to DatabaseUpdate. New receivable columns
 * are backfilled from the linked ingreso row and new payable columns from the linked egreso row. A
 * column is made NOT NULL only after its backfill. ingreso_id on cuentaporcobrar becomes optional
 * after the backfills that read it.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ReceivablePayableMigration extends DatabaseUpdate {

    public ReceivablePayableMigration(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9969), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
        executeSql("alter table " + schema + ".productomovimiento alter column padre_id drop not null");
        addColumnIfMissing(schema, "venta", "statusbanco", "text");
        addColumnIfMissing(schema, "venta", "tipodocumento", "text");
        // The foreign key to venta is added only on the run whose add returned true.
        if (addColumnIfMissing(schema, "cuentaporcobrar", "venta_id", "integer"))
            executeSql("alter table " + schema + ".cuentaporcobrar add constraint cuentaporcobrar_venta_id_fk foreign key (venta_id) references " + schema + ".venta(id)");
        if (addColumnIfMissing(schema, "cuentaporcobrar", "cliente_id", "integer")) {
            // The correlated subquery copies the persona_id of the ingreso each receivable points
            // to. A receivable with no matching ingreso would get null and make the next SET NOT
            // NULL fail, so every row needs a valid ingreso_id here.
            executeSql("update " + schema + ".cuentaporcobrar cxc set cliente_id = (select e.persona_id from " + schema + ".ingreso e where e.id = cxc.ingreso_id)");
            executeSql("alter table " + schema + ".cuentaporcobrar alter column cliente_id set not null");
            executeSql("alter table " + schema + ".cuentaporcobrar add constraint cuentaporcobrar_cliente_id_fk foreign key (cliente_id) references " + schema + ".persona(id)");
        }
        if (addColumnIfMissing(schema, "cuentaporcobrar", "moneda", "text")) {
            executeSql("update " + schema + ".cuentaporcobrar cxc set moneda = (select e.moneda from " + schema + ".ingreso e where e.id = cxc.ingreso_id)");
            executeSql("alter table " + schema + ".cuentaporcobrar alter column moneda set not null");
        }
        // tipocambio stays nullable, so it is left null wherever the linked ingreso has no
        // exchange rate.
        if (addColumnIfMissing(schema, "cuentaporcobrar", "tipocambio", "decimal(16,6)")) {
            executeSql("update " + schema + ".cuentaporcobrar cxc set tipocambio = (select e.tipocambio from " + schema + ".ingreso e where e.id = cxc.ingreso_id)");
        }
        executeSql("alter table " + schema + ".cuentaporcobrar alter column ingreso_id drop not null");
        if (addColumnIfMissing(schema, "cuentaporpagar", "moneda", "text")) {
            // The first update skips payables without egreso_id, and the second gives those rows
            // 'MXN', so no nulls remain for SET NOT NULL. For example, a payable tied to an egreso
            // in USD keeps USD, while one without an egreso gets MXN.
            executeSql("update " + schema + ".cuentaporpagar cxp set moneda = (select e.moneda from " + schema + ".egreso e where e.id = cxp.egreso_id) where cxp.egreso_id is not null");
            executeSql("update " + schema + ".cuentaporpagar cxp set moneda = 'MXN' where moneda is null");
            executeSql("alter table " + schema + ".cuentaporpagar alter column moneda set not null");
        }
        if (addColumnIfMissing(schema, "cuentaporpagar", "tipocambio", "decimal(16,6)")) {
            // As with moneda, payables with no egreso_id keep a null tipocambio.
            executeSql("update " + schema + ".cuentaporpagar cxp set tipocambio = (select e.tipocambio from " + schema + ".egreso e where e.id = cxp.egreso_id) where cxp.egreso_id is not null");
        }
        // All temporary tickets are deleted before terminal_id is made mandatory, because existing
        // rows would have no value to satisfy it.
        if (addColumnIfMissing(schema, "tickettemporal", "terminal_id", "integer")) {
            executeSql("delete from " + schema + ".tickettemporal");
            executeSql("alter table " + schema + ".tickettemporal alter column terminal_id set not null");
            executeSql("alter table " + schema + ".tickettemporal add constraint tickettemporal_terminal_id_fk foreign key (terminal_id) references " + schema + ".caja(id)");
        }
        // cajamaestra_id refers back into caja itself, so one till row can point to another. It
        // stays nullable.
        if (addColumnIfMissing(schema, "caja", "cajamaestra_id", "integer")) {
            executeSql("alter table " + schema + ".caja add constraint caja_cajamaestra_id_fk foreign key (cajamaestra_id) references " + schema + ".caja(id)");
        }
        addColumnIfMissing(schema, "precorte", "observaciones", "text");
        addColumnIfMissing(schema, "ventacaja", "observaciones", "text");
    }

}
