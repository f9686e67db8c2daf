/*
 * Gives each database update a shared toolkit: service lookups from the Spring context, and
 * runners that record failures instead of throwing. It adds schema helpers that check
 * information_schema or pg_catalog before altering, plus helpers that download formulas and
 * templates or seed payroll concepts. Subclasses write applyGlobalChanges and applyCompanyChanges
 * with these; the final lifecycle methods drive them and report through the listener. setUpdates
 * must be called before commit, rollback or reset, since each calls getListener().onMessage. One
 * errors list serves every call on an instance, and nothing here clears it.
 */
package com.belnovio.cofac.migration;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowMapper;

/**
 * Base of one versioned database update: applyGlobalChanges runs once (commit), then
 * applyCompanyChanges runs for every company schema (rollback), and reset vacuums the schemas when
 * isDone says so. Failures are kept in getErrors instead of thrown, so one bad statement or company
 * does not stop the rest.
 */
public abstract class DatabaseUpdate implements SchemaTaskContract {

    protected static final Log logger = LogFactory.getLog(DatabaseUpdate.class);

    private final ApplicationContext context;
    private final BigDecimal version;
    /**
     * getErrors hands out this same list, not a copy, so callers see later additions and can
     * change it.
     */
    private final List<Exception> errors = new ArrayList<>();
    /**
     * Null until setUpdates; inside the lifecycle try blocks a missing listener shows up as
     * NullPointerExceptions in errors rather than as a throw.
     */
    private Notifier listener;

    protected DatabaseUpdate(BigDecimal version, ApplicationContext context) {
        this.version = version;
        this.context = context;
    }

    @Override
    public BigDecimal getVersion() {
        return version;
    }

    public void setUpdates(Notifier listener) {
        this.listener = listener;
    }

    @Override
    public Notifier getListener() {
        return listener;
    }

    @Override
    public List<Exception> getErrors() {
        return errors;
    }

    /**
     * A required update forces a backup before the pending updates run.
     */
    @Override
    public boolean isRequired() {
        return true;
    }

    /**
     * True when the schemas must be vacuumed (reset) after the update.
     */
    @Override
    public boolean isDone() {
        return false;
    }

    protected ApplicationContext getContext() {
        return context;
    }

    /**
     * Each call fetches the bean from the context again; nothing is cached on the instance.
     */
    protected DataAccess getSystemService() {
        return context.getBean(DataAccess.class);
    }

    /**
     * Returns the same bean as getSystemService, but every helper here calls getSystemService
     * directly, so overriding only this method changes none of them.
     */
    protected DataAccess getGlobalService() {
        return getSystemService();
    }

    protected CatalogoDao getTableService() {
        return context.getBean(CatalogoDao.class);
    }

    protected RecordService getUpdateService() {
        return context.getBean(RecordService.class);
    }

    protected AppService getFormulaService() {
        return context.getBean(AppService.class);
    }

    /**
     * Delegates to getFormulaService, so overriding that method also changes what this returns.
     */
    protected AppService getCompanyService() {
        return getFormulaService();
    }

    protected ObjectMapper getObjectMapper() {
        return context.getBean(ObjectMapper.class);
    }

    protected DataSource getDataSource() {
        return context.getBean(DataSource.class);
    }

    /**
     * Runs the statement as written; a failure is recorded, not thrown.
     */
    protected void executeSql(String sql) {
        try {
            // Logging before running places a failing statement in the log right next to its
            // error.
            logger.debug(sql);
            getSystemService().deleteCodigoPostalEntry(sql);
        } catch (Exception e) {
            errors.add(e);
            logger.error("executeSql", e);
        }
    }

    /**
     * Nothing is returned, so callers learn of a failure only through getErrors.
     */
    protected void execute(Query query) {
        try {
            getSystemService().runUpdate(query);
        } catch (Exception e) {
            errors.add(e);
            logger.error("execute", e);
        }
    }

    /**
     * On failure the result is an empty immutable list: callers can iterate it without a null
     * check but cannot add to it.
     */
    protected <T> List<T> queryList(Query query, RowMapper<T> rowMapper) {
        try {
            return getSystemService().queryList(query, rowMapper);
        } catch (Exception e) {
            errors.add(e);
            logger.error("queryList", e);
        }
        return Collections.emptyList();
    }

    /**
     * Null comes back both on failure and when the service itself returns null; only getErrors
     * tells them apart.
     */
    protected <T> T queryOne(Query query, RowMapper<T> rowMapper) {
        try {
            return getSystemService().queryOne(query, rowMapper);
        } catch (Exception e) {
            errors.add(e);
            logger.error("queryOne", e);
        }
        return null;
    }

