/*
 * Creates a new company's database objects in PostgreSQL and supports two other tenant services.
 * initSchema takes one connection from the base DAO and points its search path at the company
 * schema. It then has createTables declare every sequence, table, foreign key and index as objects
 * and run them in that order, seeds configuracion through the injected EmpresaDataContext, and
 * finally resets the path. getSchemaKey hashes a machine identifier with MD5 a digit-dependent
 * number of times and keeps the result in cachedKey, the only field the instance assigns.
 * findEjercicioByClave evaluates Groovy source with the company schema name and the DAO's
 * JdbcTemplate bound.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.config.TenantSetup;
import com.belnovio.cofac.ddl.Constraint;
import com.belnovio.cofac.ddl.Column;
import com.belnovio.cofac.ddl.CreateIndex;
import com.belnovio.cofac.ddl.CreateTable;
import com.belnovio.cofac.ddl.ForeignKey;
import com.belnovio.cofac.ddl.PrimaryKey;
import com.belnovio.cofac.ddl.PrimaryKeyColumn;
import com.belnovio.cofac.ddl.Schema;
import com.belnovio.cofac.ddl.Sequence;
import com.belnovio.cofac.util2.DbConnections;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util.SystemIdentifiers;
import com.belnovio.common.util.EncryptionUtils;
import com.belnovio.querier.Query;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sets up one company's tenant data. It creates the company's tables, keys and indexes in the
 * company's own PostgreSQL schema and seeds its configuration. It also derives a machine-bound
 * crypto key and evaluates Groovy scripts against the company's schema.
 */
public class SchemaInitializer extends BaseQueryDao implements TenantSetup {

    static final Log LOG = LogFactory.getLog(SchemaInitializer.class);
    /**
     * Spring fills this field by injection, and nothing in this class assigns it.
     * seedConfiguracion is its only reader.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Null until getSchemaKey first runs. After that it holds the derived key for the life of this
     * instance.
     */
    private byte[] cachedKey;

    /**
     * Creates the full table set for one company inside its schema, then seeds its configuration.
     * The order is fixed. The search path must point at the company schema before any DDL, because
     * every sequence, table, key and index below is created by unqualified name. The path is reset
     * in finally whether creation succeeded or not, so later statements on this connection stop
     * resolving names in this company's schema. The connection itself is not closed here.
     */
    @Override
    public void initSchema(EmpresaDto empresaDto) {

        // One connection carries the SET, every DDL statement and the RESET. That is required
        // because SET SEARCH_PATH is session state in PostgreSQL. Statements sent on any other
        // connection would not see it and would create objects wherever that session's path
        // points.
        final Connection connection = getConnection();

        try {
            // Of the three calls in this block, only setSearchPath declares SQLException, so the
            // catch below can be reached only from it. createTables and seedConfiguracion declare
            // no checked exception, so their failures leave as unchecked exceptions, skip that
            // catch and go straight to finally.
            setSearchPath(connection, empresaDto);
            // If a statement fails partway, the objects created before it remain and
            // seedConfiguracion never runs. In that case the configuracion table may exist but
            // holds nothing for this company.
            createTables(connection);
            // Runs only after every sequence, table, key and index was created without throwing.
            // It writes through empresaDataContext, not through the connection above.
            seedConfiguracion(empresaDto);
        } catch (SQLException e) {
            // The trace goes to standard error rather than through a logger, so it is visible only
            // where the process's error stream is captured.
            e.printStackTrace();
            // A checked SQL failure prints its stack trace and leaves as an unchecked exception,
            // with the SQLException as its cause.
            throw new RuntimeException(e);
        } finally {

            // Runs on success and on every failure, including unchecked ones from createTables and
            // seedConfiguracion. After a normal return, the connection therefore no longer
            // resolves names in the company schema.
            try {
                // A failure to reset is also rethrown unchecked. By Java's finally rules it
                // replaces any exception already leaving the try block, so in that case the first
                // cause is not what the caller sees.
                resetSearchPath(connection);
            } catch (SQLException e) {
                e.printStackTrace();
                // Wrapped the same way as a failed SET, so the caller sees a RuntimeException in
                // both cases. Only the SQLException in getCause tells them apart.
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Points unqualified names on this connection at the company's schema and nothing else.
     * PostgreSQL's SET does not accept bind parameters, so the schema name built from the company
     * id goes into the statement text. The schema must already exist. PostgreSQL accepts a search
     * path that names a missing schema, and the first CREATE then fails because no schema is
     * selected to create in.
     */
    private void setSearchPath(final Connection connection, final EmpresaDto empresaDto) throws SQLException {
        // Starts as null so the finally block can tell whether prepareStatement succeeded. When
        // prepareStatement throws, there is no statement to close and its SQLException leaves
        // unchanged.
        PreparedStatement statement = null;
        try {

            // With only this schema on the path, public is not searched until the reset.
            // pg_catalog is still searched implicitly, so built-in types such as jsonb and bytea
            // resolve.
            statement = connection.prepareStatement(
                    "SET SEARCH_PATH = " + Query.buildEmpresaSchema(empresaDto.getId())
            );
            // A SET changes no rows, so the count executeUpdate returns is dropped. In PostgreSQL
            // the setting lasts for the session, but if it was issued inside a transaction that is
            // later rolled back, it reverts with that transaction.
            statement.executeUpdate();

        } finally {
            if (statement != null) {
                // Closing in finally frees the statement on both the success and failure paths. If
                // close itself throws, its SQLException replaces any exception already leaving the
                // try block.
                statement.close();
            }
        }
    }

    /**
     * RESET puts the path back to the session default. That is not necessarily the value it held
     * before setSearchPath ran.
     */
    private void resetSearchPath(final Connection connection) throws SQLException {

        // Uses the same null-then-close pattern as setSearchPath, so a failure in prepareStatement
        // leaves nothing open.
        PreparedStatement statement = null;
        try {

            // RESET takes no argument, so unlike the SET, nothing from the company enters this
            // statement text.
            statement = connection.prepareStatement(
                    "RESET SEARCH_PATH"
            );
            // initSchema calls this from finally even when setSearchPath failed; resetting a path
            // that was never changed leaves it at its default. If autocommit is off and an earlier
            // statement failed, PostgreSQL refuses every command until rollback, RESET included,
            // so this call then throws.
            statement.executeUpdate();

        } finally {
            if (statement != null) {
                // A failure to close surfaces as SQLException here and, through initSchema's
                // finally block, as a RuntimeException.
                statement.close();
            }
        }
    }

    /**
     * Declares the whole company schema in memory first, then runs it in four passes: sequences,
     * tables, foreign keys, indexes. Keys run only after every table exists. That is why tables
     * can be declared in any order and may point at tables declared later (ingreso at nomina,
     * partidaingreso at productomovimiento) or at themselves. No transaction is opened here. A
     * failure partway leaves the statements already run as the connection's commit mode left them.
     */
    private void createTables(final Connection connection) {

        // definir secuencias
        Schema schema = new Schema()
                .addSequence(new Sequence("cofac_sequence"))
                .addSequence(new Sequence("persona_sequence"))
                .addSequence(new Sequence("archivo_sequence"))
                .addSequence(new Sequence("ingreso_sequence"))
                .addSequence(new Sequence("egreso_sequence"));

        // Name-value store; the primary key allows each nombre only once.
        schema.addTable(new CreateTable("configuracion")
                .addColumn(new PrimaryKeyColumn("nombre", "text"))
                .addColumn(new Column("valor", "text"))
        );

        // Keeps file bytes inline in contenido. Certificates, images, signatures and the xml_id
        // and cancelacion_id columns of ingreso, egreso and both retencion tables all point here
        // by id.
        schema.addTable(new CreateTable("archivo")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("nombre", "varchar(128)"))
                .addColumn(new Column("tamanio", "integer"))
                .addColumn(new Column("contenido", "bytea"))
        );

        // Holds only address fields, all of them unbounded text. Six tables point here by
        // sucursal_id: cotizacion, ingreso, empleadonomina, tickettemporal, caja and venta.
        schema.addTable(new CreateTable("sucursal")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("alias", "text"))
                .addColumn(new Column("calle", "text"))
                .addColumn(new Column("exterior", "text"))
                .addColumn(new Column("interior", "text"))
                .addColumn(new Column("colonia", "text"))
                .addColumn(new Column("localidad", "text"))
                .addColumn(new Column("referencia", "text"))
                .addColumn(new Column("municipio", "text"))
                .addColumn(new Column("estado", "text"))
                .addColumn(new Column("pais", "text"))
                .addColumn(new Column("codigoPostal", "text"))
        );

        // Keyed by serie, a varchar(20). PostgreSQL rejects a longer value with an error rather
        // than truncating it, and this holds for every varchar limit in this method. The two
        // certificate files live in archivo through archivocer_id and archivokey_id.
        schema.addTable(new CreateTable("certificadoemisor")
                .addColumn(new PrimaryKeyColumn("serie", "varchar(20)"))
                .addColumn(new Column("asunto", "varchar(255)"))
                .addColumn(new Column("emisor", "varchar(255)"))
                .addColumn(new Column("desde", "timestamp"))
                .addColumn(new Column("hasta", "timestamp"))
                .addColumn(new Column("certificadosat", "varchar(20)"))
                .addColumn(new Column("archivocer_id", "integer"))
                .addColumn(new Column("archivokey_id", "integer"))
                .addColumn(new Column("clave", "varchar(32)"))
        );

        // serie is limited to 8 characters here, while ingreso and egreso keep serie as unbounded
        // text.
        schema.addTable(new CreateTable("folioscfdi")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("categoria", "varchar(32)"))
                .addColumn(new Column("serie", "varchar(8)"))
                .addColumn(new Column("folioInicial", "integer"))
                .addColumn(new Column("folioFinal", "integer"))
                .addColumn(new Column("ultimoFolioUsado", "integer"))
        );

        // decimal(16,6) holds up to 10 integer and 6 fractional digits, the largest value being
        // 9999999999.999999. A value with more fractional digits is rounded to six places, and one
        // with 11 integer digits is rejected. The same range applies to every decimal(16, 6) and
        // decimal(16,6) column below. rfc allows 15 characters here, but only 13 in iedu,
        // polizapagocheque and the transfer and other payment tables.
        schema.addTable(new CreateTable("persona")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("rfc", "varchar(15)"))
                .addColumn(new Column("curp", "varchar(18)"))
                .addColumn(new Column("regimenesfiscales", "text", true))
                .addColumn(new Column("cliente", "boolean"))
                .addColumn(new Column("numerocliente", "varchar(64)"))
                .addColumn(new Column("paisresidencia", "text", true))
                .addColumn(new Column("identificacionfiscal", "text", true))
                .addColumn(new Column("usopredeterminado", "text", true))
                .addColumn(new Column("clientecorreoventas", "text", true))
                .addColumn(new Column("clientecorreopagos", "text", true))
                .addColumn(new Column("clientecredito", "boolean"))
                .addColumn(new Column("clientesaldoinicial", "decimal(16,6)", true))
                .addColumn(new Column("clientelimitecredito", "decimal(16,6)", true))
                .addColumn(new Column("clientediascredito", "integer"))
                .addColumn(new Column("clienteperiodopago", "text", true))
                .addColumn(new Column("clientediapago", "text", true))
                .addColumn(new Column("agenteventas_id", "integer", true))
                .addColumn(new Column("proveedor", "boolean"))
                .addColumn(new Column("numeroproveedor", "varchar(64)"))
                .addColumn(new Column("tipoproveedor", "varchar(32)"))
                .addColumn(new Column("tiposervicio", "varchar(64)"))
                .addColumn(new Column("proveedorcredito", "boolean"))
                .addColumn(new Column("proveedordiascredito", "integer"))
                .addColumn(new Column("proveedorcorreopagos", "text", true))
                .addColumn(new Column("operador", "boolean"))
                .addColumn(new Column("extra", "text", true))
        );

        // Several rows may point at the same persona. Nothing in the schema limits a persona to
        // one row with predeterminado set.
        schema.addTable(new CreateTable("domicilio")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("persona_id", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("numero", "integer", true))
                .addColumn(new Column("calle", "text"))
                .addColumn(new Column("exterior", "text"))
                .addColumn(new Column("interior", "text"))
                .addColumn(new Column("colonia", "text"))
                .addColumn(new Column("localidad", "text"))
                .addColumn(new Column("referencia", "text"))
                .addColumn(new Column("municipio", "text"))
                .addColumn(new Column("estado", "text"))
                .addColumn(new Column("pais", "text"))
                .addColumn(new Column("codigoPostal", "text"))
                .addColumn(new Column("contacto", "text"))
                .addColumn(new Column("telefonooficina", "text"))
                .addColumn(new Column("telefonocelular", "text"))
                .addColumn(new Column("correoelectronico", "text"))
                .addColumn(new Column("correopagos", "text"))
                .addColumn(new Column("paginaweb", "text"))
                .addColumn(new Column("predeterminado", "boolean"))
        );

