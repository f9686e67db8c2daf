/*
 * Builds the company-level tables for bank statements, receivables and payables. In a company
 * schema it adds columns to ingreso and egreso, drops a nomina column, rebuilds bancomovimiento,
 * and creates tables for receivable and payable accounts, their credits, collections and payments,
 * payment movements, origin documents and links to bank movements. Each table is created before
 * any foreign key that points at it, so the statement order is the dependency order. It also
 * expects ingreso, egreso, persona, poliza and cuentabancaria to exist in the schema already. The
 * global step only reports progress and calls an inherited finiquito formula update.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Every change goes through helpers inherited from DatabaseUpdate, and every table name is
 * prefixed with the schema argument, so the statements act on one company schema at a time.
 */
public class CuentasSchemaUpgrade extends DatabaseUpdate {

    public CuentasSchemaUpgrade(ApplicationContext context) {
        // The numeric value and the Spring context are passed unchanged to DatabaseUpdate; this
        // class uses neither directly.
        super(NumericUtils.newBg(2.995), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // The listener gets the message before the update starts, so a progress display shows this
        // step while it runs.
        getListener().onMessage("Actualizando fórmula para finiquito...");
        addFinalSettlementFormulaUpdate();
    }

    /**
     * Only the column additions and the column drop are guarded by existence checks. The drop,
     * create table and add constraint statements have no such guard, so they expect the tables and
     * constraints in their current state.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {

        /**
         * Campos adicionales para ingresos y egresos.
         */
        addColumnIfMissing(schema, "ingreso", "statusbanco", "text null");
        // The same two columns are added to ingreso and egreso. All are nullable, so existing rows
        // need no backfill.
        addColumnIfMissing(schema, "ingreso", "tipodocumento", "text null");
        addColumnIfMissing(schema, "egreso", "statusbanco", "text null");
        addColumnIfMissing(schema, "egreso", "tipodocumento", "text null");
        // extra is added to egreso only.
        addColumnIfMissing(schema, "egreso", "extra", "text null");


        /**
         * Eliminar referencia a cálculos de nómina
         */
        dropColumnIfExists(schema, "nomina", "calculonomina_id");


        /**
         * Estados de cuenta de cuentas bancarias.
         */
        executeSql("drop table " + schema + ".bancomovimiento");

        // bancomovimiento was dropped just above, so whatever rows it held are gone and it comes
        // back empty with this layout. That drop has no existence guard, so the table must be
        // present when this runs.
        StringBuilder createBM = new StringBuilder();
        createBM.append("create table " + schema + ".bancomovimiento(");
        createBM.append("  id integer primary key,");
        createBM.append("  cuenta_id integer not null,");
        createBM.append("  fecha timestamp not null,");
        createBM.append("  sucursal text not null,");
        createBM.append("  concepto text not null,");
        createBM.append("  referencia text not null,");
        createBM.append("  numeroreferencia text not null,");
        // decimal(16,6) keeps 16 digits with 6 after the point, which allows up to
        // 9999999999.999999 (ten whole digits). The same type is used for every amount and
        // exchange-rate column below.
        createBM.append("  deposito decimal(16,6) not null,");
        createBM.append("  retiro decimal(16,6) not null,");
        createBM.append("  saldo decimal(16,6) not null,");
        // poliza_id is the only nullable reference in this table, so a bank movement can be stored
        // before it is tied to a poliza.
        createBM.append("  poliza_id integer null,");
        // movimientos is a plain integer with no reference. It is required here but nullable in
        // cobrorealizado and pagorealizado.
        createBM.append("  movimientos integer not null,");
        createBM.append("  comentarios text null)");
        executeSql(createBM.toString());

        // These constraints need cuentabancaria and poliza to exist. bancomovimiento itself must
        // exist before the two bank-movement link tables further down point at it.
        executeSql("alter table " + schema + ".bancomovimiento add constraint bancomovimiento_cuenta_id_fk " +
                "foreign key (cuenta_id) references " + schema + ".cuentabancaria(id)");
        executeSql("alter table " + schema + ".bancomovimiento add constraint bancomovimiento_poliza_id_fk " +
                "foreign key (poliza_id) references " + schema + ".poliza(id)");

        /**
         * Cuentas por Cobrar.
         */
        StringBuilder createCC = new StringBuilder();
        // Each receivable is tied to exactly one ingreso through a required ingreso_id, and stores
        // its amounts both as total/pagado and as mxn columns.
        createCC.append("create table " + schema + ".cuentaporcobrar(");
        createCC.append("  id integer primary key,");
        createCC.append("  creacion timestamp not null,");
        createCC.append("  ingreso_id integer not null,");
        createCC.append("  concepto text not null,");
        createCC.append("  fecha timestamp not null,");
        createCC.append("  total decimal(16,6) not null,");
        // total, pagado, totalmxn and pagadomxn are independent columns; no check constraint
        // relates them.
        createCC.append("  pagado decimal(16,6) not null,");
        createCC.append("  totalmxn decimal(16,6) not null,");
        createCC.append("  pagadomxn decimal(16,6) not null,");
        createCC.append("  movimientos integer not null,");
        createCC.append("  status text not null,");
        // These are two separate optional links to poliza(id); either or both may be null.
        createCC.append("  polizapasivo_id integer null,");
        createCC.append("  polizacancelacion_id integer null,");
        createCC.append("  comentarios text null)");
        executeSql(createCC.toString());

        // Constraint names follow the pattern table_column_fk throughout this method.
        executeSql("alter table " + schema + ".cuentaporcobrar add constraint cuentaporcobrar_ingreso_id_fk " +
                "foreign key (ingreso_id) references " + schema + ".ingreso(id)");
        executeSql("alter table " + schema + ".cuentaporcobrar add constraint cuentaporcobrar_polizapasivo_id_fk " +
                "foreign key (polizapasivo_id) references " + schema + ".poliza(id)");
        executeSql("alter table " + schema + ".cuentaporcobrar add constraint cuentaporcobrar_polizacancelacion_id_fk " +
                "foreign key (polizacancelacion_id) references " + schema + ".poliza(id)");


        /**
         * Cuentas por cobrar aplicadas de crédites
         */
        StringBuilder createCCC = new StringBuilder();
        // Both ends of a credit reference cuentaporcobrar, so this table records an importe
        // applied from one receivable to another. It has to come after cuentaporcobrar.
        createCCC.append("create table " + schema + ".cuentaporcobrarcredito(");
        createCCC.append("  id integer primary key,");
        createCCC.append("  creacion timestamp not null,");
        createCCC.append("  cuentadebito_id integer not null,");
        createCCC.append("  cuentacredito_id integer not null,");
        createCCC.append("  importe decimal(16,6) not null)");
        executeSql(createCCC.toString());

        // Two foreign keys on the same target get different names so each can be addressed on its
        // own.
        executeSql("alter table " + schema + ".cuentaporcobrarcredito add constraint cuentaporcobrarcredito_cuentadebito_id_fk " +
                "foreign key (cuentadebito_id) references " + schema + ".cuentaporcobrar(id)");
        executeSql("alter table " + schema + ".cuentaporcobrarcredito add constraint cuentaporcobrarcredito_cuentacredito_id_fk " +
                "foreign key (cuentacredito_id) references " + schema + ".cuentaporcobrar(id)");


        /*
         * Cobros realizados.
         */
        StringBuilder createCR = new StringBuilder();
        // cobrorealizado must exist before cuentaporcobrarmovimiento,
        // cobrorealizadobancomovimiento and the pagoingreso column that reference it. Its
        // ingreso_id, egreso_id and cliente_id are all nullable, so a row may point at either kind
        // of document or at none.
        createCR.append("create table " + schema + ".cobrorealizado(");
        createCR.append("  id integer primary key,");
        createCR.append("  creacion timestamp not null,");
        createCR.append("  ingreso_id integer null,");
        createCR.append("  egreso_id integer null,");
        // cliente_id gets no foreign key in this method, unlike beneficiario_id in cuentaporpagar,
        // which points at persona.
        createCR.append("  cliente_id integer null,");
        createCR.append("  concepto text null,");
        createCR.append("  tipodocumento text null,");
        createCR.append("  aplicapara text null,");
        createCR.append("  acumulable text null,");
        createCR.append("  fechapago timestamp not null,");
        createCR.append("  formapago text not null,");
        createCR.append("  numerooperacion text not null,");
        createCR.append("  monto decimal(16,6) not null,");
        createCR.append("  moneda text not null,");
        // tipocambio may be null while montomxn is required, so a row must carry its mxn amount
        // even when no exchange rate is stored.
        createCR.append("  tipocambio decimal(16,6) null,");
        createCR.append("  cuentaemisor_id integer null,");
        createCR.append("  cuentareceptor_id integer null,");
        createCR.append("  extra text null,");
        createCR.append("  poliza_id integer null,");
        createCR.append("  montomxn decimal(16,6) not null,");
        // impuestosmxn is plain text rather than a column per tax, so the schema does not check
        // its contents.
        createCR.append("  impuestosmxn text null,");
        createCR.append("  comentarios text null,");
        createCR.append("  emitido_id integer null,");
        createCR.append("  movimientos integer null)");
        executeSql(createCR.toString());

        executeSql("alter table " + schema + ".cobrorealizado add constraint cobrorealizado_ingreso_id_fk " +
                "foreign key (ingreso_id) references " + schema + ".ingreso(id)");
        executeSql("alter table " + schema + ".cobrorealizado add constraint cobrorealizado_egreso_id_fk " +
                "foreign key (egreso_id) references " + schema + ".egreso(id)");
        executeSql("alter table " + schema + ".cobrorealizado add constraint cobrorealizado_cuentaemisor_id_fk " +
                "foreign key (cuentaemisor_id) references " + schema + ".cuentabancaria(id)");
        executeSql("alter table " + schema + ".cobrorealizado add constraint cobrorealizado_cuentareceptor_id_fk " +
                "foreign key (cuentareceptor_id) references " + schema + ".cuentabancaria(id)");
        executeSql("alter table " + schema + ".cobrorealizado add constraint cobrorealizado_poliza_id_fk " +
                "foreign key (poliza_id) references " + schema + ".poliza(id)");
        // emitido_id is a second link to ingreso, alongside ingreso_id.
        executeSql("alter table " + schema + ".cobrorealizado add constraint cobrorealizado_emitido_id_fk " +
                "foreign key (emitido_id) references " + schema + ".ingreso(id)");


        /**
         * Cuentas por cobrar pagadas (movimientos contra recibos de ingresos o emitidos de egresos).
         */
        StringBuilder createCPM = new StringBuilder();
        // Neither reference is unique, so one cobrorealizado can settle several receivables and a
        // receivable can be paid over several parcialidad rows.
        createCPM.append("create table " + schema + ".cuentaporcobrarmovimiento(");
        createCPM.append("  id integer primary key,");
        createCPM.append("  cuenta_id integer not null,");
        createCPM.append("  cobrorealizado_id integer not null,");
        createCPM.append("  moneda text not null,");
        createCPM.append("  tipocambio decimal(16,6) null,");
        createCPM.append("  parcialidad integer not null,");
        // saldoanterior, importepagado and saldoinsoluto are stored side by side with no check
        // constraint relating them.
        createCPM.append("  saldoanterior decimal(16,6) not null,");
        createCPM.append("  importepagado decimal(16,6) not null,");
        createCPM.append("  saldoinsoluto decimal(16,6) not null)");
        executeSql(createCPM.toString());

        executeSql("alter table " + schema + ".cuentaporcobrarmovimiento add constraint cuentaporcobrarmovimiento_cuenta_id_fk " +
                "foreign key (cuenta_id) references " + schema + ".cuentaporcobrar(id)");
        executeSql("alter table " + schema + ".cuentaporcobrarmovimiento add constraint cuentaporcobrarmovimiento_cobrorealizado_id_fk " +
                "foreign key (cobrorealizado_id) references " + schema + ".cobrorealizado(id)");


        /*
         * Relación de cobros por movimientos de bancos.
         */
        StringBuilder createCRBM = new StringBuilder();
        // This is a pure link table with no id column. It can only be created after both
        // cobrorealizado and the rebuilt bancomovimiento exist.
        createCRBM.append("create table " + schema + ".cobrorealizadobancomovimiento(");
        createCRBM.append("  cobro_id integer not null,");
        createCRBM.append("  movbanco_id integer not null)");
        executeSql(createCRBM.toString());

        executeSql("alter table " + schema + ".cobrorealizadobancomovimiento add constraint cobrorealizadobancomovimiento_cobro_id_fk " +
                "foreign key (cobro_id) references " + schema + ".cobrorealizado(id)");
        executeSql("alter table " + schema + ".cobrorealizadobancomovimiento add constraint cobrorealizadobancomovimiento_movbanco_id_fk " +
                "foreign key (movbanco_id) references " + schema + ".bancomovimiento(id)");



        /**
         * Cuentas por Pagar.
         */
        StringBuilder createCP = new StringBuilder();
        // Unlike a receivable, a payable may come from an egreso, an ingreso or neither, since
        // both ids are nullable. It also has a required origen text and no movimientos column.
        createCP.append("create table " + schema + ".cuentaporpagar(");
        createCP.append("  id integer primary key,");
        createCP.append("  creacion timestamp not null,");
        createCP.append("  fecha timestamp not null,");
        createCP.append("  concepto text not null,");
        createCP.append("  origen text not null,");
        createCP.append("  egreso_id integer null,");
        createCP.append("  ingreso_id integer null,");
        createCP.append("  beneficiario_id integer null,");
        createCP.append("  total decimal(16,6) not null,");
        createCP.append("  pagado decimal(16,6) not null,");
        createCP.append("  totalmxn decimal(16,6) not null,");
        createCP.append("  pagadomxn decimal(16,6) not null,");
        createCP.append("  status text not null,");
        createCP.append("  polizapasivo_id integer null,");
        createCP.append("  polizacancelacion_id integer null,");
        createCP.append("  comentarios text null)");
        executeSql(createCP.toString());

        executeSql("alter table " + schema + ".cuentaporpagar add constraint cuentaporpagar_egreso_id_fk " +
                "foreign key (egreso_id) references " + schema + ".egreso(id)");
        executeSql("alter table " + schema + ".cuentaporpagar add constraint cuentaporpagar_ingreso_id_fk " +
                "foreign key (ingreso_id) references " + schema + ".ingreso(id)");
        // beneficiario_id is the only reference to persona among the tables created here.
        executeSql("alter table " + schema + ".cuentaporpagar add constraint cuentaporpagar_beneficiario_id_fk " +
                "foreign key (beneficiario_id) references " + schema + ".persona(id)");
        executeSql("alter table " + schema + ".cuentaporpagar add constraint cuentaporpagar_polizapasivo_id_fk " +
                "foreign key (polizapasivo_id) references " + schema + ".poliza(id)");
        executeSql("alter table " + schema + ".cuentaporpagar add constraint cuentaporpagar_polizacancelacion_id_fk " +
                "foreign key (polizacancelacion_id) references " + schema + ".poliza(id)");

        /**
         * Relación de documentos origen de cuentas por pagar.
         */
        StringBuilder createCPO = new StringBuilder();
        // Lets one payable list several source documents; each row names an ingreso, an egreso or
        // neither.
        createCPO.append("create table " + schema + ".cuentaporpagarorigen(");
        createCPO.append("  id integer primary key,");
        createCPO.append("  cuenta_id integer not null,");
        createCPO.append("  ingreso_id integer null,");
        createCPO.append("  egreso_id integer null)");
        executeSql(createCPO.toString());

        executeSql("alter table " + schema + ".cuentaporpagarorigen add constraint cuentaporpagarorigen_cuenta_id_fk " +
                "foreign key (cuenta_id) references " + schema + ".cuentaporpagar(id)");
        executeSql("alter table " + schema + ".cuentaporpagarorigen add constraint cuentaporpagarorigen_ingreso_id_fk " +
                "foreign key (ingreso_id) references " + schema + ".ingreso(id)");
        executeSql("alter table " + schema + ".cuentaporpagarorigen add constraint cuentaporpagarorigen_egreso_id_fk " +
                "foreign key (egreso_id) references " + schema + ".egreso(id)");


        /**
         * Cuentas por pagar aplicadas de crédites
         */
        StringBuilder createCPC = new StringBuilder();
        // Mirrors cuentaporcobrarcredito for payables: both ends reference cuentaporpagar.
        createCPC.append("create table " + schema + ".cuentaporpagarcredito(");
        createCPC.append("  id integer primary key,");
        createCPC.append("  creacion timestamp not null,");
        createCPC.append("  cuentadebito_id integer not null,");
        createCPC.append("  cuentacredito_id integer not null,");
        createCPC.append("  importe decimal(16,6) not null)");
        executeSql(createCPC.toString());

        executeSql("alter table " + schema + ".cuentaporpagarcredito add constraint cuentaporpagarcredito_cuentadebito_id_fk " +
                "foreign key (cuentadebito_id) references " + schema + ".cuentaporpagar(id)");
        executeSql("alter table " + schema + ".cuentaporpagarcredito add constraint cuentaporpagarcredito_cuentacredito_id_fk " +
                "foreign key (cuentacredito_id) references " + schema + ".cuentaporpagar(id)");


        /**
         * Pagos realizados.
         */
        StringBuilder createPR = new StringBuilder();
        // pagorealizado parallels cobrorealizado, but it has deducible instead of acumulable,
        // beneficiario_id (with no foreign key) instead of cliente_id, and no extra column. It
        // must come before cuentaporpagarmovimiento, pagorealizadoorigen,
        // pagorealizadobancomovimiento and the pagoegreso column.
        createPR.append("create table " + schema + ".pagorealizado(");
        createPR.append("  id integer primary key,");
        createPR.append("  creacion timestamp not null,");
        createPR.append("  egreso_id integer null,");
        createPR.append("  ingreso_id integer null,");
        createPR.append("  beneficiario_id integer null,");
        createPR.append("  concepto text null,");
        createPR.append("  tipodocumento text null,");
        createPR.append("  aplicapara text null,");
        createPR.append("  deducible text null,");
        createPR.append("  fechapago timestamp not null,");
        createPR.append("  formapago text not null,");
        createPR.append("  numerooperacion text not null,");
        createPR.append("  monto decimal(16,6) not null,");
        createPR.append("  moneda text not null,");
        createPR.append("  tipocambio decimal(16,6) null,");
        createPR.append("  cuentaemisor_id integer null,");
        createPR.append("  cuentareceptor_id integer null,");
        createPR.append("  poliza_id integer null,");
        createPR.append("  montomxn decimal(16,6) not null,");
        createPR.append("  impuestosmxn text null,");
        createPR.append("  comentarios text null,");
        createPR.append("  recibido_id integer null,");
        createPR.append("  movimientos integer null)");
        executeSql(createPR.toString());

        executeSql("alter table " + schema + ".pagorealizado add constraint pagorealizado_egreso_id_fk " +
                "foreign key (egreso_id) references " + schema + ".egreso(id)");
        executeSql("alter table " + schema + ".pagorealizado add constraint pagorealizado_ingreso_id_fk " +
                "foreign key (ingreso_id) references " + schema + ".ingreso(id)");
        executeSql("alter table " + schema + ".pagorealizado add constraint pagorealizado_cuentaemisor_id_fk " +
                "foreign key (cuentaemisor_id) references " + schema + ".cuentabancaria(id)");
        executeSql("alter table " + schema + ".pagorealizado add constraint pagorealizado_cuentareceptor_id_fk " +
                "foreign key (cuentareceptor_id) references " + schema + ".cuentabancaria(id)");
        executeSql("alter table " + schema + ".pagorealizado add constraint pagorealizado_poliza_id_fk " +
                "foreign key (poliza_id) references " + schema + ".poliza(id)");
        // recibido_id refers to egreso, the counterpart of emitido_id on cobrorealizado, which
        // refers to ingreso.
        executeSql("alter table " + schema + ".pagorealizado add constraint pagorealizado_recibido_id_fk " +
                "foreign key (recibido_id) references " + schema + ".egreso(id)");


        /**
         * Cuentas por pagar pagadas (movimientos contra recibos de egresos o recibidos de ingresos).
         */
        StringBuilder createCPPM = new StringBuilder();
        // Same layout as cuentaporcobrarmovimiento, but keyed to cuentaporpagar and pagorealizado.
        createCPPM.append("create table " + schema + ".cuentaporpagarmovimiento(");
        createCPPM.append("  id integer primary key,");
        createCPPM.append("  cuenta_id integer not null,");
        createCPPM.append("  pagorealizado_id integer not null,");
        createCPPM.append("  moneda text not null,");
        createCPPM.append("  tipocambio decimal(16,6) null,");
        createCPPM.append("  parcialidad integer not null,");
        createCPPM.append("  saldoanterior decimal(16,6) not null,");
        createCPPM.append("  importepagado decimal(16,6) not null,");
        createCPPM.append("  saldoinsoluto decimal(16,6) not null)");
        executeSql(createCPPM.toString());

        executeSql("alter table " + schema + ".cuentaporpagarmovimiento add constraint cuentaporpagarmovimiento_cuenta_id_fk " +
                "foreign key (cuenta_id) references " + schema + ".cuentaporpagar(id)");
        executeSql("alter table " + schema + ".cuentaporpagarmovimiento add constraint cuentaporpagarmovimiento_pagorealizado_id_fk " +
                "foreign key (pagorealizado_id) references " + schema + ".pagorealizado(id)");


        /**
         * Relación de documentos origen de pagos realizados.
         */
        StringBuilder createPRO = new StringBuilder();
        // Unlike cuentaporpagarorigen, this link table has no id column and references the
        // payment, not the payable.
        createPRO.append("create table " + schema + ".pagorealizadoorigen(");
        createPRO.append("  pago_id integer not null,");
        createPRO.append("  ingreso_id integer null,");
        createPRO.append("  egreso_id integer null)");
        executeSql(createPRO.toString());

        executeSql("alter table " + schema + ".pagorealizadoorigen add constraint pagorealizadoorigen_pago_id_fk " +
                "foreign key (pago_id) references " + schema + ".pagorealizado(id)");
        executeSql("alter table " + schema + ".pagorealizadoorigen add constraint pagorealizadoorigen_ingreso_id_fk " +
                "foreign key (ingreso_id) references " + schema + ".ingreso(id)");
        executeSql("alter table " + schema + ".pagorealizadoorigen add constraint pagorealizadoorigen_egreso_id_fk " +
                "foreign key (egreso_id) references " + schema + ".egreso(id)");


        /*
         * Relación de pagos por movimientos de bancos.
         */
        StringBuilder createPRBM = new StringBuilder();
        // Links payments to bank movements, the counterpart of cobrorealizadobancomovimiento.
        createPRBM.append("create table " + schema + ".pagorealizadobancomovimiento(");
        createPRBM.append("  pago_id integer not null,");
        createPRBM.append("  movbanco_id integer not null)");
        executeSql(createPRBM.toString());

        executeSql("alter table " + schema + ".pagorealizadobancomovimiento add constraint pagorealizadobancomovimiento_pago_id_fk " +
                "foreign key (pago_id) references " + schema + ".pagorealizado(id)");
        executeSql("alter table " + schema + ".pagorealizadobancomovimiento add constraint pagorealizadobancomovimiento_movbanco_id_fk " +
                "foreign key (movbanco_id) references " + schema + ".bancomovimiento(id)");


        /**
         * Referencias entre los pagos de ingresos y egresos y los cobros y pagos realizados.
         */
        if (addColumnIfMissing(schema, "pagoingreso", "cobrorealizado_id", "integer null")) {
            // The constraint is added only when addColumnIfMissing returns true, which keeps it
            // paired with the column. It sits after the table creations because cobrorealizado
            // must already exist.
            executeSql("alter table " + schema + ".pagoingreso add constraint " +
                    "pagoingreso_cobrorealizado_id_fk foreign key (cobrorealizado_id) references " + schema + ".cobrorealizado(id)");
        }

        if (addColumnIfMissing(schema, "pagoegreso", "pagorealizado_id", "integer null")) {
            // Same guard for pagoegreso, which needs pagorealizado to exist first.
            executeSql("alter table " + schema + ".pagoegreso add constraint " +
                    "pagoegreso_pagorealizado_id_fk foreign key (pagorealizado_id) references " + schema + ".pagorealizado(id)");
        }

        // Both movement tables get a nullable tipocambio of type decimal(16,6), so existing rows
        // stay valid without a value.
        addColumnIfMissing(schema, "movimientopagoingreso", "tipocambio", "decimal(16,6) null");
        addColumnIfMissing(schema, "movimientopagoegreso", "tipocambio", "decimal(16,6) null");
    }
}