    /**
     * Returns 0 on failure, so the *Exists checks report false when their catalog query fails.
     */
    protected int queryCount(Query query) {
        try {
            return getSystemService().queryInt(query);
        } catch (Exception e) {
            errors.add(e);
            logger.error("queryCount", e);
        }
        return 0;
    }

    /**
     * Returns true once the ALTER was issued, even if executeSql then recorded an error. A failed
     * existence check reads as absent, so the ALTER is tried anyway. The definition is appended
     * verbatim: ("s1","factura","folio","integer not null default 0") gives alter table s1.factura
     * add column folio integer not null default 0.
     */
    protected boolean addColumnIfMissing(String schema, String table, String name, String definition) {
        if (!columnExists(schema, table, name)) {
            executeSql("alter table " + schema + "." + table + " add column " + name + " " + definition);
            return true;
        }
        return false;
    }

    /**
     * A failed existence check reads as absent, so nothing is dropped and false is returned.
     */
    protected boolean dropColumnIfExists(String schema, String table, String name) {
        if (columnExists(schema, table, name)) {
            executeSql("alter table " + schema + "." + table + " drop column " + name);
            return true;
        }
        return false;
    }

    protected boolean dropConstraintIfExists(String schema, String table, String name) {
        if (constraintExists(schema, table, name)) {
            executeSql("alter table " + schema + "." + table + " drop constraint " + name);
            return true;
        }
        return false;
    }

    /**
     * Renames only when the old column exists and the new one does not, so a second run does
     * nothing.
     */
    protected boolean renameColumnIfExists(String schema, String table, String oldName, String newName) {
        if (columnExists(schema, table, oldName) && !columnExists(schema, table, newName)) {
            executeSql("alter table " + schema + "." + table + " rename column " + oldName + " to " + newName);
            return true;
        }
        return false;
    }

    /**
     * Schema and table use plain equality, while the column name goes through ilikeEq; any count
     * above zero means present.
     */
    protected boolean columnExists(String schema, String table, String column) {
        Query query = Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", schema))
                .add(Restrictions.eq("e.table_name", table))
                .add(Restrictions.ilikeEq("e.column_name", column));
        return queryCount(query) > 0;
    }