        // Referenced from persona.agenteventas_id and ingreso.agenteventas_id. Each of those keys
        // is checked on its own, so the database does not require an ingreso's agent to match the
        // agent stored on its persona. deshabilitado is a plain flag that no key or index reads.
        schema.addTable(new CreateTable("agenteventas")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("alias", "text"))
                .addColumn(new Column("deshabilitado", "boolean"))
        );

        // The only table with a composite primary key; each (categoria, nombreunico) pair may
        // appear once. The key names nombreunico while the column is declared nombreUnico. They
        // refer to the same column only while the generated SQL leaves names unquoted, because
        // PostgreSQL folds unquoted identifiers to lower case. The same applies to every
        // mixed-case name in this method, such as egresoOriginal_id in egreso_original_id_fk.
        schema.addTable(new CreateTable("impuesto")
                .addColumn(new Column("categoria", "varchar(32)"))
                .addColumn(new Column("nombreUnico", "varchar(32)"))
                .addColumn(new Column("siglas", "varchar(32)"))
                .addColumn(new Column("descripcion", "varchar(128)"))
                .addColumn(new Column("posicion", "integer"))
                .addColumn(new Column("porcentaje", "decimal(16, 6)"))
                .addColumn(new Column("tipo", "varchar(16)"))
                .addColumn(new Column("aplicafisica", "boolean"))
                .addColumn(new Column("aplicamoral", "boolean"))
                .addColumn(new Column("local", "boolean"))
                .addColumn(new Column("dependede", "text", true))
                .addColumn(new Column("predeterminadoenpartidas", "boolean"))
                .setPrimaryKey(new PrimaryKey("categoria", "nombreunico"))
        );

        // Forms a tree through padre_id, which refers back to this table, so a parent row must be
        // inserted before its children.
        schema.addTable(new CreateTable("categoriaproducto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("posicion", "integer"))
                .addColumn(new Column("padre_id", "integer", true))
                .addColumn(new Column("deshabilitado", "boolean"))
                .addColumn(new Column("imagen_id", "integer", true))
        );

        // No foreign key points to or from this table, and nothing here indexes it beyond its
        // primary key. grupoatributoproducto.atributos is plain text, so any link from a group to
        // these rows lives only in that text and is not checked by the database.
        schema.addTable(new CreateTable("atributoproducto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("cache", "text"))
                .addColumn(new Column("valores", "text"))
        );

        // Referenced by entidadatributo.grupo_id and producto.grupo_id, each checked alone.
        // Nothing ties a producto's grupo_id to the grupo_id of the entidadatributo rows that
        // stock and sale tables pair with that product.
        schema.addTable(new CreateTable("grupoatributoproducto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("cache", "text"))
                .addColumn(new Column("atributos", "text"))
        );

        // Each row belongs to a grupoatributoproducto through grupo_id. Stock, movement and sale
        // tables refer to it as entidad_id.
        schema.addTable(new CreateTable("entidadatributo")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("grupo_id", "integer"))
                .addColumn(new Column("atributos", "text"))
                .addColumn(new Column("descripcion", "text"))
        );

        // codigo is unique through producto_codigo_unique_idx. codigointerno has only a plain
        // index, so duplicates are allowed there.
        schema.addTable(new CreateTable("producto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("codigo", "varchar(64)"))
                .addColumn(new Column("codigointerno", "text", true))
                .addColumn(new Column("unidad", "varchar(64)"))
                .addColumn(new Column("codigosat", "text", true))
                .addColumn(new Column("unidadsat", "text", true))
                .addColumn(new Column("descripcion", "varchar(255)"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("categoria_id", "integer", true))
                .addColumn(new Column("grupo_id", "integer", true))
                .addColumn(new Column("proveedor_id", "integer", true))
                .addColumn(new Column("seccion", "text"))
                .addColumn(new Column("familia", "text"))
                .addColumn(new Column("minimo", "decimal(16, 6)"))
                .addColumn(new Column("maximo", "decimal(16, 6)"))
                .addColumn(new Column("nosevende", "boolean"))
                .addColumn(new Column("inventario", "boolean"))
                .addColumn(new Column("perecedero", "boolean"))
                .addColumn(new Column("costocompra", "decimal(16, 6)"))
                .addColumn(new Column("costoventa", "decimal(16, 6)"))
                .addColumn(new Column("cantidaddos", "decimal(16, 6)"))
                .addColumn(new Column("costoventados", "decimal(16, 6)"))
                .addColumn(new Column("cantidadtres", "decimal(16, 6)"))
                .addColumn(new Column("costoventatres", "decimal(16, 6)"))
                .addColumn(new Column("costoventadivision", "decimal(16, 6)"))
                .addColumn(new Column("metodoinventario", "text"))
                .addColumn(new Column("pareto", "text", true))
                .addColumn(new Column("extra", "text", true))
                .addColumn(new Column("deshabilitado", "boolean"))
                .addColumn(new Column("incluyeimpuestos", "boolean"))
                .addColumn(new Column("imagen_id", "integer", true))
                .addColumn(new Column("congelaentradas", "boolean"))
                .addColumn(new Column("congelasalidas", "boolean"))
        );

        // firma_id is checked against archivo, and cotizacion.cotizador_id is the only key
        // pointing here. nombre has no unique index, so two rows may share a name.
        schema.addTable(new CreateTable("cotizador")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("correo", "text"))
                .addColumn(new Column("telefono", "text"))
                .addColumn(new Column("deshabilitado", "boolean"))
                .addColumn(new Column("firma_id", "integer", true))
        );

        // Referenced by listaprecioproducto.listaprecio_id and by tickettemporal through a column
        // named listaprecios_id. venta declares no price-list column at all.
        schema.addTable(new CreateTable("listaprecio")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("forzarcaptura", "boolean"))
                .addColumn(new Column("habilitada", "boolean"))
        );

        // No unique index covers (listaprecio_id, producto_id), so the database accepts the same
        // product twice in one price list.
        schema.addTable(new CreateTable("listaprecioproducto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("listaprecio_id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("costoventa", "decimal(16,6)"))
                .addColumn(new Column("cantidaddos", "decimal(16,6)"))
                .addColumn(new Column("costoventados", "decimal(16,6)"))
                .addColumn(new Column("cantidadtres", "decimal(16,6)"))
                .addColumn(new Column("costoventatres", "decimal(16,6)"))
                .addColumn(new Column("costoventadivision", "decimal(16,6)"))
        );

        // cliente_id, domicilio_id and cotizador_id are each checked against their own table,
        // while posiblecliente beside them is free text. folio is an integer with no unique index,
        // so the database accepts a repeated serie and folio. cfdis is text, not a key to ingreso.
        schema.addTable(new CreateTable("cotizacion")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("sucursal_id", "integer", true))
                .addColumn(new Column("cliente_id", "integer", true))
                .addColumn(new Column("posiblecliente", "text", true))
                .addColumn(new Column("domicilio_id", "integer", true))
                .addColumn(new Column("cotizador_id", "integer"))
                .addColumn(new Column("contacto", "text"))
                .addColumn(new Column("correo", "text"))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("motivo", "text"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("vigencia", "timestamp"))
                .addColumn(new Column("serie", "text"))
                .addColumn(new Column("folio", "integer"))
                .addColumn(new Column("subtotal", "decimal(16, 6)"))
                .addColumn(new Column("descuento", "decimal(16, 6)"))
                .addColumn(new Column("total", "decimal(16, 6)"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("impuestosjson", "text"))
                .addColumn(new Column("enviado", "text", true))
                .addColumn(new Column("extra", "text", true))
                .addColumn(new Column("cfdis", "text", true))
        );

        // Each line points at its quote through cotizacion_id. codigo, unidad and descripcion are
        // text with no key to producto. A line may therefore name a code that no product has, and
        // a later change to a product does not reach existing lines.
        schema.addTable(new CreateTable("partidacotizacion")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("cotizacion_id", "integer"))
                .addColumn(new Column("codigo", "text"))
                .addColumn(new Column("unidad", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("cantidad", "decimal(16, 6)"))
                .addColumn(new Column("precio", "decimal(16, 6)"))
                .addColumn(new Column("importe", "decimal(16, 6)"))
                .addColumn(new Column("descuento", "decimal(16, 6)"))
                .addColumn(new Column("total", "decimal(16, 6)"))
                .addColumn(new Column("impuestosjson", "text"))
                .addColumn(new Column("comentarios", "text"))
        );

        // uuid is unique through ingreso_uuid_unique_idx, but NULLs are distinct there, so any
        // number of rows can lack a uuid. impuestos and extra are jsonb, so PostgreSQL rejects
        // text that is not valid JSON. The impuestosjson columns of cotizacion and venta are plain
        // text and get no such check. folio is text here, whereas cotizacion and ordenservicio
        // store it as an integer.
        schema.addTable(new CreateTable("ingreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("modalidad", "text"))
                .addColumn(new Column("sucursal_id", "integer", true))
                .addColumn(new Column("persona_id", "integer"))
                .addColumn(new Column("domicilio_id", "integer", true))
                .addColumn(new Column("agenteventas_id", "integer", true))
                .addColumn(new Column("uso", "text", true))
                .addColumn(new Column("categoria", "text"))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("fechaexpedicion", "timestamp"))
                .addColumn(new Column("fechacancelacion", "timestamp", true))
                .addColumn(new Column("serie", "text"))
                .addColumn(new Column("folio", "text"))
                .addColumn(new Column("formaPago", "text"))
                .addColumn(new Column("condicionespago", "text", true))
                .addColumn(new Column("tipocomprobante", "text"))
                .addColumn(new Column("exportacion", "text", true))
                .addColumn(new Column("metodoPago", "text"))
                .addColumn(new Column("cuentapago", "text", true))
                .addColumn(new Column("lugarexpedicion", "text"))
                .addColumn(new Column("descuento", "decimal(16, 6)", true))
                .addColumn(new Column("motivodescuento", "text"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipoCambio", "decimal(16, 6)", true))
                .addColumn(new Column("subtotal", "decimal(16, 6)"))
                .addColumn(new Column("total", "decimal(16, 6)"))
                .addColumn(new Column("totalletra", "text"))
                .addColumn(new Column("impuestos", "jsonb", true))
                .addColumn(new Column("confirmacion", "text", true))
                .addColumn(new Column("xml_id", "integer", true))
                .addColumn(new Column("cancelacion_id", "integer", true))
                .addColumn(new Column("uuid", "text", true))
                .addColumn(new Column("importado", "boolean"))
                .addColumn(new Column("ignorar", "boolean"))
                .addColumn(new Column("enviado", "text", true))
                .addColumn(new Column("enviadocancelacion", "text", true))
                .addColumn(new Column("folioscfdi_id", "integer", true))
                .addColumn(new Column("certificadoemisor", "text", true))
                .addColumn(new Column("donataria_id", "integer", true))
                .addColumn(new Column("donatariaobjetosocial_id", "integer", true))
                .addColumn(new Column("origen_id", "integer", true))
                .addColumn(new Column("nomina_id", "integer", true))
                .addColumn(new Column("contabilidad", "text", true))
                .addColumn(new Column("statusbanco", "text", true))
                .addColumn(new Column("tipodocumento", "text", true))
                .addColumn(new Column("fechacompletado", "timestamp", true))
                .addColumn(new Column("extra", "jsonb", true))
        );

        // Refers to productomovimiento and productomovimientovirtual, which are declared far
        // below. This works only because keys are added after every table exists.
        schema.addTable(new CreateTable("partidaingreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("codigosat", "text", true))
                .addColumn(new Column("unidadsat", "text", true))
                .addColumn(new Column("cantidad", "decimal(16, 6)"))
                .addColumn(new Column("codigo", "text", true))
                .addColumn(new Column("unidad", "text"))
                .addColumn(new Column("descripcion", "text", true))
                .addColumn(new Column("comentarios", "text", true))
                .addColumn(new Column("costoUnitario", "decimal(16, 6)"))
                .addColumn(new Column("importe", "decimal(16, 6)"))
                .addColumn(new Column("descuento", "decimal(16, 6)"))
                .addColumn(new Column("objetoimpuesto", "text", true))
                .addColumn(new Column("impuestos", "jsonb", true))
                .addColumn(new Column("ingreso_id", "integer"))
                .addColumn(new Column("inmueble_id", "integer", true))
                .addColumn(new Column("iedu_id", "integer", true))
                .addColumn(new Column("tercero_id", "integer", true))
                .addColumn(new Column("terceroregimenfiscal", "text", true))
                .addColumn(new Column("tercerodomicilio_id", "integer", true))
                .addColumn(new Column("movimiento_id", "integer", true))
                .addColumn(new Column("virtual_id", "integer", true))
        );

        // Links an ingreso (origen_id) to a related one, by id in destino_id and by uuid in
        // destinouuid. origen_id and destinouuid each get their own index below.
        schema.addTable(new CreateTable("cfdirelacionadoingreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("tiporelacion", "text"))
                .addColumn(new Column("grupo", "integer"))
                .addColumn(new Column("origen_id", "integer"))
                .addColumn(new Column("destino_id", "integer", true))
                .addColumn(new Column("destinouuid", "text"))
        );

        // Follows the same uuid rule as ingreso through egreso_uuid_unique_idx. egresooriginal_id
        // refers back to this table.
        schema.addTable(new CreateTable("egreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("modalidad", "text"))
                .addColumn(new Column("persona_id", "integer"))
                .addColumn(new Column("uso", "text", true))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("fechaexpedicion", "timestamp"))
                .addColumn(new Column("fechacancelacion", "timestamp", true))
                .addColumn(new Column("numeroaprobacion", "text", true))
                .addColumn(new Column("serie", "text", true))
                .addColumn(new Column("folio", "text", true))
                .addColumn(new Column("formapago", "text"))
                .addColumn(new Column("condicionesPago", "text", true))
                .addColumn(new Column("tipocomprobante", "text"))
                .addColumn(new Column("exportacion", "text", true))
                .addColumn(new Column("metodopago", "text"))
                .addColumn(new Column("cuentapago", "text", true))
                .addColumn(new Column("lugarexpedicion", "text"))
                .addColumn(new Column("descuento", "decimal(16, 6)", true))
                .addColumn(new Column("motivodescuento", "text", true))
                .addColumn(new Column("moneda", "text", true))
                .addColumn(new Column("tipocambio", "decimal(16, 6)", true))
                .addColumn(new Column("subtotal", "decimal(16, 6)"))
                .addColumn(new Column("total", "decimal(16, 6)"))
                .addColumn(new Column("impuestos", "jsonb", true))
                .addColumn(new Column("egresooriginal_id", "integer", true))
                .addColumn(new Column("xml_id", "integer", true))
                .addColumn(new Column("cancelacion_id", "integer", true))
                .addColumn(new Column("uuid", "text", true))
                .addColumn(new Column("ignorar", "boolean"))
                .addColumn(new Column("contabilidad", "text", true))
                .addColumn(new Column("statusbanco", "text", true))
                .addColumn(new Column("tipodocumento", "text", true))
                .addColumn(new Column("fechacompletado", "timestamp", true))
                .addColumn(new Column("extra", "jsonb", true))
        );

        // Has fewer links than partidaingreso. It has movimiento_id to productomovimiento but no
        // virtual_id, tercero or inmueble key. inmueblepredial is plain text rather than a
        // reference to inmueble.
        schema.addTable(new CreateTable("partidaegreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("codigosat", "text", true))
                .addColumn(new Column("unidadsat", "text", true))
                .addColumn(new Column("cantidad", "decimal(16, 6)"))
                .addColumn(new Column("codigo", "text", true))
                .addColumn(new Column("unidad", "text", true))
                .addColumn(new Column("descripcion", "text", true))
                .addColumn(new Column("costoUnitario", "decimal(16, 6)"))
                .addColumn(new Column("importe", "decimal(16, 6)"))
                .addColumn(new Column("descuento", "decimal(16, 6)", true))
                .addColumn(new Column("objetoimpuesto", "text", true))
                .addColumn(new Column("impuestos", "jsonb", true))
                .addColumn(new Column("inmueblepredial", "text", true))
                .addColumn(new Column("egreso_id", "integer"))
                .addColumn(new Column("movimiento_id", "integer", true))
        );

        // Mirrors cfdirelacionadoingreso for egreso, with the same two indexes.
        schema.addTable(new CreateTable("cfdirelacionadoegreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("tiporelacion", "text"))
                .addColumn(new Column("grupo", "integer"))
                .addColumn(new Column("origen_id", "integer"))
                .addColumn(new Column("destino_id", "integer", true))
                .addColumn(new Column("destinouuid", "text"))
        );

        // partidaingreso.inmueble_id is the only key pointing here. The address is held as loose
        // text fields, not through domicilio or sucursal.
        schema.addTable(new CreateTable("inmueble")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("domicilio", "text"))
                .addColumn(new Column("ciudad", "text"))
                .addColumn(new Column("estado", "text"))
                .addColumn(new Column("codigopostal", "text"))
                .addColumn(new Column("predial", "text"))
                .addColumn(new Column("renta", "decimal(16,6)"))
                .addColumn(new Column("deshabilitado", "boolean"))
        );

        // ingreso.donataria_id is the only key pointing here. noAutorizacion allows 32 characters
        // and fechaAutorizacion is a full timestamp. Nothing stops several rows from having activo
        // set at the same time.
        schema.addTable(new CreateTable("donataria")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("noAutorizacion", "varchar(32)"))
                .addColumn(new Column("fechaAutorizacion", "timestamp"))
                .addColumn(new Column("leyenda", "text"))
                .addColumn(new Column("activo", "boolean"))
        );

        // No foreign key in this method targets this table. ingreso.donatariaobjetosocial_id holds
        // its ids, but the database does not check that value against these rows. objetosocial
        // allows 255 characters.
        schema.addTable(new CreateTable("donatariaobjetosocial")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("objetosocial", "varchar(255)"))
        );

        // propietario_id is checked against persona. The three insurance expiry columns use date,
        // so they keep no time of day. No key points here; cartaporte records tractor, remolque
        // and their plates as plain text instead.
        schema.addTable(new CreateTable("transporte")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("subtipo", "text"))
                .addColumn(new Column("propietario_id", "integer", true))
                .addColumn(new Column("placa", "text"))
                .addColumn(new Column("modelo", "text"))
                .addColumn(new Column("ejes", "text"))
                .addColumn(new Column("llantas", "text"))
                .addColumn(new Column("rentado", "text"))
                .addColumn(new Column("aseguradorarc", "text", true))
                .addColumn(new Column("polizarc", "text", true))
                .addColumn(new Column("vencimientopolizarc", "date", true))
                .addColumn(new Column("aseguradorama", "text", true))
                .addColumn(new Column("polizama", "text", true))
                .addColumn(new Column("vencimientopolizama", "date", true))
                .addColumn(new Column("aseguradoracarga", "text", true))
                .addColumn(new Column("polizacarga", "text", true))
                .addColumn(new Column("vencimientopolizacarga", "date", true))
        );

        // Its id doubles as the link to ingreso through cartaporte_id_fk, so its ids must match
        // ingreso ids.
        schema.addTable(new CreateTable("cartaporte")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("fechacarga", "timestamp"))
                .addColumn(new Column("operador", "text"))
                .addColumn(new Column("tractor", "text"))
                .addColumn(new Column("placatractor", "text"))
                .addColumn(new Column("remolque", "text"))
                .addColumn(new Column("placaremolque", "text"))
                .addColumn(new Column("cantidad", "text"))
                .addColumn(new Column("peso", "text"))
                .addColumn(new Column("dicecontiene", "text"))
                .addColumn(new Column("origen", "text"))
                .addColumn(new Column("destino", "text"))
                .addColumn(new Column("incluircontrato", "boolean"))
        );

        // clave is unique through rvoe_clave_unique.
        schema.addTable(new CreateTable("rvoe")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("clave", "varchar(64)"))
                .addColumn(new Column("descripcion", "varchar(128)"))
                .addColumn(new Column("deshabilitado", "boolean"))
        );

        // Unique on the pair (curp, persona_id): one curp may appear under several personas, but
        // only once per persona. Rows with a NULL curp never collide.
        schema.addTable(new CreateTable("alumno")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "varchar(64)"))
                .addColumn(new Column("paterno", "varchar(64)"))
                .addColumn(new Column("materno", "varchar(64)"))
                .addColumn(new Column("sexo", "varchar(8)"))
                .addColumn(new Column("estadoNacimiento", "varchar(32)"))
                .addColumn(new Column("fechaNacimiento", "timestamp"))
                .addColumn(new Column("curp", "varchar(18)"))
                .addColumn(new Column("persona_id", "integer"))
        );

        // rfcPago allows 13 characters, fewer than persona.rfc.
        schema.addTable(new CreateTable("iedu")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("alumno", "varchar(128)"))
                .addColumn(new Column("curp", "varchar(18)"))
                .addColumn(new Column("nivelEducativo", "varchar(32)"))
                .addColumn(new Column("rvoe", "varchar(64)"))
                .addColumn(new Column("rfcPago", "varchar(13)"))
        );

        // May be tied to a persona and to a cuentacontable. Payment and collection tables use it
        // for both emisor and receptor accounts.
        schema.addTable(new CreateTable("cuentabancaria")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("persona_id", "integer", true))
                .addColumn(new Column("cuenta", "text"))
                .addColumn(new Column("saldoinicial", "decimal(16,6)", true))
                .addColumn(new Column("moneda", "text", true))
                .addColumn(new Column("bancorfc", "text"))
                .addColumn(new Column("bancoclave", "text"))
                .addColumn(new Column("banconombre", "text"))
                .addColumn(new Column("cuentacontable_id", "integer", true))
        );

        // impuestos is text here, not jsonb as in ingreso, so PostgreSQL does not validate it as
        // JSON.
        schema.addTable(new CreateTable("pagoingreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("ingreso_id", "integer"))
                .addColumn(new Column("fechapago", "timestamp"))
                .addColumn(new Column("formapago", "text"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("numerooperacion", "text", true))
                .addColumn(new Column("cuentaemisor_id", "integer", true))
                .addColumn(new Column("cuentareceptor_id", "integer", true))
                .addColumn(new Column("tipocadena", "text", true))
                .addColumn(new Column("certificadopago", "text", true))
                .addColumn(new Column("cadenapago", "text", true))
                .addColumn(new Column("sellopago", "text", true))
                .addColumn(new Column("impuestos", "text", true))
                .addColumn(new Column("cobrorealizado_id", "integer", true))
        );

        // Refers to both pagoingreso and ingreso. The two ids are checked separately, so nothing
        // in the schema requires the ingreso here to match pagoingreso.ingreso_id.
        schema.addTable(new CreateTable("movimientopagoingreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("pagoingreso_id", "integer"))
                .addColumn(new Column("ingreso_id", "integer"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("parcialidad", "integer"))
                .addColumn(new Column("saldoanterior", "decimal(16,6)"))
                .addColumn(new Column("importepagado", "decimal(16,6)"))
                .addColumn(new Column("saldoinsoluto", "decimal(16,6)"))
                .addColumn(new Column("impuestos", "text", true))
                .addColumn(new Column("objetoimpuesto", "text", true))
        );

        // Has the same columns as pagoingreso, with egreso_id and pagorealizado_id in place of
        // ingreso_id and cobrorealizado_id. egreso_id, both bank account ids and pagorealizado_id
        // are each checked by keys declared below.
        schema.addTable(new CreateTable("pagoegreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("egreso_id", "integer"))
                .addColumn(new Column("fechapago", "timestamp"))
                .addColumn(new Column("formapago", "text"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("numerooperacion", "text", true))
                .addColumn(new Column("cuentaemisor_id", "integer", true))
                .addColumn(new Column("cuentareceptor_id", "integer", true))
                .addColumn(new Column("tipocadena", "text", true))
                .addColumn(new Column("certificadopago", "text", true))
                .addColumn(new Column("cadenapago", "text", true))
                .addColumn(new Column("sellopago", "text", true))
                .addColumn(new Column("impuestos", "text", true))
                .addColumn(new Column("pagorealizado_id", "integer", true))
        );

        // Keys pagoegreso_id and egreso_id separately, as the ingreso side does. saldoanterior,
        // importepagado and saldoinsoluto are stored as given; no check constraint relates them,
        // so a balance that does not add up is accepted.
        schema.addTable(new CreateTable("movimientopagoegreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("pagoegreso_id", "integer"))
                .addColumn(new Column("egreso_id", "integer"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("parcialidad", "integer"))
                .addColumn(new Column("saldoanterior", "decimal(16,6)"))
                .addColumn(new Column("importepagado", "decimal(16,6)"))
                .addColumn(new Column("saldoinsoluto", "decimal(16,6)"))
                .addColumn(new Column("impuestos", "text", true))
                .addColumn(new Column("objetoimpuesto", "text", true))
        );

        // redondeo is decimal(2,1), which allows only -9.9 through 9.9. The salary columns use the
        // usual decimal(16, 6) range.
        schema.addTable(new CreateTable("empleadonomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("persona_id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("paterno", "text"))
                .addColumn(new Column("materno", "text"))
                .addColumn(new Column("numero", "integer"))
                .addColumn(new Column("sexo", "text"))
                .addColumn(new Column("estadonacimiento", "text"))
                .addColumn(new Column("fechanacimiento", "date"))
                .addColumn(new Column("fechaingreso", "date"))
                .addColumn(new Column("fechaaltaimss", "date"))
                .addColumn(new Column("regimenfiscalempresa", "text"))
                .addColumn(new Column("regimenfiscal", "text"))
                .addColumn(new Column("sindicalizado", "boolean"))
                .addColumn(new Column("registropatronal", "text"))
                .addColumn(new Column("imss", "text"))
                .addColumn(new Column("infonavit", "text"))
                .addColumn(new Column("fonacot", "text"))
                .addColumn(new Column("departamento", "text"))
                .addColumn(new Column("puesto", "text"))
                .addColumn(new Column("tipocontrato", "text"))
                .addColumn(new Column("jornada", "text"))
                .addColumn(new Column("periodicidad", "text"))
                .addColumn(new Column("banco", "text", true))
                .addColumn(new Column("clabe", "text", true))
                .addColumn(new Column("salarioDiario", "decimal(16, 6)", true))
                .addColumn(new Column("salarioDiarioIntegrado", "decimal(16, 6)", true))
                .addColumn(new Column("salarioBaseCotizacion", "decimal(16, 6)", true))
                .addColumn(new Column("zonaeconomica", "text"))
                .addColumn(new Column("sucursal_id", "integer", true))
                .addColumn(new Column("calculoanual", "boolean"))
                .addColumn(new Column("calcularsubsidio", "boolean"))
                .addColumn(new Column("diadescanso", "text"))
                .addColumn(new Column("tasaisn", "decimal(16, 6)"))
                .addColumn(new Column("ministroculto", "boolean"))
                .addColumn(new Column("extra", "text", true))
                .addColumn(new Column("status", "text", true))
                .addColumn(new Column("cfdiserie", "text", true))
                .addColumn(new Column("cfdiformapago", "text", true))
                .addColumn(new Column("cfdicondicionespago", "text", true))
                .addColumn(new Column("cfdimetodopago", "text", true))
                .addColumn(new Column("cfdicuentapago", "text", true))
                .addColumn(new Column("redondeo", "decimal(2,1)"))
                .addColumn(new Column("diasaguinaldo", "integer"))
                .addColumn(new Column("tablavacaciones", "text"))
                .addColumn(new Column("fechabaja", "date", true))
                .addColumn(new Column("motivobaja", "text", true))
                .addColumn(new Column("version", "integer"))
        );

        // No foreign key touches this table, and clave has no unique index. incidencianomina,
        // incidenciafijanomina and registronomina keep concepto, its description, type and virtual
        // flag as their own columns. Editing a row here does not change those copies.
        schema.addTable(new CreateTable("conceptonomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("clave", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("virtual", "boolean"))
                .addColumn(new Column("capturable", "boolean"))
                .addColumn(new Column("satclave", "text"))
                .addColumn(new Column("satdescripcion", "text"))
                .addColumn(new Column("extra", "text", true))
        );

        // Its calculo_id refers to calculonomina, declared later, and ingreso.nomina_id points
        // here.
        schema.addTable(new CreateTable("nomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("fechapago", "date"))
                .addColumn(new Column("fechainicialpago", "date"))
                .addColumn(new Column("fechafinalpago", "date"))
                .addColumn(new Column("diaspagados", "decimal(16, 6)"))
                .addColumn(new Column("antiguedad", "decimal(16, 6)"))
                .addColumn(new Column("salariodiariointegrado", "decimal(16, 6)"))
                .addColumn(new Column("salariobasecotizacion", "decimal(16, 6)"))
                .addColumn(new Column("registropatronal", "text"))
                .addColumn(new Column("calculo_id", "integer", true))
        );

        // A child of nomina through nomina_id. importeGravado and importeExento are separate
        // columns with no total and no check between them. Its layout matches deduccion exactly.
        schema.addTable(new CreateTable("percepcion")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nomina_id", "integer"))
                .addColumn(new Column("clave", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("satclave", "text"))
                .addColumn(new Column("importeGravado", "decimal(16, 6)"))
                .addColumn(new Column("importeExento", "decimal(16, 6)"))
        );

        // Has the same columns as percepcion and is also keyed to nomina. clave and satclave are
        // free text with no key to conceptonomina.
        schema.addTable(new CreateTable("deduccion")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nomina_id", "integer"))
                .addColumn(new Column("clave", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("satclave", "text"))
                .addColumn(new Column("importeGravado", "decimal(16, 6)"))
                .addColumn(new Column("importeExento", "decimal(16, 6)"))
        );

        // Keyed to nomina. dias is an integer, so fractional days cannot be stored.
        schema.addTable(new CreateTable("incapacidad")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nomina_id", "integer"))
                .addColumn(new Column("dias", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("descuento", "decimal(16, 6)"))
        );

        // Keyed to nomina. horas is an integer here, while tiempoextra stores hours as
        // decimal(4,2), so a value such as 1.5 fits only there.
        schema.addTable(new CreateTable("horaextra")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nomina_id", "integer"))
                .addColumn(new Column("dias", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("horas", "integer"))
                .addColumn(new Column("importe", "decimal(16, 6)"))
        );

        // Has no primary key, so the database accepts duplicate (nomina_id, metadato) rows.
        schema.addTable(new CreateTable("metadatonomina")
                .addColumn(new Column("nomina_id", "integer"))
                .addColumn(new Column("metadato", "text"))
                .addColumn(new Column("valor", "text"))
        );

        // Has three keys: empleado_id to empleadonomina, calculo_id to calculonomina and nomina_id
        // to nomina, each checked on its own. saldofavor, monto and remanente are stored as given,
        // with no constraint relating them.
        schema.addTable(new CreateTable("compensacionnomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("calculo_id", "integer", true))
                .addColumn(new Column("nomina_id", "integer", true))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("saldofavor", "decimal(16,6)"))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("remanente", "decimal(16,6)"))
        );

        // Unlike ingreso and egreso, uuid here has no unique index, so the database accepts two
        // rows with the same uuid. receptor_id is checked against persona, and xml_id and
        // cancelacion_id against archivo. impuestos and extra are jsonb, so each must hold valid
        // JSON.
        schema.addTable(new CreateTable("retencionpagoemitido")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("receptor_id", "integer"))
                .addColumn(new Column("version", "text"))
                .addColumn(new Column("complemento", "text", true))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("fechaexpedicion", "timestamp"))
                .addColumn(new Column("fechacancelacion", "timestamp", true))
                .addColumn(new Column("lugarexpedicion", "text", true))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("descripcion", "text", true))
                .addColumn(new Column("folio", "text", true))
                .addColumn(new Column("inicio", "date"))
                .addColumn(new Column("termino", "date"))
                .addColumn(new Column("totaloperacion", "decimal(16,6)"))
                .addColumn(new Column("totalgravado", "decimal(16,6)"))
                .addColumn(new Column("totalexento", "decimal(16,6)"))
                .addColumn(new Column("totalretenido", "decimal(16,6)"))
                .addColumn(new Column("utilidadbimestral", "decimal(16,6)", true))
                .addColumn(new Column("isrcorrespondiente", "decimal(16,6)", true))
                .addColumn(new Column("impuestos", "jsonb", true))
                .addColumn(new Column("extra", "jsonb", true))
                .addColumn(new Column("xml_id", "integer", true))
                .addColumn(new Column("cancelacion_id", "integer", true))
                .addColumn(new Column("uuid", "text", true))
                .addColumn(new Column("importado", "boolean"))
                .addColumn(new Column("enviado", "text", true))
                .addColumn(new Column("enviadocancelacion", "text", true))
                .addColumn(new Column("statusbanco", "text", true))
                .addColumn(new Column("tipodocumento", "text", true))
        );

        // Mirrors retencionpagoemitido, keyed by emisor_id instead of receptor_id, and lacks the
        // importado, enviado and enviadocancelacion columns. Its uuid has no unique index either.
        schema.addTable(new CreateTable("retencionpagorecibido")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("emisor_id", "integer"))
                .addColumn(new Column("version", "text"))
                .addColumn(new Column("complemento", "text", true))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("fechaexpedicion", "timestamp"))
                .addColumn(new Column("fechacancelacion", "timestamp", true))
                .addColumn(new Column("lugarexpedicion", "text", true))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("descripcion", "text", true))
                .addColumn(new Column("folio", "text", true))
                .addColumn(new Column("inicio", "date"))
                .addColumn(new Column("termino", "date"))
                .addColumn(new Column("totaloperacion", "decimal(16,6)"))
                .addColumn(new Column("totalgravado", "decimal(16,6)"))
                .addColumn(new Column("totalexento", "decimal(16,6)"))
                .addColumn(new Column("totalretenido", "decimal(16,6)"))
                .addColumn(new Column("utilidadbimestral", "decimal(16,6)", true))
                .addColumn(new Column("isrcorrespondiente", "decimal(16,6)", true))
                .addColumn(new Column("impuestos", "jsonb", true))
                .addColumn(new Column("extra", "jsonb", true))
                .addColumn(new Column("xml_id", "integer", true))
                .addColumn(new Column("cancelacion_id", "integer", true))
                .addColumn(new Column("uuid", "text", true))
                .addColumn(new Column("statusbanco", "text", true))
                .addColumn(new Column("tipodocumento", "text", true))
        );

        // cuenta is unique through cuentacontable_cuenta_unique, and subcuentade_id refers back to
        // this table, so a parent account must exist first.
        schema.addTable(new CreateTable("cuentacontable")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("cuenta", "text"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("subcuentade_id", "integer", true))
                .addColumn(new Column("nivel", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("naturaleza", "text"))
                .addColumn(new Column("mayor", "boolean"))
                .addColumn(new Column("registro", "timestamp"))
                .addColumn(new Column("inactiva", "boolean"))
                .addColumn(new Column("codigoagrupador", "text"))
                .addColumn(new Column("codigoagrupadornombre", "text"))
                .addColumn(new Column("afectable", "boolean"))
        );

        // Holds cuenta and ancestro pairs with no primary key or unique index, so the same pair
        // can be stored twice. Both columns refer to cuentacontable.
        schema.addTable(new CreateTable("cuentacontable_ancestro")
                .addColumn(new Column("cuenta_id", "integer"))
                .addColumn(new Column("ancestro_id", "integer"))
                .addColumn(new Column("nivel", "integer"))
        );

        // Unique on (ejercicio, periodo, tipo, numero), so a numero may repeat across periods or
        // types but not within one.
        schema.addTable(new CreateTable("poliza")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("ejercicio", "integer"))
                .addColumn(new Column("periodo", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("tipo", "integer"))
                .addColumn(new Column("numero", "integer"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("totalcargo", "decimal(16, 6)"))
                .addColumn(new Column("totalabono", "decimal(16, 6)"))
                .addColumn(new Column("fechamodificacion", "timestamp", true))
                .addColumn(new Column("clavemetodo", "text", true))
                .addColumn(new Column("descripcionmetodo", "text", true))
                .addColumn(new Column("codigomoneda", "text", true))
                .addColumn(new Column("descripcionmoneda", "text", true))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
        );

        // Only poliza_id carries a key. cuentacontable_id is not declared against cuentacontable,
        // so the database accepts an account id with no matching row. No constraint makes a
        // poliza's cargo and abono lines agree with its totalcargo and totalabono.
        schema.addTable(new CreateTable("polizamovimiento")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("numero", "integer"))
                .addColumn(new Column("cuentacontable_id", "integer"))
                .addColumn(new Column("cargo", "decimal(16, 6)"))
                .addColumn(new Column("abono", "decimal(16, 6)"))
                .addColumn(new Column("referencia", "text"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("contabilidad", "text", true))
                .addColumn(new Column("poliza_id", "integer"))
        );

        // Has no primary key. Only cuenta_id carries a foreign key; movimiento_id is not checked
        // against any table.
        schema.addTable(new CreateTable("polizamov_cuenta")
                .addColumn(new Column("cuenta_id", "integer"))
                .addColumn(new Column("movimiento_id", "integer"))
        );

        // Has no primary key, so the same poliza and ingreso pair can be stored twice.
        schema.addTable(new CreateTable("polizaingreso")
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("ingreso_id", "integer"))
                .addColumn(new Column("agrupacion", "varchar(16)"))
        );

        // Has no primary key, so the same poliza and egreso pair can be stored twice.
        schema.addTable(new CreateTable("polizaegreso")
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("egreso_id", "integer"))
                .addColumn(new Column("agrupacion", "varchar(16)"))
        );

        // A child of poliza through poliza_id. agrupacion and tipocomprobante are unbounded text
        // here, while relacionpoliza limits both to 16 characters.
        schema.addTable(new CreateTable("polizapartida")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("tipo", "integer"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("agrupacion", "text"))
                .addColumn(new Column("tipocomprobante", "text"))
                .addColumn(new Column("contabilidad", "text"))
        );

        // persona_id and cuentacontable_id are each checked against their tables, and a NULL in
        // either passes. agrupacion and tipocomprobante allow 16 characters, and descripcion and
        // concepto allow 255.
        schema.addTable(new CreateTable("relacionpoliza")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("persona_id", "integer", true))
                .addColumn(new Column("tipopoliza", "integer"))
                .addColumn(new Column("agrupacion", "varchar(16)"))
                .addColumn(new Column("tipocomprobante", "varchar(16)"))
                .addColumn(new Column("descripcion", "varchar(255)"))
                .addColumn(new Column("cargo", "boolean"))
                .addColumn(new Column("cuentacontable_id", "integer", true))
                .addColumn(new Column("concepto", "varchar(255)", true))
        );

        // A child of poliza. The national bank key allows at most 3 characters and its description
        // 32, and a foreign bank name goes in the separate 128-character column. cuentaorigen
        // allows 50 characters and numero 20. comprobantes is text with no key to ingreso or
        // egreso.
        schema.addTable(new CreateTable("polizapagocheque")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("numero", "varchar(20)"))
                .addColumn(new Column("clavebancoemisornacional", "varchar(3)"))
                .addColumn(new Column("descripcionbancoemisornacional", "varchar(32)"))
                .addColumn(new Column("bancoemisorextranjero", "varchar(128)"))
                .addColumn(new Column("cuentaorigen", "varchar(50)"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("beneficiario", "varchar(128)"))
                .addColumn(new Column("rfc", "varchar(13)"))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("comprobantes", "text"))
        );

        // Uses the same limits as the cheque table, applied to both origin and destination: 50
        // characters per account, 3 per national bank key, 32 per description and 128 per foreign
        // bank name.
        schema.addTable(new CreateTable("polizapagotransferencia")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("cuentaorigen", "varchar(50)"))
                .addColumn(new Column("clavebancoorigennacional", "varchar(3)"))
                .addColumn(new Column("descripcionbancoorigennacional", "varchar(32)"))
                .addColumn(new Column("bancoorigenextranjero", "varchar(128)"))
                .addColumn(new Column("cuentadestino", "varchar(50)"))
                .addColumn(new Column("clavebancodestinonacional", "varchar(3)"))
                .addColumn(new Column("descripcionbancodestinonacional", "varchar(32)"))
                .addColumn(new Column("bancodestinoextranjero", "varchar(128)"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("beneficiario", "varchar(128)"))
                .addColumn(new Column("rfc", "varchar(13)"))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("comprobantes", "text"))
        );

        // The smallest payment detail table, holding only date, beneficiary, a 13-character rfc,
        // amount and comprobantes under poliza_id.
        schema.addTable(new CreateTable("polizapagootro")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("beneficiario", "varchar(128)"))
                .addColumn(new Column("rfc", "varchar(13)"))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("comprobantes", "text"))
        );

        // cuenta_id is checked against cuentacontable, not cuentabancaria, and poliza_id is
        // checked against poliza. deposito, retiro and saldo are separate columns with no
        // constraint between them, so saldo holds whatever the writer stores.
        // cobrorealizadobancomovimiento and pagorealizadobancomovimiento point here through
        // movbanco_id.
        schema.addTable(new CreateTable("bancomovimiento")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("cuenta_id", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("sucursal", "text"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("referencia", "text"))
                .addColumn(new Column("numeroreferencia", "text", true))
                .addColumn(new Column("deposito", "decimal(16,6)"))
                .addColumn(new Column("retiro", "decimal(16,6)"))
                .addColumn(new Column("saldo", "decimal(16,6)"))
                .addColumn(new Column("poliza_id", "integer", true))
                .addColumn(new Column("movimientos", "integer", true))
                .addColumn(new Column("comentarios", "text", true))
        );

        // No key in this table reaches ingreso. mayor_id and subcuenta_id are both checked against
        // cuentacontable, and poliza_id against poliza. The database does not require subcuenta_id
        // to lie under mayor_id in the account tree.
        schema.addTable(new CreateTable("relacioningreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("mes", "integer"))
                .addColumn(new Column("mayor_id", "integer"))
                .addColumn(new Column("subcuenta_id", "integer"))
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("importe", "decimal(16,6)"))
                .addColumn(new Column("motivo", "text", true))
        );

        // Has the same shape and keys as relacioningreso. Neither table holds a key to ingreso or
        // egreso.
        schema.addTable(new CreateTable("relacionegreso")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("mes", "integer"))
                .addColumn(new Column("mayor_id", "integer"))
                .addColumn(new Column("subcuenta_id", "integer"))
                .addColumn(new Column("poliza_id", "integer"))
                .addColumn(new Column("importe", "decimal(16,6)"))
                .addColumn(new Column("motivo", "text", true))
        );

        // Five keys leave this table: ingreso_id, venta_id, cliente_id and the two poliza
        // references. total sits beside totalmxn and pagado beside pagadomxn, and nothing in the
        // schema derives one from the other through tipocambio.
        schema.addTable(new CreateTable("cuentaporcobrar")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("venta_id", "integer", true))
                .addColumn(new Column("cliente_id", "integer"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("pagado", "decimal(16,6)"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("totalmxn", "decimal(16,6)"))
                .addColumn(new Column("pagadomxn", "decimal(16,6)"))
                .addColumn(new Column("movimientos", "integer"))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("polizapasivo_id", "integer", true))
                .addColumn(new Column("polizacancelacion_id", "integer", true))
                .addColumn(new Column("comentarios", "text", true))
        );

        // Both ids point at cuentaporcobrar. The schema does not require them to differ, so one
        // row may name the same account as debit and credit. No index covers either column.
        schema.addTable(new CreateTable("cuentaporcobrarcredito")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("cuentadebito_id", "integer"))
                .addColumn(new Column("cuentacredito_id", "integer"))
                .addColumn(new Column("importe", "decimal(16,6)"))
        );

        // Six keys leave this table: ingreso_id, egreso_id, both bank account ids, poliza_id and
        // emitido_id, which also points at ingreso. cliente_id has no key, so it is not checked
        // against persona. Five tables point back here: cuentaporcobrarmovimiento,
        // cobrorealizadoorigen, cobrorealizadobancomovimiento, pagoingreso and ventamovimiento.
        schema.addTable(new CreateTable("cobrorealizado")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("egreso_id", "integer", true))
                .addColumn(new Column("cliente_id", "integer", true))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("tipodocumento", "text"))
                .addColumn(new Column("aplicapara", "text", true))
                .addColumn(new Column("acumulable", "text", true))
                .addColumn(new Column("fechapago", "timestamp"))
                .addColumn(new Column("formapago", "text"))
                .addColumn(new Column("numerooperacion", "text"))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("cuentaemisor_id", "integer", true))
                .addColumn(new Column("cuentareceptor_id", "integer", true))
                .addColumn(new Column("extra", "text", true))
                .addColumn(new Column("poliza_id", "integer", true))
                .addColumn(new Column("montomxn", "decimal(16,6)"))
                .addColumn(new Column("impuestosmxn", "text", true))
                .addColumn(new Column("comentarios", "text", true))
                .addColumn(new Column("emitido_id", "integer", true))
                .addColumn(new Column("movimientos", "integer", true))
        );

        // Links one account to one collection through cuenta_id and cobrorealizado_id, both keyed.
        // parcialidad has no uniqueness, so two movements may carry the same installment number
        // for one account.
        schema.addTable(new CreateTable("cuentaporcobrarmovimiento")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("cuenta_id", "integer"))
                .addColumn(new Column("cobrorealizado_id", "integer"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("parcialidad", "integer"))
                .addColumn(new Column("saldoanterior", "decimal(16,6)"))
                .addColumn(new Column("importepagado", "decimal(16,6)"))
                .addColumn(new Column("saldoinsoluto", "decimal(16,6)"))
        );

        // Has no primary key; every column here is only checked by its foreign key.
        schema.addTable(new CreateTable("cobrorealizadoorigen")
                .addColumn(new Column("cobro_id", "integer"))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("egreso_id", "integer", true))
        );

        // Has no primary key, so a cobro and bank movement pair can repeat.
        schema.addTable(new CreateTable("cobrorealizadobancomovimiento")
                .addColumn(new Column("cobro_id", "integer"))
                .addColumn(new Column("movbanco_id", "integer"))
        );

        // The payable counterpart of cuentaporcobrar. It is keyed to egreso, ingreso, persona
        // through beneficiario_id, and two poliza rows. It lacks the movimientos column that
        // cuentaporcobrar has and adds origen as free text.
        schema.addTable(new CreateTable("cuentaporpagar")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("origen", "text"))
                .addColumn(new Column("egreso_id", "integer", true))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("beneficiario_id", "integer", true))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("pagado", "decimal(16,6)"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("totalmxn", "decimal(16,6)"))
                .addColumn(new Column("pagadomxn", "decimal(16,6)"))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("polizapasivo_id", "integer", true))
                .addColumn(new Column("polizacancelacion_id", "integer", true))
                .addColumn(new Column("comentarios", "text", true))
        );

        // Unlike cobrorealizadoorigen, this table has a primary key. cuenta_id, ingreso_id and
        // egreso_id are each checked, and no rule requires exactly one of ingreso_id and egreso_id
        // to be set.
        schema.addTable(new CreateTable("cuentaporpagarorigen")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("cuenta_id", "integer"))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("egreso_id", "integer", true))
        );

        // Follows the same rule as cuentaporcobrarcredito: both ids point at cuentaporpagar and
        // may be equal.
        schema.addTable(new CreateTable("cuentaporpagarcredito")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("cuentadebito_id", "integer"))
                .addColumn(new Column("cuentacredito_id", "integer"))
                .addColumn(new Column("importe", "decimal(16,6)"))
        );

        // Keys cover egreso_id, ingreso_id, both bank accounts, poliza_id, and recibido_id, which
        // points at egreso. beneficiario_id has no key. Seven keys point here: from
        // cuentaporpagarmovimiento, pagorealizadoorigen, pagorealizadobancomovimiento, pagoegreso,
        // activofijo twice and activofijodepreciacion.
        schema.addTable(new CreateTable("pagorealizado")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("egreso_id", "integer", true))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("beneficiario_id", "integer", true))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("tipodocumento", "text"))
                .addColumn(new Column("aplicapara", "text", true))
                .addColumn(new Column("deducible", "text", true))
                .addColumn(new Column("fechapago", "timestamp"))
                .addColumn(new Column("formapago", "text"))
                .addColumn(new Column("numerooperacion", "text"))
                .addColumn(new Column("monto", "decimal(16,6)"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("cuentaemisor_id", "integer", true))
                .addColumn(new Column("cuentareceptor_id", "integer", true))
                .addColumn(new Column("poliza_id", "integer", true))
                .addColumn(new Column("montomxn", "decimal(16,6)"))
                .addColumn(new Column("impuestosmxn", "text", true))
                .addColumn(new Column("comentarios", "text", true))
                .addColumn(new Column("recibido_id", "integer", true))
                .addColumn(new Column("movimientos", "integer", true))
        );

        // Mirrors cuentaporcobrarmovimiento, pairing a cuentaporpagar with a pagorealizado. No
        // check requires saldoinsoluto to equal saldoanterior minus importepagado; for example,
        // 100, 30 and 80 are accepted together.
        schema.addTable(new CreateTable("cuentaporpagarmovimiento")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("cuenta_id", "integer"))
                .addColumn(new Column("pagorealizado_id", "integer"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("tipocambio", "decimal(16,6)", true))
                .addColumn(new Column("parcialidad", "integer"))
                .addColumn(new Column("saldoanterior", "decimal(16,6)"))
                .addColumn(new Column("importepagado", "decimal(16,6)"))
                .addColumn(new Column("saldoinsoluto", "decimal(16,6)"))
        );

        // Has no primary key; every column here is only checked by its foreign key.
        schema.addTable(new CreateTable("pagorealizadoorigen")
                .addColumn(new Column("pago_id", "integer"))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("egreso_id", "integer", true))
        );

        // Has no primary key, so a pago and bank movement pair can repeat.
        schema.addTable(new CreateTable("pagorealizadobancomovimiento")
                .addColumn(new Column("pago_id", "integer"))
                .addColumn(new Column("movbanco_id", "integer"))
        );

        // Each month column and status allow 12 characters, and longer text is rejected.
        schema.addTable(new CreateTable("statusejercicio")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("ene", "varchar(12)"))
                .addColumn(new Column("feb", "varchar(12)"))
                .addColumn(new Column("mar", "varchar(12)"))
                .addColumn(new Column("abr", "varchar(12)"))
                .addColumn(new Column("may", "varchar(12)"))
                .addColumn(new Column("jun", "varchar(12)"))
                .addColumn(new Column("jul", "varchar(12)"))
                .addColumn(new Column("ago", "varchar(12)"))
                .addColumn(new Column("sep", "varchar(12)"))
                .addColumn(new Column("oct", "varchar(12)"))
                .addColumn(new Column("nov", "varchar(12)"))
                .addColumn(new Column("dic", "varchar(12)"))
                .addColumn(new Column("status", "varchar(12)"))
                .addColumn(new Column("poliza_id", "integer", true))
        );

        // porcentajedepreciacion is decimal(6, 4), which holds up to 99.9999.
        schema.addTable(new CreateTable("activofijo")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("alias", "text", true))
                .addColumn(new Column("folio", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("marca", "text"))
                .addColumn(new Column("modelo", "text"))
                .addColumn(new Column("serie", "text"))
                .addColumn(new Column("tipobien", "text"))
                .addColumn(new Column("observaciones", "text"))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("aplicapara", "text", true))
                .addColumn(new Column("deducible", "text", true))
                .addColumn(new Column("fechaadquisicion", "timestamp"))
                .addColumn(new Column("inpcadquisicion", "decimal(16, 6)", true))
                .addColumn(new Column("iniciodepreciacion", "timestamp", true))
                .addColumn(new Column("findepreciacion", "timestamp", true))
                .addColumn(new Column("porcentajedepreciacion", "decimal(6, 4)"))
                .addColumn(new Column("moi", "decimal(16, 6)"))
                .addColumn(new Column("topefiscal", "decimal(16, 6)", true))
                .addColumn(new Column("deduccioninmediata", "decimal(16, 6)", true))
                .addColumn(new Column("depreciacionanualcontable", "decimal(16, 6)"))
                .addColumn(new Column("depreciacionanualfiscal", "decimal(16, 6)", true))
                .addColumn(new Column("depreciacionmensualcontable", "decimal(16, 6)"))
                .addColumn(new Column("depreciacionmensualfiscal", "decimal(16, 6)", true))
                .addColumn(new Column("fechabaja", "timestamp", true))
                .addColumn(new Column("motivobaja", "text", true))
                .addColumn(new Column("polizaalta_id", "integer", true))
                .addColumn(new Column("polizabaja_id", "integer", true))
                .addColumn(new Column("pago_id", "integer", true))
                .addColumn(new Column("inflacion_id", "integer", true))
        );

        // ultimomesprimeramitad is a smallint, which holds -32768 through 32767.
        schema.addTable(new CreateTable("activofijodepreciacion")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("activofijo_id", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("ultimomesprimeramitad", "smallint"))
                .addColumn(new Column("inpcultimomesprimeramitad", "decimal(16, 6)", true))
                .addColumn(new Column("depreciacioncontable", "decimal(16, 6)"))
                .addColumn(new Column("depreciacionfiscal", "decimal(16, 6)", true))
                .addColumn(new Column("depreciacioncontableacumanio", "decimal(16, 6)"))
                .addColumn(new Column("depreciacioncontablesaldototal", "decimal(16, 6)"))
                .addColumn(new Column("depreciacionfiscalacumanio", "decimal(16, 6)", true))
                .addColumn(new Column("factoractualizacion", "decimal(16, 6)", true))
                .addColumn(new Column("montoactualizacion", "decimal(16, 6)", true))
                .addColumn(new Column("poliza_id", "integer", true))
                .addColumn(new Column("pago_id", "integer", true))
                .addColumn(new Column("baja", "boolean"))
        );

        // Has no primary key or index, so the database does not stop the same period from being
        // stored twice.
        schema.addTable(new CreateTable("periodonomina")
                .addColumn(new Column("periodicidad", "varchar(32)"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("periodo", "integer"))
                .addColumn(new Column("inicio", "date"))
                .addColumn(new Column("termino", "date"))
                .addColumn(new Column("mes", "integer"))
                .addColumn(new Column("messtring", "varchar(16)"))
                .addColumn(new Column("bimestre", "integer"))
        );

        // Keyed to empleadonomina. The concept is held in four copied columns rather than linked.
        // Nothing makes empleado_id, anio, periodo and concepto unique together, so the same
        // incident can be stored twice.
        schema.addTable(new CreateTable("incidencianomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "text"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("conceptodescripcion", "text"))
                .addColumn(new Column("conceptotipo", "text"))
                .addColumn(new Column("conceptovirtual", "boolean"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("periodo", "integer"))
                .addColumn(new Column("valor", "decimal(16,6)"))
                .addColumn(new Column("fecha", "date", true))
                .addColumn(new Column("automatica", "boolean"))
        );

        // Covers a span from periodoinicial to periodofinal within one anio, and no check requires
        // the first to be at most the second. cancelacion and cancelador sit beside a separate
        // deshabilitada flag, and the schema does not tie them together.
        schema.addTable(new CreateTable("incidenciafijanomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "text"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("conceptodescripcion", "text"))
                .addColumn(new Column("conceptotipo", "text"))
                .addColumn(new Column("conceptovirtual", "boolean"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("periodoinicial", "integer"))
                .addColumn(new Column("periodofinal", "integer"))
                .addColumn(new Column("valor", "decimal(16,6)"))
                .addColumn(new Column("deshabilitada", "boolean"))
                .addColumn(new Column("cancelacion", "timestamp", true))
                .addColumn(new Column("cancelador", "text", true))
        );

        // horas is decimal(4,2), at most 99.99. (empleado_id, fecha) is unique through
        // rolasistencia_empleado_fecha_unique, so there is one row per employee per day.
        schema.addTable(new CreateTable("rolasistencia")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("fecha", "date"))
                .addColumn(new Column("descanso", "boolean"))
                .addColumn(new Column("horas", "decimal(4,2)"))
        );

        // (empleado_id, fecha) is unique through asistencia_empleado_fecha_unique, so there is one
        // row per employee per day.
        schema.addTable(new CreateTable("asistencia")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("fecha", "date"))
                .addColumn(new Column("tipo", "text"))
        );

        // Indexed on (empleado_id, fecha) without uniqueness, so several rows per employee per day
        // are allowed. horas is capped at 99.99.
        schema.addTable(new CreateTable("tiempoextra")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("fecha", "date"))
                .addColumn(new Column("horas", "decimal(4,2)"))
        );

        // Keyed to empleadonomina. rfc is unbounded text here, unlike the length-limited rfc
        // columns elsewhere, and empresa is a name, not a key to persona.
        schema.addTable(new CreateTable("subcontratacionnomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("empresa", "text"))
                .addColumn(new Column("rfc", "text"))
                .addColumn(new Column("desde", "timestamp"))
                .addColumn(new Column("hasta", "timestamp", true))
                .addColumn(new Column("actividad", "text", true))
        );

        // Has no outgoing key. Nine keys point here: from nomina, compensacionnomina,
        // registronomina, cfdinomina, cfdihoraextranomina, cfdiincapacidadnomina, pagovacaciones,
        // pagoprimavacacional and movimientonomina. periodicidad allows 32 characters and creador
        // 128.
        schema.addTable(new CreateTable("calculonomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "varchar(128)"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("periodo", "integer"))
                .addColumn(new Column("periodicidad", "varchar(32)"))
                .addColumn(new Column("inicio", "date"))
                .addColumn(new Column("termino", "date"))
                .addColumn(new Column("pago", "date"))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("ajustesubsidio", "boolean"))
                .addColumn(new Column("ajusteisr", "boolean"))
        );

        // Keyed to empleadonomina only. detallejson is plain text, so PostgreSQL does not check it
        // as JSON. No unique index covers empleado_id and anio, so several annual calculations may
        // coexist for one employee and year.
        schema.addTable(new CreateTable("calculoanualnomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("periodo", "text"))
                .addColumn(new Column("desde", "date"))
                .addColumn(new Column("hasta", "date"))
                .addColumn(new Column("contratos", "integer"))
                .addColumn(new Column("fechaingreso", "date"))
                .addColumn(new Column("fechabaja", "date", true))
                .addColumn(new Column("calcular", "boolean"))
                .addColumn(new Column("motivo", "text", true))
                .addColumn(new Column("totalpercepciones", "decimal(16,6)"))
                .addColumn(new Column("percepcionesexentas", "decimal(16,6)"))
                .addColumn(new Column("deducciones", "decimal(16,6)"))
                .addColumn(new Column("impuestolocal", "decimal(16,6)"))
                .addColumn(new Column("basegravable", "decimal(16,6)"))
                .addColumn(new Column("isranual", "decimal(16,6)"))
                .addColumn(new Column("subsidiocorrespondido", "decimal(16,6)"))
                .addColumn(new Column("subsidioentregado", "decimal(16,6)"))
                .addColumn(new Column("isrneto", "decimal(16,6)"))
                .addColumn(new Column("isrprovisional", "decimal(16,6)"))
                .addColumn(new Column("isrprovisionalsig", "decimal(16,6)"))
                .addColumn(new Column("isrreintegrado", "decimal(16,6)"))
                .addColumn(new Column("isrreintegradosig", "decimal(16,6)"))
                .addColumn(new Column("isrretenido", "decimal(16,6)"))
                .addColumn(new Column("isrcargo", "decimal(16,6)"))
                .addColumn(new Column("isrfavor", "decimal(16,6)"))
                .addColumn(new Column("isrcompensado", "decimal(16,6)"))
                .addColumn(new Column("ajuste", "text", true))
                .addColumn(new Column("detallejson", "text"))
        );

        // Keyed to calculonomina, empleadonomina and ingreso; a NULL ingreso_id escapes its check.
        // Nothing makes calculo_id and empleado_id unique together.
        schema.addTable(new CreateTable("cfdinomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("calculo_id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("fechapago", "date"))
                .addColumn(new Column("diaspagados", "decimal(16,6)"))
                .addColumn(new Column("antiguedad", "decimal(16,6)"))
                .addColumn(new Column("serie", "text"))
                .addColumn(new Column("formapago", "text"))
                .addColumn(new Column("condicionespago", "text"))
                .addColumn(new Column("metodopago", "text"))
                .addColumn(new Column("cuentapago", "text"))
                .addColumn(new Column("importe", "decimal(16,6)"))
                .addColumn(new Column("ingreso_id", "integer", true))
        );

        // Holds lines per employee and calculation, with the concept copied in and keyed to
        // calculonomina and empleadonomina. importeexento and importegravado are separate columns,
        // and no total is stored.
        schema.addTable(new CreateTable("registronomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("calculo_id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("conceptodescripcion", "text"))
                .addColumn(new Column("conceptotipo", "text"))
                .addColumn(new Column("conceptovirtual", "boolean"))
                .addColumn(new Column("conceptosatclave", "text"))
                .addColumn(new Column("importeexento", "decimal(16,6)"))
                .addColumn(new Column("importegravado", "decimal(16,6)"))
        );

        // Identifies the run by anio, periodo and periodicidad rather than by a key to
        // calculonomina, and those three columns are indexed together below. empleado_id and
        // ingreso_id are keyed. cancelo allows 128 characters.
        schema.addTable(new CreateTable("cfdicanceladonomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("periodo", "integer"))
                .addColumn(new Column("periodicidad", "varchar(32)"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("cancelacion", "timestamp"))
                .addColumn(new Column("cancelo", "varchar(128)"))
                .addColumn(new Column("ingreso_id", "integer"))
                .addColumn(new Column("motivo", "text"))
        );

        // The counterpart of horaextra, keyed to calculonomina and empleadonomina instead of
        // nomina. horas is again an integer.
        schema.addTable(new CreateTable("cfdihoraextranomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("calculo_id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("dias", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("horas", "integer"))
                .addColumn(new Column("importe", "decimal(16,6)"))
        );

        // The counterpart of incapacidad, keyed to calculonomina and empleadonomina rather than
        // nomina.
        schema.addTable(new CreateTable("cfdiincapacidadnomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("calculo_id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("dias", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("descuento", "decimal(16,6)"))
        );

        // Has no primary key. calculo_id carries no foreign key; only empleado_id is checked. The
        // pair (calculo, calculo_id) is indexed instead.
        schema.addTable(new CreateTable("metadatocalculonomina")
                .addColumn(new Column("calculo", "text"))
                .addColumn(new Column("calculo_id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("metadato", "text"))
                .addColumn(new Column("valor", "text"))
        );

        // Keyed to empleadonomina. dias and salarios sit beside diasoriginal and salariosoriginal,
        // and all four are stored as given. No unique index covers anio and empleado_id.
        schema.addTable(new CreateTable("identificacionptu")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "varchar(128)"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("dias", "integer"))
                .addColumn(new Column("salarios", "decimal(16,6)"))
                .addColumn(new Column("diasoriginal", "integer"))
                .addColumn(new Column("salariosoriginal", "decimal(16,6)"))
                .addColumn(new Column("recibe", "boolean"))
                .addColumn(new Column("comentarios", "text"))
                .addColumn(new Column("ultimosd", "decimal(16,6)"))
                .addColumn(new Column("ultimosdi", "decimal(16,6)"))
                .addColumn(new Column("salariomensual", "decimal(16,6)"))
                .addColumn(new Column("ptupagadaultimoanio", "decimal(16,6)", true))
                .addColumn(new Column("ptupagadapenultimoanio", "decimal(16,6)", true))
                .addColumn(new Column("ptupagadaantepenultimoanio", "decimal(16,6)", true))
                .addColumn(new Column("topeptupromedioanual", "decimal(16,6)", true))
                .addColumn(new Column("topeptutresmeses", "decimal(16,6)", true))
        );

        // Keyed to empleadonomina and ingreso, and registrofiniquito and movimientonomina point
        // here. serie allows 20 characters and the four payment text columns 64 each, while
        // empleadonomina keeps its cfdi columns as unbounded text. A value that fits there may
        // therefore be rejected here.
        schema.addTable(new CreateTable("calculofiniquito")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "varchar(128)"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("indemnizacion", "boolean"))
                .addColumn(new Column("fechaingreso", "date"))
                .addColumn(new Column("fechaaltaimss", "date"))
                .addColumn(new Column("fechabaja", "date"))
                .addColumn(new Column("fechapago", "date", true))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("periodo", "integer"))
                .addColumn(new Column("periodicidad", "varchar(32)"))
                .addColumn(new Column("motivo", "varchar(32)"))
                .addColumn(new Column("salariodiario", "decimal(16,6)"))
                .addColumn(new Column("factorintegracion", "decimal(16,6)"))
                .addColumn(new Column("salariodiariointegrado", "decimal(16,6)"))
                .addColumn(new Column("salariobasecotizacion", "decimal(16,6)"))
                .addColumn(new Column("antiguedad", "decimal(16,6)"))
                .addColumn(new Column("antiguedadensemanas", "integer"))
                .addColumn(new Column("generarcfdi", "boolean"))
                .addColumn(new Column("diaspagados", "decimal(16,6)"))
                .addColumn(new Column("serie", "varchar(20)"))
                .addColumn(new Column("formapago", "varchar(64)"))
                .addColumn(new Column("condicionespago", "varchar(64)"))
                .addColumn(new Column("metodopago", "varchar(64)"))
                .addColumn(new Column("cuentapago", "varchar(64)"))
                .addColumn(new Column("importe", "decimal(16,6)"))
                .addColumn(new Column("parametros", "text"))
                .addColumn(new Column("ingreso_id", "integer", true))
        );

        // Its calculo_id points at calculofiniquito, whereas registronomina.calculo_id points at
        // calculonomina. The same column name refers to different tables in the two.
        schema.addTable(new CreateTable("registrofiniquito")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("calculo_id", "integer"))
                .addColumn(new Column("concepto", "text"))
                .addColumn(new Column("conceptodescripcion", "text"))
                .addColumn(new Column("conceptotipo", "text"))
                .addColumn(new Column("conceptovirtual", "boolean"))
                .addColumn(new Column("conceptosatclave", "text"))
                .addColumn(new Column("importeexento", "decimal(16,6)"))
                .addColumn(new Column("importegravado", "decimal(16,6)"))
        );

        // Keyed to empleadonomina. tipoevento allows 16 characters and tipoincremento 10. fecha
        // and fechaimss are dates without time. There is no unique index, so two events for one
        // employee on the same date are accepted.
        schema.addTable(new CreateTable("eventosalario")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("regimenfiscal", "text"))
                .addColumn(new Column("fecha", "date"))
                .addColumn(new Column("fechaimss", "date", true))
                .addColumn(new Column("tipoevento", "varchar(16)"))
                .addColumn(new Column("tipoincremento", "varchar(10)", true))
                .addColumn(new Column("valorincremento", "decimal(16,6)", true))
                .addColumn(new Column("salariodiario", "decimal(16,6)"))
                .addColumn(new Column("factorintegracion", "decimal(16,6)"))
                .addColumn(new Column("salariodiariointegrado", "decimal(16,6)"))
                .addColumn(new Column("salariobasecotizacion", "decimal(16,6)"))
                .addColumn(new Column("tiposalario", "text", true))
                .addColumn(new Column("tipopago", "text", true))
        );

        // Unique on (empleado_id, version, anio). Day counts are decimal(10,2), up to 99999999.99,
        // and prima is decimal(12,2), up to 9999999999.99.
        schema.addTable(new CreateTable("vacaciones")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("version", "integer"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("tabla", "text"))
                .addColumn(new Column("fechaaniversario", "date"))
                .addColumn(new Column("antiguedadaniversario", "integer"))
                .addColumn(new Column("diasvacaciones", "integer"))
                .addColumn(new Column("diastranscurridos", "integer"))
                .addColumn(new Column("diasdevengados", "decimal(10,2)"))
                .addColumn(new Column("diaspagados", "decimal(10,2)"))
                .addColumn(new Column("prima", "decimal(12,2)"))
                .addColumn(new Column("diasdevengadosprima", "decimal(10,2)"))
                .addColumn(new Column("diaspagadosprima", "decimal(12,2)"))
                .addColumn(new Column("completado", "boolean"))
        );

        // Keyed to vacaciones, and through calculopago_id to calculonomina. No check requires
        // fechainicio to fall on or before fechatermino.
        schema.addTable(new CreateTable("pagovacaciones")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("vacaciones_id", "integer"))
                .addColumn(new Column("fechainicio", "date"))
                .addColumn(new Column("fechatermino", "date"))
                .addColumn(new Column("tipopago", "text"))
                .addColumn(new Column("diaspago", "decimal(16,6)"))
                .addColumn(new Column("importepago", "decimal(16,6)"))
                .addColumn(new Column("calculopago_id", "integer", true))
        );

        // Has the same keys as pagovacaciones, but with a single fechapago instead of a date
        // range.
        schema.addTable(new CreateTable("pagoprimavacacional")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("vacaciones_id", "integer"))
                .addColumn(new Column("fechapago", "date"))
                .addColumn(new Column("tipopago", "text"))
                .addColumn(new Column("diaspago", "decimal(16,6)"))
                .addColumn(new Column("importepago", "decimal(16,6)"))
                .addColumn(new Column("calculopago_id", "integer", true))
        );

        // Amounts are decimal(12,4): up to 99999999.9999, two integer digits fewer than
        // decimal(16,6). amortizacion is jsonb and is validated as JSON.
        schema.addTable(new CreateTable("prestamonomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "text"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("folio", "text", true))
                .addColumn(new Column("monto", "decimal(12,4)"))
                .addColumn(new Column("periodos", "integer"))
                .addColumn(new Column("periodosanio", "integer"))
                .addColumn(new Column("tasainteres", "decimal(12,4)"))
                .addColumn(new Column("tipodescuento", "text"))
                .addColumn(new Column("tipotasa", "text"))
                .addColumn(new Column("interes", "decimal(12,4)"))
                .addColumn(new Column("total", "decimal(12,4)"))
                .addColumn(new Column("fechainicio", "date"))
                .addColumn(new Column("pagadocapital", "decimal(12,4)"))
                .addColumn(new Column("pagadointeres", "decimal(12,4)"))
                .addColumn(new Column("saldo", "decimal(12,4)"))
                .addColumn(new Column("comentarios", "text", true))
                .addColumn(new Column("pausado", "boolean"))
                .addColumn(new Column("amortizacion", "jsonb", true))
        );

        // Amounts use the same decimal(12,4) range as prestamonomina.
        schema.addTable(new CreateTable("movimientonomina")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("empleado_id", "integer"))
                .addColumn(new Column("calculonomina_id", "integer", true))
                .addColumn(new Column("calculofiniquito_id", "integer", true))
                .addColumn(new Column("prestamo_id", "integer", true))
                .addColumn(new Column("control", "text"))
                .addColumn(new Column("tipo", "text", true))
                .addColumn(new Column("fecha", "date"))
                .addColumn(new Column("montouno", "decimal(12,4)"))
                .addColumn(new Column("montodos", "decimal(12,4)"))
                .addColumn(new Column("interes", "decimal(12,4)"))
                .addColumn(new Column("condonado", "boolean"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("mes", "integer"))
                .addColumn(new Column("periodo", "integer"))
                .addColumn(new Column("comentarios", "text", true))
        );

        // Only poliza_id is keyed. valores is text, not jsonb, so PostgreSQL does not check its
        // content. Nothing makes tipo, aplicapara, anio, periodicidad and identificador unique
        // together.
        schema.addTable(new CreateTable("calculoimpuestos")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("aplicapara", "text"))
                .addColumn(new Column("anio", "integer"))
                .addColumn(new Column("periodicidad", "text"))
                .addColumn(new Column("identificador", "text", true))
                .addColumn(new Column("ultimocambio", "timestamp", true))
                .addColumn(new Column("ultimocalculo", "timestamp", true))
                .addColumn(new Column("comentarios", "text", true))
                .addColumn(new Column("poliza_id", "integer", true))
                .addColumn(new Column("valores", "text"))
        );

        // Four tables point here through almacen_id: productomovimiento,
        // productomovimientovirtual, existenciaproducto and inventario. clave has no unique index.
        schema.addTable(new CreateTable("almacenproducto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("clave", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("consignacion", "boolean"))
        );

        // imagen_id is checked against archivo. mesaventa.piso_id is the only key pointing here.
        // propiedades is text, not jsonb.
        schema.addTable(new CreateTable("pisoventa")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("deshabilitado", "boolean"))
                .addColumn(new Column("propiedades", "text", true))
                .addColumn(new Column("imagen_id", "integer", true))
        );

        // Each table belongs to a pisoventa through piso_id. ancho, alto, posicionx and posiciony
        // are integers with no range check, so negative values are accepted. tickettemporal and
        // venta point here through mesa_id.
        schema.addTable(new CreateTable("mesaventa")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("deshabilitado", "boolean"))
                .addColumn(new Column("ancho", "integer"))
                .addColumn(new Column("alto", "integer"))
                .addColumn(new Column("posicionx", "integer"))
                .addColumn(new Column("posiciony", "integer"))
                .addColumn(new Column("piso_id", "integer"))
                .addColumn(new Column("propiedades", "text", true))
                .addColumn(new Column("imagen_id", "integer", true))
        );

        // ordenservicio.tipo_id is the only key pointing here. serie is unbounded text with no
        // unique index, so two types may share a serie.
        schema.addTable(new CreateTable("tipoordenservicio")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("serie", "text"))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("reparacion", "boolean"))
                .addColumn(new Column("desglosarservicio", "boolean"))
                .addColumn(new Column("desglosarmaterial", "boolean"))
                .addColumn(new Column("deshabilitado", "boolean"))
        );

        // terminal_id refers to caja, not to a separate terminal table.
        schema.addTable(new CreateTable("tickettemporal")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("folio", "text"))
                .addColumn(new Column("folioi", "integer"))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("terminal_id", "integer"))
                .addColumn(new Column("sucursal_id", "integer", true))
                .addColumn(new Column("remision", "boolean"))
                .addColumn(new Column("cliente_id", "integer", true))
                .addColumn(new Column("domicilio_id", "integer", true))
                .addColumn(new Column("cliente", "text", true))
                .addColumn(new Column("productos", "text"))
                .addColumn(new Column("noproductos", "integer"))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("incluirimpuestos", "boolean"))
                .addColumn(new Column("fechaentrega", "timestamp", true))
                .addColumn(new Column("parallevar", "boolean", true))
                .addColumn(new Column("entregadomicilio", "boolean", true))
                .addColumn(new Column("mesero", "text", true))
                .addColumn(new Column("mesa_id", "integer", true))
                .addColumn(new Column("numero", "integer"))
                .addColumn(new Column("personas", "integer", true))
                .addColumn(new Column("listaprecios_id", "integer", true))
        );

        // cajamaestra_id refers back to this table.
        schema.addTable(new CreateTable("caja")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("sucursal_id", "integer", true))
                .addColumn(new Column("nombre", "text"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("solopreventa", "boolean"))
                .addColumn(new Column("modificarprecio", "boolean"))
                .addColumn(new Column("permitirdescuentos", "boolean"))
                .addColumn(new Column("variosvendedores", "boolean"))
                .addColumn(new Column("deshabilitada", "boolean"))
                .addColumn(new Column("cajamaestra_id", "integer", true))
        );

        // Keyed to caja through caja_id. Five tables point here: ventamovimiento,
        // productomovimiento, productomovimientovirtual, precorte and venta. diferencia is a
        // stored column; the schema does not compute it from totalcaja and totalsistema.
        schema.addTable(new CreateTable("ventacaja")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("tipo", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("numero", "integer"))
                .addColumn(new Column("caja_id", "integer"))
                .addColumn(new Column("apertura", "timestamp"))
                .addColumn(new Column("abrio", "text"))
                .addColumn(new Column("precortes", "integer"))
                .addColumn(new Column("reaperturas", "integer", true))
                .addColumn(new Column("cierre", "timestamp", true))
                .addColumn(new Column("cerro", "text", true))
                .addColumn(new Column("fondofijo", "decimal(16,6)"))
                .addColumn(new Column("tipocambiousd", "decimal(16,6)"))
                .addColumn(new Column("totalefectivo", "decimal(16,6)"))
                .addColumn(new Column("totalentradas", "decimal(16,6)"))
                .addColumn(new Column("totalsalidas", "decimal(16,6)"))
                .addColumn(new Column("totalsistema", "decimal(16,6)"))
                .addColumn(new Column("totalcaja", "decimal(16,6)"))
                .addColumn(new Column("diferencia", "decimal(16,6)"))
                .addColumn(new Column("desgloce", "text", true))
                .addColumn(new Column("observaciones", "text", true))
        );

        // Keyed to ventacaja, to persona through cliente_id, and to cobrorealizado. ventacaja_id
        // and cliente_id get their own indexes below, but cobrorealizado_id does not.
        schema.addTable(new CreateTable("ventamovimiento")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("ventacaja_id", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("hora", "timestamp"))
                .addColumn(new Column("cajero", "text"))
                .addColumn(new Column("cliente_id", "integer", true))
                .addColumn(new Column("importe", "decimal(16,6)"))
                .addColumn(new Column("formapago", "text"))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("observaciones", "text", true))
                .addColumn(new Column("cobrorealizado_id", "integer", true))
        );

        // Each row ties one ventamovimiento to one venta with an importe. Both ids are keyed, but
        // neither is indexed and nothing makes the pair unique.
        schema.addTable(new CreateTable("ventamovimientodetalle")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("ventamovimiento_id", "integer"))
                .addColumn(new Column("venta_id", "integer"))
                .addColumn(new Column("importe", "decimal(16,6)"))
        );

        // padre_id refers back to this table. producto_id, ventacaja_id, fecha and tipo each get a
        // plain index.
        schema.addTable(new CreateTable("productomovimiento")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("almacen_id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("entidad_id", "integer", true))
                .addColumn(new Column("ventacaja_id", "integer", true))
                .addColumn(new Column("persona", "text"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("ubicacion", "text"))
                .addColumn(new Column("caducidad", "timestamp", true))
                .addColumn(new Column("costo", "decimal(16,6)"))
                .addColumn(new Column("cantidad", "decimal(16,6)"))
                .addColumn(new Column("observaciones", "text", true))
                .addColumn(new Column("virtual", "boolean"))
                .addColumn(new Column("padre_id", "integer", true))
        );

        // Has no primary key. salida_id and entrada_id both refer to productomovimiento.
        schema.addTable(new CreateTable("productomovimientosalida")
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("salida_id", "integer"))
                .addColumn(new Column("entrada_id", "integer"))
                .addColumn(new Column("cantidad", "decimal(16,6)"))
                .addColumn(new Column("costo", "decimal(16,6)"))
        );

        // Referenced through virtual_id from partidaingreso, productoventa and
        // productomovimientovirtualconsumo. cantidad, consumido, entregado and devuelto are
        // separate stored amounts, and no check keeps consumido within cantidad.
        schema.addTable(new CreateTable("productomovimientovirtual")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("entidad_id", "integer", true))
                .addColumn(new Column("almacen_id", "integer"))
                .addColumn(new Column("ventacaja_id", "integer", true))
                .addColumn(new Column("persona", "text"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("costo", "decimal(16,6)"))
                .addColumn(new Column("cantidad", "decimal(16,6)"))
                .addColumn(new Column("consumido", "decimal(16,6)"))
                .addColumn(new Column("entregado", "decimal(16,6)"))
                .addColumn(new Column("devuelto", "decimal(16,6)"))
                .addColumn(new Column("observaciones", "text", true))
        );

        // prodventadev_id refers to productoventa, not to a movement table.
        schema.addTable(new CreateTable("productomovimientovirtualconsumo")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("entrada_id", "integer", true))
                .addColumn(new Column("salida_id", "integer", true))
                .addColumn(new Column("prodventadev_id", "integer", true))
                .addColumn(new Column("virtual_id", "integer"))
                .addColumn(new Column("consumo", "decimal(16,6)"))
        );

        // No unique index covers producto_id, entidad_id, almacen_id and ubicacion. The database
        // therefore accepts two stock rows for the same product, attribute entity, warehouse and
        // location.
        schema.addTable(new CreateTable("existenciaproducto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("entidad_id", "integer", true))
                .addColumn(new Column("almacen_id", "integer"))
                .addColumn(new Column("ubicacion", "text"))
                .addColumn(new Column("existencia", "decimal(16,6)"))
        );

        // Keyed to almacenproducto, and inventariobalance, inventarioproducto and
        // inventarioregistro point here. bloqueaentradas and bloqueasalidas are plain flags; the
        // schema itself blocks nothing based on them.
        schema.addTable(new CreateTable("inventario")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "text"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("bloqueaentradas", "boolean"))
                .addColumn(new Column("bloqueasalidas", "boolean"))
                .addColumn(new Column("almacen_id", "integer"))
                .addColumn(new Column("comentarios", "text", true))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("cierre", "timestamp", true))
                .addColumn(new Column("cerro", "text", true))
                .addColumn(new Column("productosinicial", "integer"))
                .addColumn(new Column("productosfinal", "integer"))
                .addColumn(new Column("cantidadinicial", "decimal(16,6)", true))
                .addColumn(new Column("cantidadfinal", "decimal(16,6)", true))
                .addColumn(new Column("costoinicial", "decimal(16,6)", true))
                .addColumn(new Column("costofinal", "decimal(16,6)", true))
        );

        // Only inventario_id is keyed. producto_id and entidad_id have no keys, so they are not
        // checked against producto or entidadatributo as the same columns in inventarioproducto
        // are.
        schema.addTable(new CreateTable("inventariobalance")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("inventario_id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("entidad_id", "integer", true))
                .addColumn(new Column("agregado", "timestamp"))
                .addColumn(new Column("cantidadinicial", "decimal(16,6)"))
                .addColumn(new Column("entradas", "decimal(16,6)"))
                .addColumn(new Column("salidas", "decimal(16,6)"))
                .addColumn(new Column("cantidadfinal", "decimal(16,6)"))
                .addColumn(new Column("variacion", "decimal(16,6)", true))
        );

        // Keyed to inventario, producto, entidadatributo and, through ajuste_id,
        // productomovimiento. ubicacion is part of the row but not of any unique index.
        schema.addTable(new CreateTable("inventarioproducto")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("inventario_id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("entidad_id", "integer", true))
                .addColumn(new Column("ubicacion", "text"))
                .addColumn(new Column("cantidad", "decimal(16,6)"))
                .addColumn(new Column("entradas", "decimal(16,6)", true))
                .addColumn(new Column("salidas", "decimal(16,6)", true))
                .addColumn(new Column("conteo", "decimal(16,6)"))
                .addColumn(new Column("variacion", "decimal(16,6)", true))
                .addColumn(new Column("ajuste_id", "integer", true))
        );

        // Rows are keyed to inventario. registro is unbounded text, and each row carries its own
        // creacion time and creador.
        schema.addTable(new CreateTable("inventarioregistro")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("inventario_id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("creador", "text"))
                .addColumn(new Column("registro", "text"))
        );

        // Keyed to ventacaja and indexed on it below. numero has no uniqueness, so the same number
        // may repeat within one ventacaja.
        schema.addTable(new CreateTable("precorte")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("ventacaja_id", "integer"))
                .addColumn(new Column("numero", "integer"))
                .addColumn(new Column("hora", "timestamp"))
                .addColumn(new Column("cajero", "text"))
                .addColumn(new Column("totalefectivo", "decimal(16,6)"))
                .addColumn(new Column("totalentradas", "decimal(16,6)"))
                .addColumn(new Column("totalsalidas", "decimal(16,6)"))
                .addColumn(new Column("totalsistema", "decimal(16,6)"))
                .addColumn(new Column("totalcaja", "decimal(16,6)"))
                .addColumn(new Column("diferencia", "decimal(16,6)"))
                .addColumn(new Column("desgloce", "text", true))
                .addColumn(new Column("observaciones", "text", true))
        );

        // The (sucursal_id, folio) index is not unique, so the database allows a folio to repeat
        // within a sucursal. devuelta_id and convertida_id refer back to this table and are
        // indexed. impresiones is a smallint.
        schema.addTable(new CreateTable("venta")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("fechapago", "timestamp", true))
                .addColumn(new Column("ventacaja_id", "integer", true))
                .addColumn(new Column("terminal_id", "integer", true))
                .addColumn(new Column("sucursal_id", "integer", true))
                .addColumn(new Column("folio", "text"))
                .addColumn(new Column("folioi", "integer"))
                .addColumn(new Column("remision", "boolean"))
                .addColumn(new Column("cajero", "text"))
                .addColumn(new Column("subtotal", "decimal(16,6)"))
                .addColumn(new Column("descuento", "decimal(16,6)"))
                .addColumn(new Column("impuestos", "decimal(16,6)"))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("pago", "decimal(16,6)"))
                .addColumn(new Column("cambio", "decimal(16,6)"))
                .addColumn(new Column("moneda", "text"))
                .addColumn(new Column("montousd", "decimal(16,6)"))
                .addColumn(new Column("metodopago", "text"))
                .addColumn(new Column("documento", "text", true))
                .addColumn(new Column("documentodos", "text", true))
                .addColumn(new Column("documentotres", "text", true))
                .addColumn(new Column("cliente_id", "integer", true))
                .addColumn(new Column("domicilio_id", "integer", true))
                .addColumn(new Column("ingreso_id", "integer", true))
                .addColumn(new Column("fechaentrega", "timestamp", true))
                .addColumn(new Column("parallevar", "boolean", true))
                .addColumn(new Column("entregadomicilio", "boolean", true))
                .addColumn(new Column("mesero", "text", true))
                .addColumn(new Column("mesa_id", "integer", true))
                .addColumn(new Column("numero", "integer", true))
                .addColumn(new Column("personas", "integer", true))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("productos", "integer"))
                .addColumn(new Column("mpdetalle", "text", true))
                .addColumn(new Column("impuestosjson", "text"))
                .addColumn(new Column("devuelta_id", "integer", true))
                .addColumn(new Column("convertida_id", "integer", true))
                .addColumn(new Column("observaciones", "text", true))
                .addColumn(new Column("impresiones", "smallint"))
                .addColumn(new Column("statusbanco", "text", true))
                .addColumn(new Column("tipodocumento", "text", true))
        );

        // padre_id and devuelto_id both refer back to this table.
        schema.addTable(new CreateTable("productoventa")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("venta_id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("entidad_id", "integer", true))
                .addColumn(new Column("descripcion", "text", true))
                .addColumn(new Column("cantidad", "decimal(16,6)"))
                .addColumn(new Column("precio", "decimal(16,6)"))
                .addColumn(new Column("importe", "decimal(16,6)"))
                .addColumn(new Column("descuento", "decimal(16,6)"))
                .addColumn(new Column("impuestos", "decimal(16,6)"))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("impuestosjson", "text"))
                .addColumn(new Column("movimiento_id", "integer", true))
                .addColumn(new Column("virtual_id", "integer", true))
                .addColumn(new Column("padre_id", "integer", true))
                .addColumn(new Column("devuelto_id", "integer", true))
                .addColumn(new Column("extra", "text", true))
        );

        // Keyed to persona through cliente_id, and to tipoordenservicio, venta and ingreso. folio
        // is an integer here and serie is text, and the pair has no unique index.
        schema.addTable(new CreateTable("ordenservicio")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("status", "text"))
                .addColumn(new Column("vendedor", "text"))
                .addColumn(new Column("cliente_id", "integer"))
                .addColumn(new Column("tipo_id", "integer"))
                .addColumn(new Column("fecha", "timestamp"))
                .addColumn(new Column("responsable", "text"))
                .addColumn(new Column("serie", "text"))
                .addColumn(new Column("folio", "integer"))
                .addColumn(new Column("reporte", "text", true))
                .addColumn(new Column("descripcion", "text"))
                .addColumn(new Column("lugar", "text"))
                .addColumn(new Column("retorno", "timestamp", true))
                .addColumn(new Column("diagnostico", "text", true))
                .addColumn(new Column("observaciones", "text", true))
                .addColumn(new Column("totalservicio", "decimal(16,6)"))
                .addColumn(new Column("totalmateriales", "decimal(16,6)"))
                .addColumn(new Column("subtotal", "decimal(16,6)"))
                .addColumn(new Column("descuento", "decimal(16,6)"))
                .addColumn(new Column("impuestos", "decimal(16,6)"))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("impuestosjson", "text", true))
                .addColumn(new Column("venta_id", "integer", true))
                .addColumn(new Column("ingreso_id", "integer", true))
        );

        // orden_id, producto_id and movimiento_id are keyed, and each is indexed below. entidad_id
        // has no key, so unlike the same column in productomovimiento, it is not checked against
        // entidadatributo.
        schema.addTable(new CreateTable("productoordenservicio")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("orden_id", "integer"))
                .addColumn(new Column("producto_id", "integer"))
                .addColumn(new Column("entidad_id", "integer", true))
                .addColumn(new Column("cantidad", "decimal(16,6)"))
                .addColumn(new Column("precio", "decimal(16,6)"))
                .addColumn(new Column("importe", "decimal(16,6)"))
                .addColumn(new Column("descuento", "decimal(16,6)"))
                .addColumn(new Column("impuestos", "decimal(16,6)"))
                .addColumn(new Column("total", "decimal(16,6)"))
                .addColumn(new Column("impuestosjson", "text"))
                .addColumn(new Column("movimiento_id", "integer", true))
        );

        // archivo_id is checked against archivo, so the file row must exist before this row. extra
        // is jsonb, so it must hold valid JSON.
        schema.addTable(new CreateTable("documentosat")
                .addColumn(new PrimaryKeyColumn("id", "integer"))
                .addColumn(new Column("creacion", "timestamp"))
                .addColumn(new Column("usuario", "text"))
                .addColumn(new Column("tipo", "text"))
                .addColumn(new Column("archivo_id", "integer"))
                .addColumn(new Column("indicador", "text", true))
                .addColumn(new Column("expira", "timestamp", true))
                .addColumn(new Column("extra", "jsonb", true))
        );

        // Foreign keys start here and run in the third pass. PostgreSQL accepts a foreign key only
        // when the referenced column is a primary key or unique, so every target id must keep that
        // declaration. PostgreSQL does not index the referencing column on its own; a referencing
        // column is indexed only where the index section below lists it.
        schema.addConstraint(new ForeignKey("certificadoemisor_archivocer_id_fk")
                .onTable("certificadoemisor")
                .setColumns("archivocer_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // Checked separately from archivocer_id, so the schema does not stop both columns from
        // naming the same archivo row.
        schema.addConstraint(new ForeignKey("certificadoemisor_archivokey_id_fk")
                .onTable("certificadoemisor")
                .setColumns("archivokey_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // Sixteen keys in this method target archivo, and none of their columns is indexed here.
        // Deleting or renumbering an archivo row therefore makes PostgreSQL scan each of those
        // referencing columns.
        schema.addConstraint(new ForeignKey("documentosat_archivo_id_fk")
                .onTable("documentosat")
                .setColumns("archivo_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // A domicilio with persona_id set must name an existing persona, so the persona is
        // inserted before its addresses.
        schema.addConstraint(new ForeignKey("domicilio_persona_id_fk")
                .onTable("domicilio")
                .setColumns("persona_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // A NULL agenteventas_id passes this check, so a persona does not need an agent.
        schema.addConstraint(new ForeignKey("persona_agenteventas_id_fk")
                .onTable("persona")
                .setColumns("agenteventas_id")
                .setRefTable("agenteventas")
                .setRefColumns("id")
        );

        // A self reference, so the parent category must be inserted before the child.
        schema.addConstraint(new ForeignKey("categoriaproducto_padre_id_fk")
                .onTable("categoriaproducto")
                .setColumns("padre_id")
                .setRefTable("categoriaproducto")
                .setRefColumns("id")
        );

        // The image lives in archivo like product images, and nothing makes imagen_id unique, so
        // one archivo row may serve several categories and products.
        schema.addConstraint(new ForeignKey("categoriaproducto_imagen_id_fk")
                .onTable("categoriaproducto")
                .setColumns("imagen_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // Every entidadatributo must name an existing group, so groups are inserted first.
        schema.addConstraint(new ForeignKey("entidadatributo_grupo_id_fk")
                .onTable("entidadatributo")
                .setColumns("grupo_id")
                .setRefTable("grupoatributoproducto")
                .setRefColumns("id")
        );

        // The key checks only that the category id exists, so a product may point at any node of
        // the category tree, including an inner one.
        schema.addConstraint(new ForeignKey("producto_categoria_id_fk")
                .onTable("producto")
                .setColumns("categoria_id")
                .setRefTable("categoriaproducto")
                .setRefColumns("id")
        );

        // A NULL grupo_id passes, which leaves a product without an attribute group.
        schema.addConstraint(new ForeignKey("producto_grupo_id_fk")
                .onTable("producto")
                .setColumns("grupo_id")
                .setRefTable("grupoatributoproducto")
                .setRefColumns("id")
        );

        // Any persona row satisfies this key; the database does not look at that persona's
        // proveedor flag.
        schema.addConstraint(new ForeignKey("producto_proveedor_id_fk")
                .onTable("producto")
                .setColumns("proveedor_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // Targets the same archivo table as categoriaproducto.imagen_id, and the two may share an
        // image row.
        schema.addConstraint(new ForeignKey("producto_imagen_id_fk")
                .onTable("producto")
                .setColumns("imagen_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // The signature file must be stored in archivo before the cotizador row names it.
        schema.addConstraint(new ForeignKey("cotizador_firma_id_fk")
                .onTable("cotizador")
                .setColumns("firma_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // listaprecioproducto and tickettemporal are the two tables keyed to listaprecio, so both
        // are checked when a list id is removed or changed.
        schema.addConstraint(new ForeignKey("listaprecioproducto_listaprecio_id_fk")
                .onTable("listaprecioproducto")
                .setColumns("listaprecio_id")
                .setRefTable("listaprecio")
                .setRefColumns("id")
        );

        // Together with the key above, each row links one existing list to one existing product,
        // but not uniquely.
        schema.addConstraint(new ForeignKey("listaprecioproducto_producto_id_fk")
                .onTable("listaprecioproducto")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // A NULL sucursal_id passes this check.
        schema.addConstraint(new ForeignKey("cotizacion_sucursal_id_fk")
                .onTable("cotizacion")
                .setColumns("sucursal_id")
                .setRefTable("sucursal")
                .setRefColumns("id")
        );

        // Any persona row qualifies; the cliente flag on persona is not consulted.
        schema.addConstraint(new ForeignKey("cotizacion_cliente_id_fk")
                .onTable("cotizacion")
                .setColumns("cliente_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // Checks only that the address exists, not that it belongs to the persona in cliente_id.
        // The same holds for the domicilio keys on ingreso, tickettemporal and venta.
        schema.addConstraint(new ForeignKey("cotizacion_domicilio_id_fk")
                .onTable("cotizacion")
                .setColumns("domicilio_id")
                .setRefTable("domicilio")
                .setRefColumns("id")
        );

        // cotizador_id must name an existing row whenever it is set.
        schema.addConstraint(new ForeignKey("cotizacion_cotizador_id_fk")
                .onTable("cotizacion")
                .setColumns("cotizador_id")
                .setRefTable("cotizador")
                .setRefColumns("id")
        );

        // Lines must reference an existing quote, so the quote row is inserted before its lines.
        schema.addConstraint(new ForeignKey("partidacotizacion_cotizacion_id_fk")
                .onTable("partidacotizacion")
                .setColumns("cotizacion_id")
                .setRefTable("cotizacion")
                .setRefColumns("id")
        );

        // Checked independently of the sucursal of any related venta or cotizacion.
        schema.addConstraint(new ForeignKey("ingreso_sucursal_id_fk")
                .onTable("ingreso")
                .setColumns("sucursal_id")
                .setRefTable("sucursal")
                .setRefColumns("id")
        );

        // Any persona row satisfies the key, whatever its cliente and proveedor flags.
        schema.addConstraint(new ForeignKey("ingreso_persona_id_fk")
                .onTable("ingreso")
                .setColumns("persona_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // As with cotizacion, the address need not belong to persona_id.
        schema.addConstraint(new ForeignKey("ingreso_domicilio_id_fk")
                .onTable("ingreso")
                .setColumns("domicilio_id")
                .setRefTable("domicilio")
                .setRefColumns("id")
        );

        // Checked on its own; it need not match persona.agenteventas_id for the same persona.
        schema.addConstraint(new ForeignKey("ingreso_agenteventas_id_fk")
                .onTable("ingreso")
                .setColumns("agenteventas_id")
                .setRefTable("agenteventas")
                .setRefColumns("id")
        );

        // xml_id and cancelacion_id are keyed separately, so both may name the same archivo row.
        schema.addConstraint(new ForeignKey("ingreso_xml_id_fk")
                .onTable("ingreso")
                .setColumns("xml_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        schema.addConstraint(new ForeignKey("ingreso_cancelacion_id_fk")
                .onTable("ingreso")
                .setColumns("cancelacion_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // folioscfdi_id only has to exist. The key does not compare ingreso.serie with
        // folioscfdi.serie or check the folio against its range.
        schema.addConstraint(new ForeignKey("ingreso_folioscfdi_id_fk")
                .onTable("ingreso")
                .setColumns("folioscfdi_id")
                .setRefTable("folioscfdi")
                .setRefColumns("id")
        );

        // Any donataria row qualifies, whether or not its activo flag is set.
        schema.addConstraint(new ForeignKey("ingreso_donataria_id_fk")
                .onTable("ingreso")
                .setColumns("donataria_id")
                .setRefTable("donataria")
                .setRefColumns("id")
        );

        // Refers back to ingreso itself, so the origin row must exist first.
        schema.addConstraint(new ForeignKey("ingreso_origen_id_fk")
                .onTable("ingreso")
                .setColumns("origen_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Targets nomina, which is declared after ingreso; only the key pass makes this possible.
        schema.addConstraint(new ForeignKey("ingreso_nomina_id_fk")
                .onTable("ingreso")
                .setColumns("nomina_id")
                .setRefTable("nomina")
                .setRefColumns("id")
        );

        // Every line must name an existing ingreso, so the ingreso is inserted before its lines.
        schema.addConstraint(new ForeignKey("partidaingreso_ingreso_id_fk")
                .onTable("partidaingreso")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // inmueble is reached only from this key; partidaegreso keeps inmueblepredial as text
        // instead.
        schema.addConstraint(new ForeignKey("partidaingreso_inmueble_id_fk")
                .onTable("partidaingreso")
                .setColumns("inmueble_id")
                .setRefTable("inmueble")
                .setRefColumns("id")
        );

        // This is the only key in the method that points at iedu.
        schema.addConstraint(new ForeignKey("partidaingreso_iedu_id_fk")
                .onTable("partidaingreso")
                .setColumns("iedu_id")
                .setRefTable("iedu")
                .setRefColumns("id")
        );

        // tercero_id must be an existing persona. terceroregimenfiscal beside it is plain text
        // that no key checks.
        schema.addConstraint(new ForeignKey("partidaingreso_tercero_id_fk")
                .onTable("partidaingreso")
                .setColumns("tercero_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // Checks only that the address exists, not that it belongs to tercero_id.
        schema.addConstraint(new ForeignKey("partidaingreso_tercerodomicilio_id_fk")
                .onTable("partidaingreso")
                .setColumns("tercerodomicilio_id")
                .setRefTable("domicilio")
                .setRefColumns("id")
        );

        // movimiento_id is not unique, so several lines may name the same movimiento.
        schema.addConstraint(new ForeignKey("partidaingreso_movimiento_id_fk")
                .onTable("partidaingreso")
                .setColumns("movimiento_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // Several lines may likewise point at one virtual movement.
        schema.addConstraint(new ForeignKey("partidaingreso_virtual_id_fk")
                .onTable("partidaingreso")
                .setColumns("virtual_id")
                .setRefTable("productomovimientovirtual")
                .setRefColumns("id")
        );

        // origen_id must be an existing ingreso. It is indexed below, while destino_id is not.
        schema.addConstraint(new ForeignKey("cfdirelacionadoingreso_origen_id_fk")
                .onTable("cfdirelacionadoingreso")
                .setColumns("origen_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // A NULL destino_id passes. The database does not check that destinouuid matches that
        // ingreso's uuid.
        schema.addConstraint(new ForeignKey("cfdirelacionadoingreso_destino_id_fk")
                .onTable("cfdirelacionadoingreso")
                .setColumns("destino_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Any persona qualifies, whatever its proveedor flag.
        schema.addConstraint(new ForeignKey("egreso_persona_id_fk")
                .onTable("egreso")
                .setColumns("persona_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // As with ingreso, xml_id and cancelacion_id may both name the same archivo row.
        schema.addConstraint(new ForeignKey("egreso_xml_id_fk")
                .onTable("egreso")
                .setColumns("xml_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        schema.addConstraint(new ForeignKey("egreso_cancelacion_id_fk")
                .onTable("egreso")
                .setColumns("cancelacion_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // The column is named egresoOriginal_id here but declared egresooriginal_id. They match
        // only while names stay unquoted.
        schema.addConstraint(new ForeignKey("egreso_original_id_fk")
                .onTable("egreso")
                .setColumns("egresoOriginal_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // Every partidaegreso line must name an existing egreso.
        schema.addConstraint(new ForeignKey("partidaegreso_egreso_id_fk")
                .onTable("partidaegreso")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // movimiento_id is not unique, so several partidaegreso lines may share one movement.
        schema.addConstraint(new ForeignKey("partidaegreso_movimiento_id_fk")
                .onTable("partidaegreso")
                .setColumns("movimiento_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // origen_id must be an existing egreso, and it is indexed below.
        schema.addConstraint(new ForeignKey("cfdirelacionadoegreso_origen_id_fk")
                .onTable("cfdirelacionadoegreso")
                .setColumns("origen_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // destino_id is checked only when set, and nothing compares it with destinouuid.
        schema.addConstraint(new ForeignKey("cfdirelacionadoegreso_destino_id_fk")
                .onTable("cfdirelacionadoegreso")
                .setColumns("destino_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // Ties each alumno to an existing persona. Together with curp, that persona forms the
        // unique pair declared below.
        schema.addConstraint(new ForeignKey("alumno_persona_id_fk")
                .onTable("alumno")
                .setColumns("persona_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // A NULL propietario_id passes, so a transporte need not name an owner.
        schema.addConstraint(new ForeignKey("transporte_propietario_id_fk")
                .onTable("transporte")
                .setColumns("propietario_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // This key is on cartaporte's own id, not on a separate column. Each cartaporte row
        // therefore shares the id of an existing ingreso, at most one cartaporte exists per
        // ingreso, and the ingreso row must be inserted first.
        schema.addConstraint(new ForeignKey("cartaporte_id_fk")
                .onTable("cartaporte")
                .setColumns("id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // A NULL persona_id passes, so a bank account need not belong to a persona.
        schema.addConstraint(new ForeignKey("cuentabancaria_persona_id_fk")
                .onTable("cuentabancaria")
                .setColumns("persona_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // Links the bank account to an accounting account. Several bank accounts may share one,
        // since the column is not unique.
        schema.addConstraint(new ForeignKey("cuentabancaria_cuentacontable_id_fk")
                .onTable("cuentabancaria")
                .setColumns("cuentacontable_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // Every pagoingreso must name an existing ingreso.
        schema.addConstraint(new ForeignKey("pagoingreso_ingreso_id_fk")
                .onTable("pagoingreso")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Both payment ends are cuentabancaria rows.
        schema.addConstraint(new ForeignKey("pagoingreso_cuentaemisor_id_fk")
                .onTable("pagoingreso")
                .setColumns("cuentaemisor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // Checked separately from cuentaemisor_id, so the schema does not stop both columns from
        // naming the same account.
        schema.addConstraint(new ForeignKey("pagoingreso_cuentareceptor_id_fk")
                .onTable("pagoingreso")
                .setColumns("cuentareceptor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // Every movimientopagoingreso must name an existing payment.
        schema.addConstraint(new ForeignKey("movimientopagoingreso_pagoingreso_id_fk")
                .onTable("movimientopagoingreso")
                .setColumns("pagoingreso_id")
                .setRefTable("pagoingreso")
                .setRefColumns("id")
        );

        // Checked independently of the payment's own ingreso_id.
        schema.addConstraint(new ForeignKey("movimientopagoingreso_ingreso_id_fk")
                .onTable("movimientopagoingreso")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        schema.addConstraint(new ForeignKey("pagoingreso_egreso_id_fk")
                .onTable("pagoegreso")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // The emisor account of an egreso payment is a cuentabancaria row, as on the ingreso side.
        schema.addConstraint(new ForeignKey("pagoegreso_cuentaemisor_id_fk")
                .onTable("pagoegreso")
                .setColumns("cuentaemisor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // Like the emisor key, this may name the same account as cuentaemisor_id.
        schema.addConstraint(new ForeignKey("pagoegreso_cuentareceptor_id_fk")
                .onTable("pagoegreso")
                .setColumns("cuentareceptor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // Every movimientopagoegreso must name an existing pagoegreso.
        schema.addConstraint(new ForeignKey("movimientopagoegreso_pagoegreso_id_fk")
                .onTable("movimientopagoegreso")
                .setColumns("pagoegreso_id")
                .setRefTable("pagoegreso")
                .setRefColumns("id")
        );

        // Checked apart from pagoegreso.egreso_id, so the two may name different egreso rows.
        schema.addConstraint(new ForeignKey("movimientopagoegreso_egreso_id_fk")
                .onTable("movimientopagoegreso")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // persona_id is not unique here, so several empleadonomina rows may share one persona.
        schema.addConstraint(new ForeignKey("empleadonomina_persona_id_fk")
                .onTable("empleadonomina")
                .setColumns("persona_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // A NULL sucursal_id passes this check.
        schema.addConstraint(new ForeignKey("empleadonomina_sucursal_id_fk")
                .onTable("empleadonomina")
                .setColumns("sucursal_id")
                .setRefTable("sucursal")
                .setRefColumns("id")
        );

        // A percepcion row needs its nomina to exist first.
        schema.addConstraint(new ForeignKey("percepcion_nomina_id_fk")
                .onTable("percepcion")
                .setColumns("nomina_id")
                .setRefTable("nomina")
                .setRefColumns("id")
        );

        // Follows the same rule as percepcion: the nomina row comes first.
        schema.addConstraint(new ForeignKey("deduccion_nomina_id_fk")
                .onTable("deduccion")
                .setColumns("nomina_id")
                .setRefTable("nomina")
                .setRefColumns("id")
        );

        // incapacidad rows attach to an existing nomina.
        schema.addConstraint(new ForeignKey("incapacidad_nomina_id_fk")
                .onTable("incapacidad")
                .setColumns("nomina_id")
                .setRefTable("nomina")
                .setRefColumns("id")
        );

        // horaextra rows attach to an existing nomina.
        schema.addConstraint(new ForeignKey("horaextra_nomina_id_fk")
                .onTable("horaextra")
                .setColumns("nomina_id")
                .setRefTable("nomina")
                .setRefColumns("id")
        );

        // metadatonomina has no primary key, so this key is the only link its rows have to another
        // table.
        schema.addConstraint(new ForeignKey("metadatonomina_nomina_id_fk")
                .onTable("metadatonomina")
                .setColumns("nomina_id")
                .setRefTable("nomina")
                .setRefColumns("id")
        );

        // Every compensacionnomina row must name an existing employee.
        schema.addConstraint(new ForeignKey("compensacionnomina_empleado_id_fk")
                .onTable("compensacionnomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // calculo_id and nomina_id are checked separately, so nothing requires the nomina to
        // belong to that calculation.
        schema.addConstraint(new ForeignKey("compensacionnomina_calculo_id_fk")
                .onTable("compensacionnomina")
                .setColumns("calculo_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        schema.addConstraint(new ForeignKey("compensacionnomina_nomina_id_fk")
                .onTable("compensacionnomina")
                .setColumns("nomina_id")
                .setRefTable("nomina")
                .setRefColumns("id")
        );

        // receptor_id must be an existing persona, with no flag on persona checked.
        schema.addConstraint(new ForeignKey("retencionpagoemitido_receptor_id_fk")
                .onTable("retencionpagoemitido")
                .setColumns("receptor_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // The retention's XML is stored in archivo like the ingreso and egreso documents.
        schema.addConstraint(new ForeignKey("retencionpagoemitido_xml_id_fk")
                .onTable("retencionpagoemitido")
                .setColumns("xml_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // May name the same archivo row as xml_id.
        schema.addConstraint(new ForeignKey("retencionpagoemitido_cancelacion_id_fk")
                .onTable("retencionpagoemitido")
                .setColumns("cancelacion_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // emisor_id must be an existing persona.
        schema.addConstraint(new ForeignKey("retencionpagorecibido_emisor_id_fk")
                .onTable("retencionpagorecibido")
                .setColumns("emisor_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // The received retention's XML lives in archivo.
        schema.addConstraint(new ForeignKey("retencionpagorecibido_xml_id_fk")
                .onTable("retencionpagorecibido")
                .setColumns("xml_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // Checked separately from xml_id.
        schema.addConstraint(new ForeignKey("retencionpagorecibido_cancelacion_id_fk")
                .onTable("retencionpagorecibido")
                .setColumns("cancelacion_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // A self reference within the account tree.
        schema.addConstraint(new ForeignKey("cuentacontable_subcuentade_id_fk")
                .onTable("cuentacontable")
                .setColumns("subcuentade_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // The account on each ancestry row must exist in cuentacontable.
        schema.addConstraint(new ForeignKey("cuentacontable_ancestro_cuenta_id_fk")
                .onTable("cuentacontable_ancestro")
                .setColumns("cuenta_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // The ancestor must exist too. The schema does not check that ancestro_id actually lies
        // above cuenta_id in the subcuentade_id chain, or that nivel matches the distance.
        schema.addConstraint(new ForeignKey("cuentacontable_ancestro_ancestro_id_fk")
                .onTable("cuentacontable_ancestro")
                .setColumns("ancestro_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // Each movement line needs an existing poliza, so the poliza is inserted first.
        schema.addConstraint(new ForeignKey("polizamovimiento_poliza_fk")
                .onTable("polizamovimiento")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Checks cuenta_id only; as noted at the table, movimiento_id has no key.
        schema.addConstraint(new ForeignKey("polizamov_cuenta_cuenta_id_fk")
                .onTable("polizamov_cuenta")
                .setColumns("cuenta_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // The poliza must exist before a link row names it.
        schema.addConstraint(new ForeignKey("polizaingreso_poliza_id_fk")
                .onTable("polizaingreso")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // The ingreso must exist as well; the pair is not unique.
        schema.addConstraint(new ForeignKey("polizaingreso_ingreso_id_fk")
                .onTable("polizaingreso")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // The poliza must exist before a link row names it.
        schema.addConstraint(new ForeignKey("polizaegreso_poliza_id_fk")
                .onTable("polizaegreso")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // The egreso must exist; the same pair may still be stored twice.
        schema.addConstraint(new ForeignKey("polizaegreso_egreso_id_fk")
                .onTable("polizaegreso")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // Each polizapartida belongs to an existing poliza.
        schema.addConstraint(new ForeignKey("polizapartida_poliza_id_fk")
                .onTable("polizapartida")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // A NULL persona_id passes, which lets a rule apply without a specific persona.
        schema.addConstraint(new ForeignKey("relacionpoliza_persona_id_fk")
                .onTable("relacionpoliza")
                .setColumns("persona_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // A NULL cuentacontable_id also passes this check.
        schema.addConstraint(new ForeignKey("relacionpoliza_cuentacontable_id_fk")
                .onTable("relacionpoliza")
                .setColumns("cuentacontable_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // Cheque detail rows require an existing poliza.
        schema.addConstraint(new ForeignKey("polizapagocheque_poliza_id_fk")
                .onTable("polizapagocheque")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Transfer detail rows require an existing poliza.
        schema.addConstraint(new ForeignKey("polizapagotransferencia_poliza_id_fk")
                .onTable("polizapagotransferencia")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Other-payment detail rows require an existing poliza.
        schema.addConstraint(new ForeignKey("polizapagootro_poliza_id_fk")
                .onTable("polizapagootro")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Deleting an account in cuentacontable is checked against this column, which has no
        // index.
        schema.addConstraint(new ForeignKey("bancomovimiento_cuenta_id_fk")
                .onTable("bancomovimiento")
                .setColumns("cuenta_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // A NULL poliza_id passes, so a bank movement may exist without a poliza.
        schema.addConstraint(new ForeignKey("bancomovimiento_poliza_id_fk")
                .onTable("bancomovimiento")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // mayor_id must be an existing account.
        schema.addConstraint(new ForeignKey("relacioningreso_mayor_id_fk")
                .onTable("relacioningreso")
                .setColumns("mayor_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // Any account qualifies; the key does not compare subcuenta_id with mayor_id.
        schema.addConstraint(new ForeignKey("relacioningreso_subcuenta_id_fk")
                .onTable("relacioningreso")
                .setColumns("subcuenta_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // The poliza must exist before it is named here.
        schema.addConstraint(new ForeignKey("relacioningreso_poliza_id_fk")
                .onTable("relacioningreso")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // mayor_id must be an existing account.
        schema.addConstraint(new ForeignKey("relacionegreso_mayor_id_fk")
                .onTable("relacionegreso")
                .setColumns("mayor_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // Like its ingreso twin, this key is not checked against mayor_id.
        schema.addConstraint(new ForeignKey("relacionegreso_subcuenta_id_fk")
                .onTable("relacionegreso")
                .setColumns("subcuenta_id")
                .setRefTable("cuentacontable")
                .setRefColumns("id")
        );

        // The poliza must exist before it is named here.
        schema.addConstraint(new ForeignKey("relacionegreso_poliza_id_fk")
                .onTable("relacionegreso")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // A NULL ingreso_id passes, which allows a receivable tied only to a venta.
        schema.addConstraint(new ForeignKey("cuentaporcobrar_ingreso_id_fk")
                .onTable("cuentaporcobrar")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // venta is declared near the end of the table list, so this key relies on keys running
        // after every table exists.
        schema.addConstraint(new ForeignKey("cuentaporcobrar_venta_id_fk")
                .onTable("cuentaporcobrar")
                .setColumns("venta_id")
                .setRefTable("venta")
                .setRefColumns("id")
        );

        // cliente_id is keyed here, while cobrorealizado.cliente_id is not.
        schema.addConstraint(new ForeignKey("cuentaporcobrar_cliente_id_fk")
                .onTable("cuentaporcobrar")
                .setColumns("cliente_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // The two poliza keys point at the same table, and the schema does not stop them naming
        // the same poliza.
        schema.addConstraint(new ForeignKey("cuentaporcobrar_polizapasivo_id_fk")
                .onTable("cuentaporcobrar")
                .setColumns("polizapasivo_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Checked separately from polizapasivo_id.
        schema.addConstraint(new ForeignKey("cuentaporcobrar_polizacancelacion_id_fk")
                .onTable("cuentaporcobrar")
                .setColumns("polizacancelacion_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // The debit side must be an existing cuentaporcobrar.
        schema.addConstraint(new ForeignKey("cuentaporcobrarcredito_cuentadebito_id_fk")
                .onTable("cuentaporcobrarcredito")
                .setColumns("cuentadebito_id")
                .setRefTable("cuentaporcobrar")
                .setRefColumns("id")
        );

        // The credit side must exist too; it may equal the debit side.
        schema.addConstraint(new ForeignKey("cuentaporcobrarcredito_cuentacredito_id_fk")
                .onTable("cuentaporcobrarcredito")
                .setColumns("cuentacredito_id")
                .setRefTable("cuentaporcobrar")
                .setRefColumns("id")
        );

        // A NULL ingreso_id passes this check.
        schema.addConstraint(new ForeignKey("cobrorealizado_ingreso_id_fk")
                .onTable("cobrorealizado")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // egreso_id is keyed as well, and nothing requires exactly one of ingreso_id and
        // egreso_id.
        schema.addConstraint(new ForeignKey("cobrorealizado_egreso_id_fk")
                .onTable("cobrorealizado")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // Bank accounts on a collection come from cuentabancaria.
        schema.addConstraint(new ForeignKey("cobrorealizado_cuentaemisor_id_fk")
                .onTable("cobrorealizado")
                .setColumns("cuentaemisor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // May name the same account as cuentaemisor_id.
        schema.addConstraint(new ForeignKey("cobrorealizado_cuentareceptor_id_fk")
                .onTable("cobrorealizado")
                .setColumns("cuentareceptor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // A NULL poliza_id passes this check.
        schema.addConstraint(new ForeignKey("cobrorealizado_poliza_id_fk")
                .onTable("cobrorealizado")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // emitido_id is a second key from cobrorealizado to ingreso, independent of ingreso_id, so
        // the two may name different rows.
        schema.addConstraint(new ForeignKey("cobrorealizado_emitido_id_fk")
                .onTable("cobrorealizado")
                .setColumns("emitido_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Every movement must name an existing receivable.
        schema.addConstraint(new ForeignKey("cuentaporcobrarmovimiento_cuenta_id_fk")
                .onTable("cuentaporcobrarmovimiento")
                .setColumns("cuenta_id")
                .setRefTable("cuentaporcobrar")
                .setRefColumns("id")
        );

        // Every movement must name an existing collection.
        schema.addConstraint(new ForeignKey("cuentaporcobrarmovimiento_cobrorealizado_id_fk")
                .onTable("cuentaporcobrarmovimiento")
                .setColumns("cobrorealizado_id")
                .setRefTable("cobrorealizado")
                .setRefColumns("id")
        );

        schema.addConstraint(new ForeignKey("cobrorealizadoorigen_pago_id_fk")
                .onTable("cobrorealizadoorigen")
                .setColumns("cobro_id")
                .setRefTable("cobrorealizado")
                .setRefColumns("id")
        );

        // No check requires exactly one of ingreso_id and egreso_id to be set.
        schema.addConstraint(new ForeignKey("cobrorealizadoorigen_ingreso_id_fk")
                .onTable("cobrorealizadoorigen")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // egreso_id is checked on its own.
        schema.addConstraint(new ForeignKey("cobrorealizadoorigen_egreso_id_fk")
                .onTable("cobrorealizadoorigen")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // The collection must exist before it is linked to a bank movement.
        schema.addConstraint(new ForeignKey("cobrorealizadobancomovimiento_cobro_id_fk")
                .onTable("cobrorealizadobancomovimiento")
                .setColumns("cobro_id")
                .setRefTable("cobrorealizado")
                .setRefColumns("id")
        );

        // The bank movement must exist as well, and the pair may repeat.
        schema.addConstraint(new ForeignKey("cobrorealizadobancomovimiento_movbanco_id_fk")
                .onTable("cobrorealizadobancomovimiento")
                .setColumns("movbanco_id")
                .setRefTable("bancomovimiento")
                .setRefColumns("id")
        );

        // A NULL egreso_id passes this check.
        schema.addConstraint(new ForeignKey("cuentaporpagar_egreso_id_fk")
                .onTable("cuentaporpagar")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // ingreso_id is keyed too, and nothing chooses between it and egreso_id.
        schema.addConstraint(new ForeignKey("cuentaporpagar_ingreso_id_fk")
                .onTable("cuentaporpagar")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // beneficiario_id is keyed here, unlike pagorealizado.beneficiario_id.
        schema.addConstraint(new ForeignKey("cuentaporpagar_beneficiario_id_fk")
                .onTable("cuentaporpagar")
                .setColumns("beneficiario_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // Both poliza keys target poliza and may name the same row.
        schema.addConstraint(new ForeignKey("cuentaporpagar_polizapasivo_id_fk")
                .onTable("cuentaporpagar")
                .setColumns("polizapasivo_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Checked separately from polizapasivo_id.
        schema.addConstraint(new ForeignKey("cuentaporpagar_polizacancelacion_id_fk")
                .onTable("cuentaporpagar")
                .setColumns("polizacancelacion_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Every origin row must name an existing payable.
        schema.addConstraint(new ForeignKey("cuentaporpagarorigen_cuenta_id_fk")
                .onTable("cuentaporpagarorigen")
                .setColumns("cuenta_id")
                .setRefTable("cuentaporpagar")
                .setRefColumns("id")
        );

        // A NULL ingreso_id passes this check.
        schema.addConstraint(new ForeignKey("cuentaporpagarorigen_ingreso_id_fk")
                .onTable("cuentaporpagarorigen")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // A NULL egreso_id passes this check as well.
        schema.addConstraint(new ForeignKey("cuentaporpagarorigen_egreso_id_fk")
                .onTable("cuentaporpagarorigen")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // The debit side must be an existing cuentaporpagar.
        schema.addConstraint(new ForeignKey("cuentaporpagarcredito_cuentadebito_id_fk")
                .onTable("cuentaporpagarcredito")
                .setColumns("cuentadebito_id")
                .setRefTable("cuentaporpagar")
                .setRefColumns("id")
        );

        // The credit side must exist too, and it may equal the debit side.
        schema.addConstraint(new ForeignKey("cuentaporpagarcredito_cuentacredito_id_fk")
                .onTable("cuentaporpagarcredito")
                .setColumns("cuentacredito_id")
                .setRefTable("cuentaporpagar")
                .setRefColumns("id")
        );

        // A NULL egreso_id passes this check.
        schema.addConstraint(new ForeignKey("pagorealizado_egreso_id_fk")
                .onTable("pagorealizado")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // ingreso_id is checked on its own.
        schema.addConstraint(new ForeignKey("pagorealizado_ingreso_id_fk")
                .onTable("pagorealizado")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Bank accounts on a payment come from cuentabancaria.
        schema.addConstraint(new ForeignKey("pagorealizado_cuentaemisor_id_fk")
                .onTable("pagorealizado")
                .setColumns("cuentaemisor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // May name the same account as cuentaemisor_id.
        schema.addConstraint(new ForeignKey("pagorealizado_cuentareceptor_id_fk")
                .onTable("pagorealizado")
                .setColumns("cuentareceptor_id")
                .setRefTable("cuentabancaria")
                .setRefColumns("id")
        );

        // A NULL poliza_id passes this check.
        schema.addConstraint(new ForeignKey("pagorealizado_poliza_id_fk")
                .onTable("pagorealizado")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // recibido_id is a second key to egreso, independent of egreso_id.
        schema.addConstraint(new ForeignKey("pagorealizado_recibido_id_fk")
                .onTable("pagorealizado")
                .setColumns("recibido_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // Every movement must name an existing payable.
        schema.addConstraint(new ForeignKey("cuentaporpagarmovimiento_cuenta_id_fk")
                .onTable("cuentaporpagarmovimiento")
                .setColumns("cuenta_id")
                .setRefTable("cuentaporpagar")
                .setRefColumns("id")
        );

        // Every movement must name an existing payment.
        schema.addConstraint(new ForeignKey("cuentaporpagarmovimiento_pagorealizado_id_fk")
                .onTable("cuentaporpagarmovimiento")
                .setColumns("pagorealizado_id")
                .setRefTable("pagorealizado")
                .setRefColumns("id")
        );

        // The payment must exist before an origin row names it.
        schema.addConstraint(new ForeignKey("pagorealizadoorigen_pago_id_fk")
                .onTable("pagorealizadoorigen")
                .setColumns("pago_id")
                .setRefTable("pagorealizado")
                .setRefColumns("id")
        );

        // No check requires exactly one of ingreso_id and egreso_id.
        schema.addConstraint(new ForeignKey("pagorealizadoorigen_ingreso_id_fk")
                .onTable("pagorealizadoorigen")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // egreso_id is checked on its own.
        schema.addConstraint(new ForeignKey("pagorealizadoorigen_egreso_id_fk")
                .onTable("pagorealizadoorigen")
                .setColumns("egreso_id")
                .setRefTable("egreso")
                .setRefColumns("id")
        );

        // The payment must exist before it is linked to a bank movement.
        schema.addConstraint(new ForeignKey("pagorealizadobancomovimiento_pago_id_fk")
                .onTable("pagorealizadobancomovimiento")
                .setColumns("pago_id")
                .setRefTable("pagorealizado")
                .setRefColumns("id")
        );

        // The bank movement must exist too, and the pair may repeat.
        schema.addConstraint(new ForeignKey("pagorealizadobancomovimiento_movbanco_id_fk")
                .onTable("pagorealizadobancomovimiento")
                .setColumns("movbanco_id")
                .setRefTable("bancomovimiento")
                .setRefColumns("id")
        );

        // pagoingreso points at cobrorealizado here and at ingreso through its own key. Nothing
        // requires the collection's ingreso_id to match pagoingreso.ingreso_id.
        schema.addConstraint(new ForeignKey("pagoingreso_cobrorealizado_id_fk")
                .onTable("pagoingreso")
                .setColumns("cobrorealizado_id")
                .setRefTable("cobrorealizado")
                .setRefColumns("id")
        );

        // As on the ingreso side, nothing requires the payment's egreso_id to match
        // pagoegreso.egreso_id.
        schema.addConstraint(new ForeignKey("pagoegreso_pagorealizado_id_fk")
                .onTable("pagoegreso")
                .setColumns("pagorealizado_id")
                .setRefTable("pagorealizado")
                .setRefColumns("id")
        );

        // A NULL poliza_id passes this check.
        schema.addConstraint(new ForeignKey("statusejercicio_poliza_id_fk")
                .onTable("statusejercicio")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // The registration poliza must exist when set.
        schema.addConstraint(new ForeignKey("activofijo_polizaalta_id_fk")
                .onTable("activofijo")
                .setColumns("polizaalta_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Checked separately from polizaalta_id, so both may name the same poliza.
        schema.addConstraint(new ForeignKey("activofijo_polizabaja_id_fk")
                .onTable("activofijo")
                .setColumns("polizabaja_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // pago_id points at pagorealizado.
        schema.addConstraint(new ForeignKey("activofijo_pago_id_fk")
                .onTable("activofijo")
                .setColumns("pago_id")
                .setRefTable("pagorealizado")
                .setRefColumns("id")
        );

        // inflacion_id also points at pagorealizado, not at a separate table.
        schema.addConstraint(new ForeignKey("activofijo_inflacion_id_fk")
                .onTable("activofijo")
                .setColumns("inflacion_id")
                .setRefTable("pagorealizado")
                .setRefColumns("id")
        );

        // Depreciation rows need their asset to exist first.
        schema.addConstraint(new ForeignKey("activofijodepreciacion_activofijo_id_fk")
                .onTable("activofijodepreciacion")
                .setColumns("activofijo_id")
                .setRefTable("activofijo")
                .setRefColumns("id")
        );

        // A NULL poliza_id passes this check.
        schema.addConstraint(new ForeignKey("activofijodepreciacion_poliza_id_fk")
                .onTable("activofijodepreciacion")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // pago_id points at pagorealizado, as it does on activofijo.
        schema.addConstraint(new ForeignKey("activofijodepreciacion_pago_id_fk")
                .onTable("activofijodepreciacion")
                .setColumns("pago_id")
                .setRefTable("pagorealizado")
                .setRefColumns("id")
        );

        // calculonomina is declared after nomina, and a NULL calculo_id passes this check.
        schema.addConstraint(new ForeignKey("nomina_calculo_id_fk")
                .onTable("nomina")
                .setColumns("calculo_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // Every incident must name an existing employee.
        schema.addConstraint(new ForeignKey("incidencianomina_empleado_id_fk")
                .onTable("incidencianomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Every fixed incident must name an existing employee.
        schema.addConstraint(new ForeignKey("incidenciafijanomina_empleado_id_fk")
                .onTable("incidenciafijanomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // The employee must exist; the unique index below limits this table to one row per
        // employee per day.
        schema.addConstraint(new ForeignKey("rolasistencia_empleado_id_fk")
                .onTable("rolasistencia")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // The employee must exist before attendance is recorded.
        schema.addConstraint(new ForeignKey("asistencia_empleado_id_fk")
                .onTable("asistencia")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // The employee must exist; the index on this table does not block repeats.
        schema.addConstraint(new ForeignKey("tiempoextra_empleado_id_fk")
                .onTable("tiempoextra")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Each outsourcing row belongs to an existing employee.
        schema.addConstraint(new ForeignKey("subcontratacionnomina_empleado_id_fk")
                .onTable("subcontratacionnomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Lines need their calculation to exist first.
        schema.addConstraint(new ForeignKey("registronomina_calculo_id_fk")
                .onTable("registronomina")
                .setColumns("calculo_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // Lines also need an existing employee.
        schema.addConstraint(new ForeignKey("registronomina_empleado_id_fk")
                .onTable("registronomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Annual calculations belong to an existing employee.
        schema.addConstraint(new ForeignKey("calculoanualnomina_empleado_id_fk")
                .onTable("calculoanualnomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // cfdinomina rows need their calculation.
        schema.addConstraint(new ForeignKey("cfdinomina_calculo_id_fk")
                .onTable("cfdinomina")
                .setColumns("calculo_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // cfdinomina rows also need an existing employee.
        schema.addConstraint(new ForeignKey("cfdinomina_empleado_id_fk")
                .onTable("cfdinomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // A NULL ingreso_id passes, which allows a row before any ingreso is linked.
        schema.addConstraint(new ForeignKey("cfdinomina_ingreso_id_fk")
                .onTable("cfdinomina")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Cancelled-receipt rows need an existing employee.
        schema.addConstraint(new ForeignKey("cfdicanceladonomina_empleado_id_fk")
                .onTable("cfdicanceladonomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Cancelled-receipt rows also need the ingreso they name.
        schema.addConstraint(new ForeignKey("cfdicanceladonomina_ingreso_id_fk")
                .onTable("cfdicanceladonomina")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Keyed to calculonomina, not to nomina as horaextra is.
        schema.addConstraint(new ForeignKey("cfdihoraextranomina_calculo_id_fk")
                .onTable("cfdihoraextranomina")
                .setColumns("calculo_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // The employee must exist as well.
        schema.addConstraint(new ForeignKey("cfdihoraextranomina_empleado_id_fk")
                .onTable("cfdihoraextranomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Keyed to calculonomina, not to nomina as incapacidad is.
        schema.addConstraint(new ForeignKey("cfdiincapacidadnomina_calculo_id_fk")
                .onTable("cfdiincapacidadnomina")
                .setColumns("calculo_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // The employee must exist as well.
        schema.addConstraint(new ForeignKey("cfdiincapacidadnomina_empleado_id_fk")
                .onTable("cfdiincapacidadnomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // The only key on metadatocalculonomina, as noted at the table.
        schema.addConstraint(new ForeignKey("metadatocalculonomina_empleado_id_fk")
                .onTable("metadatocalculonomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Each row belongs to an existing employee.
        schema.addConstraint(new ForeignKey("identificacionptu_empleado_id_fk")
                .onTable("identificacionptu")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Each settlement calculation belongs to an existing employee.
        schema.addConstraint(new ForeignKey("calculofiniquito_empleado_id_fk")
                .onTable("calculofiniquito")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // A NULL ingreso_id passes this check.
        schema.addConstraint(new ForeignKey("calculofiniquito_ingreso_id_fk")
                .onTable("calculofiniquito")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Lines point at calculofiniquito, not calculonomina.
        schema.addConstraint(new ForeignKey("registrofiniquito_calculo_id_fk")
                .onTable("registrofiniquito")
                .setColumns("calculo_id")
                .setRefTable("calculofiniquito")
                .setRefColumns("id")
        );

        // Salary events belong to an existing employee.
        schema.addConstraint(new ForeignKey("eventosalario_empleado_id_fk")
                .onTable("eventosalario")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Vacation rows belong to an existing employee.
        schema.addConstraint(new ForeignKey("vacaciones_empleado_id_fk")
                .onTable("vacaciones")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Each vacation payment needs its vacaciones row.
        schema.addConstraint(new ForeignKey("pagovacaciones_vacaciones_id_fk")
                .onTable("pagovacaciones")
                .setColumns("vacaciones_id")
                .setRefTable("vacaciones")
                .setRefColumns("id")
        );

        // calculopago_id targets calculonomina, and a NULL value passes.
        schema.addConstraint(new ForeignKey("pagovacaciones_calculopago_id_fk")
                .onTable("pagovacaciones")
                .setColumns("calculopago_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // Each premium payment needs its vacaciones row.
        schema.addConstraint(new ForeignKey("pagoprimavacacional_vacaciones_id_fk")
                .onTable("pagoprimavacacional")
                .setColumns("vacaciones_id")
                .setRefTable("vacaciones")
                .setRefColumns("id")
        );

        // Uses the same calculonomina target as pagovacaciones.
        schema.addConstraint(new ForeignKey("pagoprimavacacional_calculopago_id_fk")
                .onTable("pagoprimavacacional")
                .setColumns("calculopago_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // Loans belong to an existing employee.
        schema.addConstraint(new ForeignKey("prestamonomina_empleado_id_fk")
                .onTable("prestamonomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // Movements belong to an existing employee.
        schema.addConstraint(new ForeignKey("movimientonomina_empleado_id_fk")
                .onTable("movimientonomina")
                .setColumns("empleado_id")
                .setRefTable("empleadonomina")
                .setRefColumns("id")
        );

        // A NULL calculonomina_id passes this check.
        schema.addConstraint(new ForeignKey("movimientonomina_calculonomina_id_fk")
                .onTable("movimientonomina")
                .setColumns("calculonomina_id")
                .setRefTable("calculonomina")
                .setRefColumns("id")
        );

        // calculofiniquito_id is checked separately from calculonomina_id, and both may be set.
        schema.addConstraint(new ForeignKey("movimientonomina_calculofiniquito_id_fk")
                .onTable("movimientonomina")
                .setColumns("calculofiniquito_id")
                .setRefTable("calculofiniquito")
                .setRefColumns("id")
        );

        // A NULL prestamo_id passes this check.
        schema.addConstraint(new ForeignKey("movimientonominaprestamo_id_fk")
                .onTable("movimientonomina")
                .setColumns("prestamo_id")
                .setRefTable("prestamonomina")
                .setRefColumns("id")
        );

        // A NULL poliza_id passes this check.
        schema.addConstraint(new ForeignKey("calculoimpuestos_poliza_id_fk")
                .onTable("calculoimpuestos")
                .setColumns("poliza_id")
                .setRefTable("poliza")
                .setRefColumns("id")
        );

        // Floor images live in archivo.
        schema.addConstraint(new ForeignKey("pisoventa_imagen_id_fk")
                .onTable("pisoventa")
                .setColumns("imagen_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // Every table must belong to an existing floor, so pisoventa rows come first.
        schema.addConstraint(new ForeignKey("mesaventa_piso_id_fk")
                .onTable("mesaventa")
                .setColumns("piso_id")
                .setRefTable("pisoventa")
                .setRefColumns("id")
        );

        // Table images live in archivo too.
        schema.addConstraint(new ForeignKey("mesaventa_imagen_id_fk")
                .onTable("mesaventa")
                .setColumns("imagen_id")
                .setRefTable("archivo")
                .setRefColumns("id")
        );

        // A terminal is a caja row.
        schema.addConstraint(new ForeignKey("tickettemporal_terminal_id_fk")
                .onTable("tickettemporal")
                .setColumns("terminal_id")
                .setRefTable("caja")
                .setRefColumns("id")
        );

        // A NULL sucursal_id passes this check.
        schema.addConstraint(new ForeignKey("tickettemporal_sucursal_id_fk")
                .onTable("tickettemporal")
                .setColumns("sucursal_id")
                .setRefTable("sucursal")
                .setRefColumns("id")
        );

        // Any persona qualifies, whatever its cliente flag.
        schema.addConstraint(new ForeignKey("tickettemporal_cliente_id_fk")
                .onTable("tickettemporal")
                .setColumns("cliente_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // The address need not belong to cliente_id.
        schema.addConstraint(new ForeignKey("tickettemporal_domicilio_id_fk")
                .onTable("tickettemporal")
                .setColumns("domicilio_id")
                .setRefTable("domicilio")
                .setRefColumns("id")
        );

        // A NULL mesa_id passes this check.
        schema.addConstraint(new ForeignKey("tickettemporal_mesa_id_fk")
                .onTable("tickettemporal")
                .setColumns("mesa_id")
                .setRefTable("mesaventa")
                .setRefColumns("id")
        );

        // The column is named listaprecios_id here, while the target is listaprecio.
        schema.addConstraint(new ForeignKey("tickettemporal_listaprecios_id_fk")
                .onTable("tickettemporal")
                .setColumns("listaprecios_id")
                .setRefTable("listaprecio")
                .setRefColumns("id")
        );

        // A NULL sucursal_id passes this check.
        schema.addConstraint(new ForeignKey("caja_sucursal_id_fk")
                .onTable("caja")
                .setColumns("sucursal_id")
                .setRefTable("sucursal")
                .setRefColumns("id")
        );

        // Links a caja to another caja in the same table.
        schema.addConstraint(new ForeignKey("caja_cajamaestra_id_fk")
                .onTable("caja")
                .setColumns("cajamaestra_id")
                .setRefTable("caja")
                .setRefColumns("id")
        );

        // Each register session row names an existing caja.
        schema.addConstraint(new ForeignKey("ventacaja_caja_id_fk")
                .onTable("ventacaja")
                .setColumns("caja_id")
                .setRefTable("caja")
                .setRefColumns("id")
        );

        // Every movement needs its ventacaja, and this column is indexed below.
        schema.addConstraint(new ForeignKey("ventamovimiento_ventacaja_id_fk")
                .onTable("ventamovimiento")
                .setColumns("ventacaja_id")
                .setRefTable("ventacaja")
                .setRefColumns("id")
        );

        // Indexed below as well, so the persona check uses that index.
        schema.addConstraint(new ForeignKey("ventamovimiento_cliente_id_fk")
                .onTable("ventamovimiento")
                .setColumns("cliente_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // A NULL cobrorealizado_id passes, and this column has no index.
        schema.addConstraint(new ForeignKey("ventamovimiento_cobrorealizado_id_fk")
                .onTable("ventamovimiento")
                .setColumns("cobrorealizado_id")
                .setRefTable("cobrorealizado")
                .setRefColumns("id")
        );

        // Every detail row needs its ventamovimiento.
        schema.addConstraint(new ForeignKey("ventamovimientodetalle_ventamovimiento_id_fk")
                .onTable("ventamovimientodetalle")
                .setColumns("ventamovimiento_id")
                .setRefTable("ventamovimiento")
                .setRefColumns("id")
        );

        // Every detail row needs its venta as well.
        schema.addConstraint(new ForeignKey("ventamovimientodetalle_venta_id_fk")
                .onTable("ventamovimientodetalle")
                .setColumns("venta_id")
                .setRefTable("venta")
                .setRefColumns("id")
        );

        // Every movement names an existing warehouse, and this column has no index.
        schema.addConstraint(new ForeignKey("productomovimiento_almacen_id_fk")
                .onTable("productomovimiento")
                .setColumns("almacen_id")
                .setRefTable("almacenproducto")
                .setRefColumns("id")
        );

        // This column is indexed below.
        schema.addConstraint(new ForeignKey("productomovimiento_producto_id_fk")
                .onTable("productomovimiento")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // A NULL entidad_id passes this check.
        schema.addConstraint(new ForeignKey("productomovimiento_entidad_id_fk")
                .onTable("productomovimiento")
                .setColumns("entidad_id")
                .setRefTable("entidadatributo")
                .setRefColumns("id")
        );

        // Links a movement to a parent movement in the same table.
        schema.addConstraint(new ForeignKey("productomovimiento_padre_id_fk")
                .onTable("productomovimiento")
                .setColumns("padre_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // A NULL ventacaja_id passes, and this column is indexed below.
        schema.addConstraint(new ForeignKey("productomovimiento_ventacaja_id_fk")
                .onTable("productomovimiento")
                .setColumns("ventacaja_id")
                .setRefTable("ventacaja")
                .setRefColumns("id")
        );

        // Indexed below along with fecha.
        schema.addConstraint(new ForeignKey("productomovimientosalida_producto_id_fk")
                .onTable("productomovimientosalida")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // The outgoing movement must exist in productomovimiento.
        schema.addConstraint(new ForeignKey("productomovimientosalida_salida_id_fk")
                .onTable("productomovimientosalida")
                .setColumns("salida_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // The incoming movement must exist in the same table; the two may even be the same row.
        schema.addConstraint(new ForeignKey("productomovimientosalida_entrada_id_fk")
                .onTable("productomovimientosalida")
                .setColumns("entrada_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // Virtual movements need an existing product.
        schema.addConstraint(new ForeignKey("productomovimientovirtual_producto_id_fk")
                .onTable("productomovimientovirtual")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // A NULL entidad_id passes this check.
        schema.addConstraint(new ForeignKey("productomovimientovirtual_entidad_id_fk")
                .onTable("productomovimientovirtual")
                .setColumns("entidad_id")
                .setRefTable("entidadatributo")
                .setRefColumns("id")
        );

        // The warehouse must exist.
        schema.addConstraint(new ForeignKey("productomovimientovirtual_almacen_id_fk")
                .onTable("productomovimientovirtual")
                .setColumns("almacen_id")
                .setRefTable("almacenproducto")
                .setRefColumns("id")
        );

        // A NULL ventacaja_id passes this check.
        schema.addConstraint(new ForeignKey("productomovimientovirtual_ventacaja_id_fk")
                .onTable("productomovimientovirtual")
                .setColumns("ventacaja_id")
                .setRefTable("ventacaja")
                .setRefColumns("id")
        );

        // The entry movement must exist when set.
        schema.addConstraint(new ForeignKey("productomovimientovirtualconsumo_entrada_id_fk")
                .onTable("productomovimientovirtualconsumo")
                .setColumns("entrada_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // The exit movement must exist when set.
        schema.addConstraint(new ForeignKey("productomovimientovirtualconsumo_salida_id_fk")
                .onTable("productomovimientovirtualconsumo")
                .setColumns("salida_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // productoventa is declared later in the list, which the key pass allows.
        schema.addConstraint(new ForeignKey("productomovimientovirtualconsumo_prodventadev_id_fk")
                .onTable("productomovimientovirtualconsumo")
                .setColumns("prodventadev_id")
                .setRefTable("productoventa")
                .setRefColumns("id")
        );

        // Every consumption row names an existing virtual movement.
        schema.addConstraint(new ForeignKey("productomovimientovirtualconsumo_virtual_id_fk")
                .onTable("productomovimientovirtualconsumo")
                .setColumns("virtual_id")
                .setRefTable("productomovimientovirtual")
                .setRefColumns("id")
        );

        // Stock rows need an existing product.
        schema.addConstraint(new ForeignKey("existenciaproducto_producto_id_fk")
                .onTable("existenciaproducto")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // A NULL entidad_id passes this check.
        schema.addConstraint(new ForeignKey("existenciaproducto_entidad_id_fk")
                .onTable("existenciaproducto")
                .setColumns("entidad_id")
                .setRefTable("entidadatributo")
                .setRefColumns("id")
        );

        // The warehouse must exist.
        schema.addConstraint(new ForeignKey("existenciaproducto_almacen_id_fk")
                .onTable("existenciaproducto")
                .setColumns("almacen_id")
                .setRefTable("almacenproducto")
                .setRefColumns("id")
        );
        // Each inventory count is tied to one existing warehouse.
        schema.addConstraint(new ForeignKey("inventario_almacen_id_fk")
                .onTable("inventario")
                .setColumns("almacen_id")
                .setRefTable("almacenproducto")
                .setRefColumns("id")
        );

        // Balance rows need their inventario.
        schema.addConstraint(new ForeignKey("inventariobalance_inventario_id_fk")
                .onTable("inventariobalance")
                .setColumns("inventario_id")
                .setRefTable("inventario")
                .setRefColumns("id")
        );

        // Product rows need their inventario.
        schema.addConstraint(new ForeignKey("inventarioproducto_inventario_id_fk")
                .onTable("inventarioproducto")
                .setColumns("inventario_id")
                .setRefTable("inventario")
                .setRefColumns("id")
        );

        // The product must exist.
        schema.addConstraint(new ForeignKey("inventarioproducto_producto_id_fk")
                .onTable("inventarioproducto")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // A NULL entidad_id passes this check.
        schema.addConstraint(new ForeignKey("inventarioproducto_entidad_id_fk")
                .onTable("inventarioproducto")
                .setColumns("entidad_id")
                .setRefTable("entidadatributo")
                .setRefColumns("id")
        );

        // ajuste_id points at productomovimiento, and a NULL value passes.
        schema.addConstraint(new ForeignKey("inventarioproducto_ajuste_id_fk")
                .onTable("inventarioproducto")
                .setColumns("ajuste_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // Log rows need their inventario.
        schema.addConstraint(new ForeignKey("inventarioregistro_inventario_id_fk")
                .onTable("inventarioregistro")
                .setColumns("inventario_id")
                .setRefTable("inventario")
                .setRefColumns("id")
        );

        // Indexed below, so the key check on ventacaja uses that index.
        schema.addConstraint(new ForeignKey("precorte_ventacaja_id_fk")
                .onTable("precorte")
                .setColumns("ventacaja_id")
                .setRefTable("ventacaja")
                .setRefColumns("id")
        );


        // Indexed below as venta_ventacaja_id_idx.
        schema.addConstraint(new ForeignKey("venta_ventacaja_id_fk")
                .onTable("venta")
                .setColumns("ventacaja_id")
                .setRefTable("ventacaja")
                .setRefColumns("id")
        );

        // As in tickettemporal, terminal_id points at caja.
        schema.addConstraint(new ForeignKey("venta_terminal_id_fk")
                .onTable("venta")
                .setColumns("terminal_id")
                .setRefTable("caja")
                .setRefColumns("id")
        );

        // Indexed below, both alone and as the leading column with folio.
        schema.addConstraint(new ForeignKey("venta_sucursal_id_fk")
                .onTable("venta")
                .setColumns("sucursal_id")
                .setRefTable("sucursal")
                .setRefColumns("id")
        );

        // Any persona qualifies, and the column is indexed below.
        schema.addConstraint(new ForeignKey("venta_cliente_id_fk")
                .onTable("venta")
                .setColumns("cliente_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // The address need not belong to cliente_id.
        schema.addConstraint(new ForeignKey("venta_domicilio_id_fk")
                .onTable("venta")
                .setColumns("domicilio_id")
                .setRefTable("domicilio")
                .setRefColumns("id")
        );

        // A NULL ingreso_id passes this check.
        schema.addConstraint(new ForeignKey("venta_ingreso_id_fk")
                .onTable("venta")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // A NULL mesa_id passes this check.
        schema.addConstraint(new ForeignKey("venta_mesa_id_fk")
                .onTable("venta")
                .setColumns("mesa_id")
                .setRefTable("mesaventa")
                .setRefColumns("id")
        );

        // Refers back to venta itself, so the referenced sale must exist first.
        schema.addConstraint(new ForeignKey("venta_devuelta_id_fk")
                .onTable("venta")
                .setColumns("devuelta_id")
                .setRefTable("venta")
                .setRefColumns("id")
        );

        // Another self reference on venta.
        schema.addConstraint(new ForeignKey("venta_convertida_id_fk")
                .onTable("venta")
                .setColumns("convertida_id")
                .setRefTable("venta")
                .setRefColumns("id")
        );

        // Every line needs its venta, and this column is indexed below.
        schema.addConstraint(new ForeignKey("productoventa_venta_id_fk")
                .onTable("productoventa")
                .setColumns("venta_id")
                .setRefTable("venta")
                .setRefColumns("id")
        );

        // The product must exist.
        schema.addConstraint(new ForeignKey("productoventa_producto_id_fk")
                .onTable("productoventa")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // A NULL movimiento_id passes this check.
        schema.addConstraint(new ForeignKey("productoventa_movimiento_id_fk")
                .onTable("productoventa")
                .setColumns("movimiento_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // A NULL virtual_id passes this check.
        schema.addConstraint(new ForeignKey("productoventa_virtual_id_fk")
                .onTable("productoventa")
                .setColumns("virtual_id")
                .setRefTable("productomovimientovirtual")
                .setRefColumns("id")
        );

        // Links a sale line to a parent line in the same table.
        schema.addConstraint(new ForeignKey("productoventa_padre_id_fk")
                .onTable("productoventa")
                .setColumns("padre_id")
                .setRefTable("productoventa")
                .setRefColumns("id")
        );

        // Links a sale line to another line in the same table.
        schema.addConstraint(new ForeignKey("productoventa_devuelto_id_fk")
                .onTable("productoventa")
                .setColumns("devuelto_id")
                .setRefTable("productoventa")
                .setRefColumns("id")
        );

        // Any persona qualifies as cliente.
        schema.addConstraint(new ForeignKey("ordenservicio_cliente_id_fk")
                .onTable("ordenservicio")
                .setColumns("cliente_id")
                .setRefTable("persona")
                .setRefColumns("id")
        );

        // tipo_id must name an existing tipoordenservicio.
        schema.addConstraint(new ForeignKey("ordenservicio_tipo_id_fk")
                .onTable("ordenservicio")
                .setColumns("tipo_id")
                .setRefTable("tipoordenservicio")
                .setRefColumns("id")
        );

        // A NULL venta_id passes this check.
        schema.addConstraint(new ForeignKey("ordenservicio_venta_id_fk")
                .onTable("ordenservicio")
                .setColumns("venta_id")
                .setRefTable("venta")
                .setRefColumns("id")
        );

        // A NULL ingreso_id passes this check.
        schema.addConstraint(new ForeignKey("ordenservicio_ingreso_id_fk")
                .onTable("ordenservicio")
                .setColumns("ingreso_id")
                .setRefTable("ingreso")
                .setRefColumns("id")
        );

        // Every line needs its order, and this column is indexed below.
        schema.addConstraint(new ForeignKey("productoordenservicio_orden_id_fk")
                .onTable("productoordenservicio")
                .setColumns("orden_id")
                .setRefTable("ordenservicio")
                .setRefColumns("id")
        );

        // The product must exist.
        schema.addConstraint(new ForeignKey("productoordenservicio_producto_id_fk")
                .onTable("productoordenservicio")
                .setColumns("producto_id")
                .setRefTable("producto")
                .setRefColumns("id")
        );

        // A NULL movimiento_id passes this check.
        schema.addConstraint(new ForeignKey("productoordenservicio_movimiento_id_fk")
                .onTable("productoordenservicio")
                .setColumns("movimiento_id")
                .setRefTable("productomovimiento")
                .setRefColumns("id")
        );

        // Indexes run in the last pass. PostgreSQL keeps index names in the same namespace as
        // tables and sequences, so a new index must not reuse any of their names or another
        // index's. A unique index treats NULLs as distinct, so it constrains only rows where every
        // listed column is non-null. All these indexes are built over tables created moments
        // before, so a unique one cannot fail on existing duplicates.
        schema.addIndex(new CreateIndex("producto_codigo_unique_idx", true)
                .onTable("producto")
                .setColumns("codigo")
        );

        // Lookups by codigointerno use this plain index. Together with producto_codigo_unique_idx,
        // every insert into producto and every change to either code column also updates two
        // indexes.
        schema.addIndex(new CreateIndex("producto_codigointerno_idx", false)
                .onTable("producto")
                .setColumns("codigointerno")
        );

        // A unique index that still allows any number of rows with a NULL uuid.
        schema.addIndex(new CreateIndex("ingreso_uuid_unique_idx", true)
                .onTable("ingreso")
                .setColumns("uuid")
        );

        // Supports date-range queries on ingreso. fechaexpedicion is a timestamp, so a range that
        // ends at a bare date stops at midnight of that day.
        schema.addIndex(new CreateIndex("ingreso_fechaexpedicion_idx", false)
                .onTable("ingreso")
                .setColumns("fechaexpedicion")
        );

        // Also serves the check PostgreSQL runs on origen_id when an ingreso id is deleted or
        // changed. destino_id, keyed to the same table, gets no index.
        schema.addIndex(new CreateIndex("cfdirelacionadoingreso_origen_id_idx", false)
                .onTable("cfdirelacionadoingreso")
                .setColumns("origen_id")
        );

        // destinouuid is matched by value, with no key to ingreso.uuid, so this index is what
        // serves lookups by related uuid.
        schema.addIndex(new CreateIndex("cfdirelacionadoingreso_destinouuid_idx", false)
                .onTable("cfdirelacionadoingreso")
                .setColumns("destinouuid")
        );

        // Follows the same rule as ingreso: uuid is unique among egreso rows that have one. The
        // two tables are checked apart, so an egreso may share a uuid with an ingreso.
        schema.addIndex(new CreateIndex("egreso_uuid_unique_idx", true)
                .onTable("egreso")
                .setColumns("uuid")
        );

        // The egreso counterpart of ingreso_fechaexpedicion_idx, with the same midnight rule for
        // bare dates.
        schema.addIndex(new CreateIndex("egreso_fechaexpedicion_idx", false)
                .onTable("egreso")
                .setColumns("fechaexpedicion")
        );

        // Serves lookups and key checks on origen_id; destino_id stays unindexed here as well.
        schema.addIndex(new CreateIndex("cfdirelacionadoegreso_origen_id_idx", false)
                .onTable("cfdirelacionadoegreso")
                .setColumns("origen_id")
        );

        // Lookups by the related egreso's uuid go through this index.
        schema.addIndex(new CreateIndex("cfdirelacionadoegreso_destinouuid_idx", false)
                .onTable("cfdirelacionadoegreso")
                .setColumns("destinouuid")
        );

        // A second rvoe row with the same clave is rejected. iedu.rvoe is varchar(64) text with no
        // key, so it is not checked against these claves.
        schema.addIndex(new CreateIndex("rvoe_clave_unique", true)
                .onTable("rvoe")
                .setColumns("clave")
        );

        // Enforces one alumno per curp within a persona.
        schema.addIndex(new CreateIndex("alumno_curp_persona_id_unique", true)
                .onTable("alumno")
                .setColumns("curp", "persona_id")
        );

        // Each account code may appear only once, so importing a plan with a repeated cuenta fails
        // at the second occurrence. A NULL cuenta escapes the check.
        schema.addIndex(new CreateIndex("cuentacontable_cuenta_unique", true)
                .onTable("cuentacontable")
                .setColumns("cuenta")
        );

        // Makes a poliza number unique only within its year, period and type.
        schema.addIndex(new CreateIndex("poliza_unique", true)
                .onTable("poliza")
                .setColumns("ejercicio", "periodo", "tipo", "numero")
        );

        // Covers the three columns that cfdicanceladonomina uses to name a payroll run. With anio
        // as the leading column, it serves filters on anio alone, on anio and periodo, or on all
        // three.
        schema.addIndex(new CreateIndex("cfdicanceladonomina_calculo_idx", false)
                .onTable("cfdicanceladonomina")
                .setColumns("anio", "periodo", "periodicidad")
        );

        // Enforces one row per employee, version and year.
        schema.addIndex(new CreateIndex("vacaciones_empleado_version_anio_idx", true)
                .onTable("vacaciones")
                .setColumns("empleado_id", "version", "anio")
        );

        // metadatocalculonomina has no primary key. This plain index on calculo and calculo_id is
        // its only index, and it does not block duplicates.
        schema.addIndex(new CreateIndex("metadatocalculonomina_calculo", false)
                .onTable("metadatocalculonomina")
                .setColumns("calculo", "calculo_id")
        );

        schema.addIndex(new CreateIndex("rolasistencia_fecha_idx", false)
                .onTable("asistencia")
                .setColumns("fecha")
        );

        // Rows where empleado_id or fecha is NULL are not compared, so several such rows may
        // coexist.
        schema.addIndex(new CreateIndex("rolasistencia_empleado_fecha_unique", true)
                .onTable("rolasistencia")
                .setColumns("empleado_id", "fecha")
        );

        schema.addIndex(new CreateIndex("asistencia_fecha_idx", false)
                .onTable("rolasistencia")
                .setColumns("fecha")
        );

        // Follows the same NULL rule as the rolasistencia pair: only rows with both empleado_id
        // and fecha set are held to one per day.
        schema.addIndex(new CreateIndex("asistencia_empleado_fecha_unique", true)
                .onTable("asistencia")
                .setColumns("empleado_id", "fecha")
        );

        // Not unique, unlike the asistencia and rolasistencia pairs.
        schema.addIndex(new CreateIndex("tiempoextra_empleado_fecha_idx", false)
                .onTable("tiempoextra")
                .setColumns("empleado_id", "fecha")
        );

        // Covers the ventacaja_id key column. Finding a ventacaja's movements, and the key check
        // when a ventacaja row is deleted, then avoid a full scan.
        schema.addIndex(new CreateIndex("ventamovimiento_ventacaja_id_idx", false)
                .onTable("ventamovimiento")
                .setColumns("ventacaja_id")
        );

        // Lookups by client and the persona key check both use this index.
        schema.addIndex(new CreateIndex("ventamovimiento_cliente_id_idx", false)
                .onTable("ventamovimiento")
                .setColumns("cliente_id")
        );

        // Serves product lookups and the producto key check. almacen_id, entidad_id and padre_id
        // are keyed but have no index.
        schema.addIndex(new CreateIndex("productomovimiento_producto_id_idx", false)
                .onTable("productomovimiento")
                .setColumns("producto_id")
        );

        schema.addIndex(new CreateIndex("productomovimiento_ventacaja_id_idx", false)
                .onTable("productomovimiento")
                .setColumns("ventacaja_id")
        );

        schema.addIndex(new CreateIndex("productomovimiento_fecha_idx", false)
                .onTable("productomovimiento")
                .setColumns("fecha")
        );

        // tipo is free text, so this index speeds equality filters on it but does not limit its
        // values.
        schema.addIndex(new CreateIndex("productomovimiento_tipo_idx", false)
                .onTable("productomovimiento")
                .setColumns("tipo")
        );

        // producto_id is indexed, but salida_id and entrada_id are not. Key checks on deleting a
        // productomovimiento therefore scan this table.
        schema.addIndex(new CreateIndex("productomovimientosalida_producto_id_idx", false)
                .onTable("productomovimientosalida")
                .setColumns("producto_id")
        );

        schema.addIndex(new CreateIndex("productomovimientosalida_fecha_idx", false)
                .onTable("productomovimientosalida")
                .setColumns("fecha")
        );

        // Covers the ventacaja key column in precorte.
        schema.addIndex(new CreateIndex("precorte_ventacaja_id_idx", false)
                .onTable("precorte")
                .setColumns("ventacaja_id")
        );

        // Not unique, so this speeds lookups by sucursal and folio without blocking duplicates.
        schema.addIndex(new CreateIndex("venta_sucursal_folio_idx", false)
                .onTable("venta")
                .setColumns("sucursal_id", "folio")
        );

        // Matches venta_ventacaja_id_fk, so the key check on ventacaja and lookups by ventacaja
        // use an index.
        schema.addIndex(new CreateIndex("venta_ventacaja_id_idx", false)
                .onTable("venta")
                .setColumns("ventacaja_id")
        );

        // Overlaps venta_sucursal_folio_idx, whose leading column is also sucursal_id.
        schema.addIndex(new CreateIndex("venta_sucursal_id_idx", false)
                .onTable("venta")
                .setColumns("sucursal_id")
        );

        // Serves venta_cliente_id_fk and lookups by client.
        schema.addIndex(new CreateIndex("venta_cliente_id_idx", false)
                .onTable("venta")
                .setColumns("cliente_id")
        );

        // With this index, finding the rows that point at a given venta through devuelta_id does
        // not scan the whole table.
        schema.addIndex(new CreateIndex("venta_devuelta_id_idx", false)
                .onTable("venta")
                .setColumns("devuelta_id")
        );

        // Does the same for convertida_id.
        schema.addIndex(new CreateIndex("venta_convertida_id_idx", false)
                .onTable("venta")
                .setColumns("convertida_id")
        );

        // Serves the venta key on sale lines.
        schema.addIndex(new CreateIndex("productoventa_venta_id_idx", false)
                .onTable("productoventa")
                .setColumns("venta_id")
        );

        // Serves the producto key on sale lines.
        schema.addIndex(new CreateIndex("productoventa_producto_id_idx", false)
                .onTable("productoventa")
                .setColumns("producto_id")
        );

        // Serves the productomovimiento key on sale lines.
        schema.addIndex(new CreateIndex("productoventa_movimiento_id_idx", false)
                .onTable("productoventa")
                .setColumns("movimiento_id")
        );

        // padre_id and devuelto_id, the two self references on productoventa, are left without an
        // index.
        schema.addIndex(new CreateIndex("productoventa_virtual_id_idx", false)
                .onTable("productoventa")
                .setColumns("virtual_id")
        );

        // Serves the order key on service lines.
        schema.addIndex(new CreateIndex("productoordenservicio_orden_id_idx", false)
                .onTable("productoordenservicio")
                .setColumns("orden_id")
        );

        // Serves the producto key on service lines.
        schema.addIndex(new CreateIndex("productoordenservicio_producto_id_idx", false)
                .onTable("productoordenservicio")
                .setColumns("producto_id")
        );

        // All three keyed columns of productoordenservicio are indexed, while entidad_id has
        // neither a key nor an index.
        schema.addIndex(new CreateIndex("productoordenservicio_movimiento_id_idx", false)
                .onTable("productoordenservicio")
                .setColumns("movimiento_id")
        );

        // inicializar secuencias
        for (final Sequence sequence : schema.getSequences()) {
            // Sequences run before tables, so no later DDL can refer to a sequence that does not
            // yet exist.
            DbConnections.execute(connection, sequence.toSql());
        }

        // Each table's primary key is set on the CreateTable object itself, through
        // PrimaryKeyColumn or setPrimaryKey. That puts it in this pass, before any foreign key
        // needs it as a target.
        for (final CreateTable table : schema.getTables()) {
            DbConnections.execute(connection, table.toSql());
        }

        // inicializar llaves externas
        for (final Constraint constraint : schema.getConstraints()) {
            // Keys run only after all tables exist, since many point forward to tables declared
            // later in this method.
            DbConnections.execute(connection, constraint.toSql());
        }

        // inicializar indices
        for (final CreateIndex index : schema.getIndexes()) {
            // Indexes run last, over tables that are still empty.
            DbConnections.execute(connection, index.toSql());
        }
    }

    /**
     * Writes the first configuration values for a new company through empresaDataContext's store,
     * not through the connection used for the DDL. The keys are literal codes, so changing one
     * writes a different entry.
     */
    private void seedConfiguracion(final EmpresaDto empresaDto) {
        // Fetched from the injected context on each call. If the field was never injected, this
        // line throws NullPointerException after every table, key and index already exists.
        final PropertyStore store = this.empresaDataContext.configuracionDao();

        // A fixed literal, written the same for every company.
        store.setString("__000__", "4.7001");
        // Copied from the DTO with no null or length check. persona.rfc's 15-character limit does
        // not apply here, since configuracion.valor is text.
        store.setString("__004__", empresaDto.getRfc());
        // The same nombre also replaces $$SUEMPRESA$$ in both templates below.
        store.setString("__003__", empresaDto.getNombre());
        // The $$SERIE and $$FOLIO tokens are stored literally; nothing here replaces them. A null
        // alias becomes the text "null" in these subjects, because Java string concatenation
        // renders null that way.
        store.setString("__061__", empresaDto.getAlias() + " - Envio de CFDI $$SERIE $$FOLIO");
        // The Java compiler turns the escape into the letter Ó, so the stored subject holds that
        // letter, not the six-character escape.
        store.setString("__063__", empresaDto.getAlias() + " - CANCELACI\u00d3N de CFDI $$SERIE $$FOLIO");

        // A relative path, resolved against the JVM's working directory rather than the location
        // of the code.
        final File base = new File("data/global/");
        // Each template is read fresh on every call. A missing file makes readFileText print a
        // trace and return null, and seeding continues.
        String plantillaEnvio = readFileText(new File(base, "plantilla_correo.html"));
        // Read the same way, so the two files succeed or fail independently.
        String plantillaCancelacion = readFileText(new File(base, "plantilla_correo_cancelacion.html"));
        // A template that could not be read stays null and is stored as null. Otherwise every
        // occurrence of $$SUEMPRESA$$, not just the first, becomes the company name.
        if (plantillaEnvio != null) {
            // StringUtils.replace returns the text unchanged when the replacement is null, so a
            // company with a null nombre keeps the placeholder in its template.
            plantillaEnvio = StringUtils.replace(plantillaEnvio, "$$SUEMPRESA$$", empresaDto.getNombre());
        }
        if (plantillaCancelacion != null) {
            plantillaCancelacion = StringUtils.replace(plantillaCancelacion, "$$SUEMPRESA$$", empresaDto.getNombre());
        }
        // setString is called even when the template is null.
        store.setString("__278__", plantillaEnvio);
        store.setString("__380__", plantillaCancelacion);
        // Another fixed literal, the same for every company.
        store.setString("__031__", "Periodo");
    }

    /**
     * Returns the whole file decoded with the JVM default charset. If the file is missing or
     * unreadable it prints the stack trace and returns null, so callers must handle null; it never
     * throws IOException.
     */
    private String readFileText(final File file) {
        try {
            // Reads the whole file into one String at once, with no size limit. Because the
            // default charset can differ between machines, the same template file can decode
            // differently on each.
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            // The trace goes to standard error; the caller learns of the failure only through the
            // null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the key from the volume serial of the machine the process runs on. The same volume
     * always gives the same key, and a different serial almost always gives a different one. The
     * serial is read and hashed only on the first call; later calls return the cached result.
     */
    @Override
    public byte[] getSchemaKey() {

        // generar llaves
        if (this.cachedKey == null) {
            // If this returns null, toCharArray below throws NullPointerException and cachedKey
            // stays null, so the next call tries again. Concurrent first calls may each run the
            // whole derivation.
            final String serial = SystemIdentifiers.getOsId();
            // factor starts at 1 and is multiplied by every nonzero digit of the serial. Zeros are
            // skipped so that a single 0 cannot drop the product to 0. Example: digits 7, 3, 0, 5
            // give 7 * 3 * 5 = 105. A serial with no nonzero digit leaves factor at 1.
            int factor = 1;
            // Letters and other non-digit characters leave factor unchanged; only digits count.
            for (final char c : serial.toCharArray()) {
                // Character.isDigit also accepts digits from other scripts, such as Arabic-Indic
                // ones, and getNumericValue gives their value, so they count like 0 to 9.
                if (Character.isDigit(c)) {
                    final int numeric = Character.getNumericValue(c);
                    if (numeric > 0) {
                        // int multiplication wraps on overflow. Ten 9s give 9^10 = 3486784401,
                        // which wraps to -808182895. A negative or zero factor skips the halving
                        // loop and makes the hash loop run no times, so MD5 runs once.
                        factor = factor * numeric;
                    }
                }
            }

            // Halving with integer division caps the round count at 1000 or less. Example: digits
            // 9, 9, 8, 7 give 4536, then 2268, 1134 and 567, which ends the loop.
            while (factor > 1000) {
                // Stops as soon as factor is 1000 or less: 1000 stays 1000, 1001 becomes 500 and
                // 2001 becomes 1000.
                factor /= 2;
            }

            // The serial is hashed once before the loop and factor more times inside it, so MD5
            // runs factor + 1 times in all. That is 106 runs for a factor of 105 and 568 for a
            // factor of 567. Changing the digit rule, the cap or this count gives a different key
            // for the same volume.
            String hash = EncryptionUtils.getMd5(serial);
            // A factor of 1, which is what remains when the serial has no nonzero digit, gives two
            // MD5 runs in all.
            for (int t = 0; t < factor; t++) {
                // Each round hashes the previous round's String result, not raw bytes.
                hash = EncryptionUtils.getMd5(hash);
            }

            // The key is the first 16 characters of the final digest, turned into bytes with the
            // platform default charset.
            this.cachedKey = hash.substring(0, 16).getBytes();
        }

        // The cached array itself is returned, not a copy. A caller that writes into it changes
        // the key every later call on this instance sees.
        return this.cachedKey;
    }

    /**
     * Runs a Groovy script with two variables bound: schema, the company schema name for the
     * current connection provider's id, and jdbcTemplate. It returns the value of the script's
     * last expression. Each call builds a fresh Binding and shell, so nothing a script defines
     * carries over to the next call. A syntax error surfaces as Groovy's
     * CompilationFailedException, and anything the script throws passes through unchanged.
     */
    @Override
    public Object findEjercicioByClave(final String source) {

        // Only the two variables set below are predefined. Groovy raises MissingPropertyException
        // for any other name the script reads without assigning it first.
        final Binding binding = new Binding();
        // Uses the same buildEmpresaSchema as setSearchPath, so the name a script sees matches the
        // schema initSchema filled. Here it comes from the connection provider's id rather than
        // from an EmpresaDto. This method sets no search path.
        binding.setVariable("schema", Query.buildEmpresaSchema(getConnectionProvider().getId()));
        // getJdbcTemplate comes from BaseQueryDao. Because no search path is set here, a script
        // can count on reaching the company's tables only by qualifying names with the schema
        // variable.
        binding.setVariable("jdbcTemplate", getJdbcTemplate());

        // A new shell compiles the source into a fresh class on every call, and compiled scripts
        // are not cached between calls.
        final GroovyShell groovyShell = new GroovyShell(binding);

        // The value is returned without conversion, so callers must check its type themselves.
        return groovyShell.evaluate(source);
    }
}
