/*
 * Creates the SAT catalog tables in the public schema and extends each company schema with
 * address, carrier, operator and bank-movement structures. applyGlobalChanges runs once and
 * applyCompanyChanges runs with each company's schema name. Every step checks the current state
 * first with tableExists, constraintExists or addColumnIfMissing, so a rerun after a partial run
 * only does what is still missing. Inside a company schema, tables are created before the foreign
 * keys that point at them.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SatCatalogMigration extends DatabaseUpdate {
    public SatCatalogMigration(ApplicationContext context) {
        // Hands the base class the version value 2.9996 and the Spring context.
        super(NumericUtils.newBg(2.9996), context);
    }



    /**
     * Returns true without checking anything, so this update always reports itself required.
     */
    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    protected void applyGlobalChanges() {
        // The rename runs only while public.codigopostal exists; once renamed, the check is false
        // and the block is skipped.
        if(tableExists("public", "codigopostal")) {
            executeSql("alter table codigopostal rename to codigopostalsat");
            // The primary key constraint keeps its old name after a table rename, so it is renamed
            // separately to match codigopostalsat.
            executeSql("alter table public.codigopostalsat rename constraint codigopostal_pkey to codigopostalsat_pkey");
        }
        // The composite key (clave, codigopostal) lets one clave appear under several postal codes
        // but only once per postal code.
        if(!tableExists("public", "coloniasat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.coloniasat(");
            sb.append("  clave text not null,");
            sb.append("  codigopostal text not null,");
            sb.append("  nombre text not null,");
            sb.append("  primary key(clave, codigopostal))");
            executeSql(sb.toString());
        }
        // localidadsat and the following municipiosat use the same layout, keyed by (clave,
        // estado), so a clave is unique only within one estado.
        if (!tableExists("public", "localidadsat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.localidadsat(");
            sb.append("  clave text not null,");
            sb.append("  estado text not null,");
            sb.append("  descripcion text not null,");
            sb.append("  primary key(clave, estado))");
            executeSql(sb.toString());
        }
        if (!tableExists("public", "municipiosat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.municipiosat(");
            sb.append("  clave text not null,");
            sb.append("  estado text not null,");
            sb.append("  descripcion text not null,");
            sb.append("  primary key(clave, estado))");
            executeSql(sb.toString());
        }
        // This and the catalog tables after it store a required iniciovigencia and a nullable
        // terminovigencia, so a row with no end date has an open-ended validity.
        if(!tableExists("public", "productoserviciocartaportesat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.productoserviciocartaportesat(");
            sb.append("  clave text primary key,");
            sb.append("  descripcion text not null,");
            sb.append("  similares text not null,");
            sb.append("  peligroso text not null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "unidadpesosat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.unidadpesosat(");
            sb.append("  clave text primary key,");
            sb.append("  nombre text not null,");
            sb.append("  descripcion text not null,");
            sb.append("  simbolo text not null,");
            sb.append("  bandera text not null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "estacionsat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.estacionsat(");
            sb.append("  clave text primary key,");
            sb.append("  descripcion text not null,");
            sb.append("  clavetransporte text not null,");
            sb.append("  nacionalidad text not null,");
            sb.append("  designadoriata text null,");
            sb.append("  lineaferrea text null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "materialpeligrososat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.materialpeligrososat(");
            sb.append("  clave text primary key,");
            sb.append("  descripcion text not null,");
            sb.append("  clase text null,");
            sb.append("  peligrosecundario text null,");
            sb.append("  nombretecnico text null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "configautotransportesat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.configautotransportesat(");
            sb.append("  clave text primary key,");
            sb.append("  descripcion text not null,");
            sb.append("  ejes text not null,");
            sb.append("  llantas text not null,");
            sb.append("  remolque text not null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "subtiporemolquesat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.subtiporemolquesat(");
            sb.append("  clave text primary key,");
            sb.append("  nombre text not null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        // This catalog is keyed by numero instead of clave and holds only the number and its
        // validity dates.
        if(!tableExists("public", "numautorizacionagentenavierosat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.numautorizacionagentenavierosat(");
            sb.append("  numero text primary key,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "codigotransporteaereosat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.codigotransporteaereosat(");
            sb.append("  clave text primary key,");
            sb.append("  nacionalidad text not null,");
            sb.append("  aerolinea text not null,");
            sb.append("  designadoroaci text not null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "derechosdepasosat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.derechosdepasosat(");
            sb.append("  clave text primary key,");
            sb.append("  derecho text not null,");
            sb.append("  entre text not null,");
            sb.append("  hasta text not null,");
            sb.append("  otorgarecibe text not null,");
            sb.append("  concesionario text not null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
        if(!tableExists("public", "fraccionarancelariasat")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table public.fraccionarancelariasat(");
            sb.append("  clave text primary key,");
            sb.append("  descripcion text not null,");
            sb.append("  umt text not null,");
            sb.append("  iniciovigencia date not null,");
            sb.append("  terminovigencia date null)");
            executeSql(sb.toString());
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schema) {
        // The table and both of its constraints are renamed together, so the primary key and the
        // persona foreign key carry the domicilio name after the move.
        if(tableExists(schema, "domiciliofiscal")) {
            executeSql("alter table " + schema + ".domiciliofiscal rename to domicilio");
            executeSql("alter table " + schema + ".domicilio rename constraint domiciliofiscal_pkey to domicilio_pkey");
            executeSql("alter table " + schema + ".domicilio rename constraint domiciliofiscal_persona_id_fk to domicilio_persona_id_fk");
        }
        // The backfill and the not-null change run only when addColumnIfMissing returns true.
        // Every row gets 'Fiscal' before not null is set, so the constraint does not fail on
        // existing rows.
        if(addColumnIfMissing(schema, "domicilio","tipo", "text")) {
            executeSql("update " + schema + ".domicilio set tipo = '" + "Fiscal" + "'");
            executeSql("alter table " + schema + ".domicilio alter column tipo set not null");
        }
        // These columns stay nullable and get no backfill, so existing rows keep null in them.
        addColumnIfMissing(schema, "domicilio","numero", "integer");
        addColumnIfMissing(schema, "persona","clientesaldoinicial", "decimal(16, 6)");
        // propietario_id is nullable, so a transport can be stored without an owner. The insurance
        // columns come in insurer, policy and expiry triples, and all of them are nullable.
        if(!tableExists(schema, "transporte")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table " + schema + ".transporte(");
            sb.append("  id int primary key,");
            sb.append("  nombre text not null,");
            sb.append("  tipo text not null,");
            sb.append("  subtipo text not null,");
            sb.append("  propietario_id integer null,");
            sb.append("  placa text not null,");
            sb.append("  modelo text not null,");
            sb.append("  ejes integer not null,");
            sb.append("  llantas integer not null,");
            sb.append("  rentado boolean not null,");
            sb.append("  aseguradorarc text null,");
            sb.append("  polizarc text null,");
            sb.append("  vencimientopolizarc date null,");
            sb.append("  aseguradorama text null,");
            sb.append("  polizama text null,");
            sb.append("  vencimientopolizama date null,");
            sb.append("  aseguradoracarga text null,");
            sb.append("  polizacarga text null,");
            sb.append("  vencimientopolizacarga date null)");
            executeSql(sb.toString());
        }
        // The foreign key has its own check rather than being part of the create, so it is still
        // added when transporte already existed without it.
        if(!constraintExists(schema, "transporte", "transporte_propietario_id_fk")) {
            executeSql("alter table " + schema + ".transporte add constraint transporte_propietario_id_fk foreign key (propietario_id) references " + schema + ".persona (id)");
        }
        // Existing persona rows get false before the column is made not null; without the update,
        // the not-null step would fail on them.
        if(addColumnIfMissing(schema, "persona", "operador", "boolean")) {
            executeSql("update " + schema + ".persona set operador = false");
            executeSql("alter table " + schema + ".persona alter column operador set not null");
        }
        addColumnIfMissing(schema, "persona", "extra", "text");
        // The foreign keys below need cuentacontable and poliza to already exist in this schema.
        if(!tableExists(schema, "bancomovimiento")) {
            // cuenta_id is required while poliza_id is optional, so a movement must belong to an
            // account but need not be linked to a poliza. deposito, retiro and saldo are all
            // required decimals with scale 6.
            StringBuilder sb = new StringBuilder();
            sb.append("create table " + schema + ".bancomovimiento(");
            sb.append("  id int primary key,");
            sb.append("  cuenta_id integer not null,");
            sb.append("  fecha timestamp not null,");
            sb.append("  sucursal text not null,");
            sb.append("  concepto text not null,");
            sb.append("  referencia text not null,");
            sb.append("  numeroreferencia text null,");
            sb.append("  deposito decimal(16,6) not null,");
            sb.append("  retiro decimal(16,6) not null,");
            sb.append("  saldo decimal(16,6) not null,");
            sb.append("  poliza_id integer null,");
            sb.append("  movimientos integer null,");
            sb.append("  comentarios text null)");
            executeSql(sb.toString());
        }
        // The constraint name is checked before adding it, so a rerun does not try to create a
        // duplicate constraint.
        if(!constraintExists(schema, "bancomovimiento", "bancomovimiento_cuenta_id_fk")) {
            executeSql("alter table " + schema + ".bancomovimiento add constraint bancomovimiento_cuenta_id_fk foreign key (cuenta_id) references " + schema + ".cuentacontable (id)");
        }
        // Because poliza_id is nullable, this constraint only restricts rows that set a value.
        if(!constraintExists(schema, "bancomovimiento", "bancomovimiento_poliza_id_fk")) {
            executeSql("alter table " + schema + ".bancomovimiento add constraint bancomovimiento_poliza_id_fk foreign key (poliza_id) references " + schema + ".poliza (id)");
        }
        // A link table between cobrorealizado and bancomovimiento with two required ids. Its
        // foreign keys are added afterwards, each with its own check.
        if(!tableExists(schema, "cobrorealizadobancomovimiento")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table " + schema + ".cobrorealizadobancomovimiento(");
            sb.append("  cobro_id integer not null,");
            sb.append("  movbanco_id integer not null)");
            executeSql(sb.toString());
        }
        if(!constraintExists(schema, "cobrorealizadobancomovimiento", "cobrorealizadobancomovimiento_cobro_id_fk")) {
            executeSql("alter table " + schema + ".cobrorealizadobancomovimiento add constraint cobrorealizadobancomovimiento_cobro_id_fk foreign key (cobro_id) references " + schema + ".cobrorealizado (id)");
        }
        if(!constraintExists(schema, "cobrorealizadobancomovimiento", "cobrorealizadobancomovimiento_movbanco_id_fk")) {
            // This key must be added after bancomovimiento has been created above; running it
            // earlier would fail on a schema that lacks that table.
            executeSql("alter table " + schema + ".cobrorealizadobancomovimiento add constraint cobrorealizadobancomovimiento_movbanco_id_fk foreign key (movbanco_id) references " + schema + ".bancomovimiento (id)");
        }
        // Mirrors the cobro link table, but for pagorealizado, with the same two-constraint
        // pattern.
        if(!tableExists(schema, "pagorealizadobancomovimiento")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table " + schema + ".pagorealizadobancomovimiento(");
            sb.append("  pago_id integer not null,");
            sb.append("  movbanco_id integer not null)");
            executeSql(sb.toString());
        }
        if(!constraintExists(schema, "pagorealizadobancomovimiento", "pagorealizadobancomovimiento_pago_id_fk")) {
            executeSql("alter table " + schema + ".pagorealizadobancomovimiento add constraint pagorealizadobancomovimiento_pago_id_fk foreign key (pago_id) references " + schema + ".pagorealizado (id)");
        }
        // This is the last step, so by now bancomovimiento and both link tables exist and every
        // foreign key between them is in place.
        if(!constraintExists(schema, "pagorealizadobancomovimiento", "pagorealizadobancomovimiento_movbanco_id_fk")) {
            executeSql("alter table " + schema + ".pagorealizadobancomovimiento add constraint pagorealizadobancomovimiento_movbanco_id_fk foreign key (movbanco_id) references " + schema + ".bancomovimiento (id)");
        }
    }
}