    protected boolean constraintExists(String schema, String table, String constraint) {
        Query query = Query.select("information_schema", "table_constraints as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", schema))
                .add(Restrictions.eq("e.table_name", table))
                .add(Restrictions.ilikeEq("e.constraint_name", constraint));
        return queryCount(query) > 0;
    }

    /**
     * information_schema has no view of indexes, so PostgreSQL's pg_indexes is used, with its own
     * column names schemaname, tablename and indexname.
     */
    protected boolean indexExists(String schema, String table, String index) {
        Query query = Query.select("pg_catalog", "pg_indexes as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.schemaname", schema))
                .add(Restrictions.eq("e.tablename", table))
                .add(Restrictions.ilikeEq("e.indexname", index));
        return queryCount(query) > 0;
    }

    /**
     * information_schema.tables also lists views, so a view with this name counts as an existing
     * table.
     */
    protected boolean tableExists(String schema, String table) {
        Query query = Query.select("information_schema", "tables as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_schema", schema))
                .add(Restrictions.ilikeEq("e.table_name", table));
        return queryCount(query) > 0;
    }

    /**
     * The column's data_type as information_schema reports it ("text", "timestamp without time
     * zone"...), or null when the column is not there.
     */
    protected String getColumnType(String schema, String table, String column) {
        Query query = Query.select("information_schema", "columns as e")
                .setProjection(Projections.property("e.data_type"))
                .add(Restrictions.eq("e.table_schema", schema))
                .add(Restrictions.eq("e.table_name", table))
                .add(Restrictions.ilikeEq("e.column_name", column));
        // The lambda reads the single projected column; if several rows match, only the first is
        // returned.
        List<String> types = queryList(query, (rs, i) -> rs.getString(1));
        return types.isEmpty() ? null : types.get(0);
    }

    /**
     * commit: the global part, once.
     */
    @Override
    public final void commit() {
        // Catching here keeps a failing global change from escaping commit; its error joins the
        // same list the company part uses.
        try {
            getListener().onMessage("Aplicando actualizaci\u00f3n global...");
            applyGlobalChanges();
        } catch (Exception e) {
            errors.add(e);
            logger.error("applyGlobalChanges", e);
        }
    }

    /**
     * rollback: the company part, for every company in list order, each one with its tenant set.
     */
    @Override
    public final void rollback() {
        // The company list is read once, before the loop, so a company added during the run is not
        // updated.
        List<EmpresaDto> empresas = getSystemService().listEmpresas();
        AppContext tenant = context.getBean(AppContext.class);
        for (int i = 0; i < empresas.size(); i++) {
            EmpresaDto empresa = empresas.get(i);
            // Paired with endIsolatedCall in finally, so a failing company never leaves its tenant
            // active for the next one.
            tenant.startIsolatedCall(empresa.getId());
            try {
                // The count is 1-based: with 3 companies, the first message starts with "1 de 3".
                getListener().onMessage((i + 1) + " de " + empresas.size() + ". Actualizando " + empresa.getAlias() + "...");
                applyCompanyChanges(empresa, Query.buildEmpresaSchema(empresa.getId()));
            } catch (Exception e) {
                errors.add(e);
                logger.error("applyCompanyChanges", e);
            } finally {
                tenant.endIsolatedCall();
            }
        }
    }

    /**
     * Runs one company's part directly, without tenant switching, progress messages or error
     * capture, so exceptions from applyCompanyChanges reach the caller.
     */
    @Override
    public final void execute(EmpresaDto empresa) {
        applyCompanyChanges(empresa, Query.buildEmpresaSchema(empresa.getId()));
    }

    /**
     * reset: vacuums every company schema through vacuumSchema. Autocommit is on meanwhile because
     * PostgreSQL rejects VACUUM inside a transaction block.
     */
    @Override
    public final void reset() {
        List<EmpresaDto> empresas = getSystemService().listEmpresas();
        // One connection serves every company and is closed by try-with-resources when the loop
        // ends; failing to open it skips the whole loop and records the error.
        try (Connection connection = getDataSource().getConnection()) {
            connection.setAutoCommit(true);
            for (EmpresaDto empresa : empresas) {
                try {
                    getListener().onMessage("Ejecutando limpieza para: " + empresa.getAlias() + "...");
                    // A failing schema is recorded and the loop moves on to the next company.
                    vacuumSchema(connection, Query.buildEmpresaSchema(empresa.getId()));
                } catch (Exception e) {
                    errors.add(e);
                    logger.error("vacuumSchema", e);
                }
            }
        } catch (SQLException e) {
            errors.add(e);
            logger.error("reset", e);
        }
    }

    /**
     * Errors are recorded, not thrown.
     */
    protected void executeStatement(Connection connection, String statement) {
        // The Statement is closed after each run, while the connection stays open for the caller's
        // next statement.
        try (Statement st = connection.createStatement()) {
            st.executeUpdate(statement);
        } catch (SQLException e) {
            errors.add(e);
            logger.error("executeStatement", e);
        }
    }

    protected abstract void applyGlobalChanges();

    protected abstract void applyCompanyChanges(EmpresaDto empresa, String schema);

    /**
     * Runs through executeStatement on the shared connection; subclasses whose isDone is true
     * override it.
     */
    protected void vacuumSchema(Connection connection, String schema) {
        // The default ignores schema; VACUUM ANALYZE without a table processes every table the
        // connection's user may vacuum, and reset issues it once per company.
        executeStatement(connection, "VACUUM ANALYZE");
    }

    /**
     * Global maintenance: refreshes the planner statistics of the database.
     */
    protected void runGlobalMaintenance() {
        // Opens its own connection with autocommit on, for the same VACUUM rule reset follows, and
        // closes it after the single statement.
        try (Connection connection = getDataSource().getConnection()) {
            connection.setAutoCommit(true);
            executeStatement(connection, "VACUUM ANALYZE");
        } catch (SQLException e) {
            errors.add(e);
            logger.error("runGlobalMaintenance", e);
        }
    }

    /**
     * Step hooks: empty by default; subclasses may override them.
     */
    protected void onAfterStep1() {
    }

    protected void onAfterStep2() {
    }

    protected void onAfterStep3() {
    }

    protected void onAfterStep4() {
    }

    protected void onBeforeStep2() {
    }

    protected void onBeforeStep3() {
    }

    protected void onBeforeStep4() {
    }

    protected void onBeforeStep5() {
    }

    protected void addPayrollFormulaUpdate() {
        updateFormula("Nomina", "nomina:", "Actualizando f\u00f3rmula para el c\u00e1lculo de n\u00f3mina...");
    }

    protected void addAsimilablesFormulaUpdate() {
        updateFormula("Asimilables", "asimilables:", "Actualizando f\u00f3rmula para el c\u00e1lculo de asimilables...");
    }

    protected void addFinalSettlementFormulaUpdate() {
        updateFormula("Finiquito", "finiquito:", "Actualizando f\u00f3rmula para el c\u00e1lculo de finiquito...");
    }

    protected void addSeveranceFormulaUpdate() {
        updateFormula("Aguinaldo", "aguinaldo:", "Actualizando f\u00f3rmula para el c\u00e1lculo de aguinaldo...");
    }

    /**
     * Failures go only to the listener, not to errors.
     */
    private void updateFormula(String tipo, String nombre, String msg) {
        try {
            getListener().onMessage(msg);
            // downloadFormula fetches the text by tipo and setText stores it under nombre; for
            // example, tipo "Nomina" is stored under "nomina:".
            getSystemService().setText(nombre, getFormulaService().downloadFormula(tipo));
        } catch (Exception e) {
            // The exception itself is dropped, neither logged nor added to errors; this message is
            // the only trace.
            getListener().onMessage("Error durante la actualizaci\u00f3n de la f\u00f3rmula de " + tipo + ", actualizaci\u00f3n manual requerida");
        }
    }

    protected void addQuotationTemplate() {
        updateTemplate("Cotizacion", CodeConstants.DEF_COTIZACION, "Descargando plantilla pdf predeterminada para cotizaciones ...");
    }

    protected void addCfdiTemplate() {
        updateTemplate("Cfdi", CodeConstants.DEF_CFDI, "Descargando plantilla pdf predeterminada para cfdi's ...");
    }

    protected void addPayrollTemplate() {
        updateTemplate("Nomina", "Def_N\u00f3mina", "Descargando plantilla pdf predeterminada para n\u00f3mina ...");
    }

    protected void addRetentionTemplate() {
        updateTemplate("Retenciones", "Def_Retenciones", "Descargando plantilla pdf predeterminada para retenciones ...");
    }

    private void updateTemplate(String tipo, String nombre, String msg) {
        try {
            getListener().onMessage(msg);
            // The key is built by CodeConstants.join from a fixed prefix and the template name;
            // for example, tipo "Retenciones" is stored with name "Def_Retenciones".
            getSystemService().setText(CodeConstants.join("__136__", nombre), getFormulaService().downloadTemplate(tipo));
        } catch (Exception e) {
            getListener().onMessage("Error durante la actualizaci\u00f3n de la plantilla pdf predeterminada para " + tipo + ", actualizaci\u00f3n manual requerida");
        }
    }

    /**
     * Perceptions and deductions saved through these five-argument methods are never virtual;
     * capturable and both SAT values are passed through unchanged.
     */
    protected void addPerception(String clave, String descripcion, boolean capturable, String satClave, String satDescripcion) {
        saveConceptIfAbsent("Percepcion", clave, descripcion, false, capturable, satClave, satDescripcion);
    }

    protected void addDeduction(String clave, String descripcion, boolean capturable, String satClave, String satDescripcion) {
        saveConceptIfAbsent("Deduccion", clave, descripcion, false, capturable, satClave, satDescripcion);
    }

    /**
     * A virtual deduction: saved with an empty SAT key and description.
     */
    protected void addDeduction(String clave, String descripcion, boolean capturable) {
        saveConceptIfAbsent("Deduccion", clave, descripcion, true, capturable, "", "");
    }

    /**
     * Looks up by clave and tipo together; an existing concept is left as it is.
     */
    private void saveConceptIfAbsent(String tipo, String clave, String descripcion, boolean virtual, boolean capturable, String satClave, String satDescripcion) {
        // Matching clave and tipo together lets the same clave exist once as Percepcion and once
        // as Deduccion.
        ConceptoNominaDto found = getSystemService().findConceptoNomina(
                FilterFactory.toList(new Filter[]{FilterFactory.eq("e.clave", clave), FilterFactory.eq("e.tipo", tipo)}));
        // A second call with the same clave and tipo finds the row and saves nothing, so an update
        // can be rerun without duplicating concepts.
        if (found == null) {
            ConceptoNominaDto concepto = new ConceptoNominaDto();
            concepto.setClave(clave);
            concepto.setDescripcion(descripcion);
            concepto.setTipo(tipo);
            concepto.setVirtual(virtual);
            concepto.setCapturable(capturable);
            concepto.setSatClave(satClave);
            concepto.setSatDescripcion(satDescripcion);
            getSystemService().saveConceptoNomina(concepto);
        }
    }
}
