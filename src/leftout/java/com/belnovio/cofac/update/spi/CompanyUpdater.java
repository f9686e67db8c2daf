/*
 * Base class for database update steps: a subclass supplies applyGlobalUpdate and applyToSchema,
 * and the final methods applyGlobal, applyToCompanies and vacuumDatabase drive them, first for the
 * whole database, then once per company schema. Services are looked up in the Spring
 * ApplicationContext and mostly cached in fields after the first lookup. Failures in statements,
 * queries and per-company work are caught, logged and added to one shared errors list instead of
 * being thrown, so a run goes on past a bad company and callers read getErrors afterwards. The
 * schema checks query information_schema and pg_catalog, so ALTER statements are sent only when
 * the target state is not already there. setListener should be called before the apply and vacuum
 * methods, since progress messages go through getListener with no null check.
 */
package com.belnovio.cofac.update.spi;

import com.belnovio.cofac.downloads.CfdiServices;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.main.logging.LogAppender;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.ReservedNameTokens;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowMapper;

public abstract class CompanyUpdater implements UpdateStep {

    protected final static Logger logger = Logger.getLogger(CompanyUpdater.class);

    /**
     * Source for every service lookup; it must be non-null, because the constructor uses it at
     * once.
     */
    ApplicationContext context;
    private AppContext tenantContext;
    private ConfigService nominaService;
    private CrudFacade progressReporter;
    private DataService settingsService;
    private DataSource dataSource;
    LogAppender listener;
    /**
     * Version this step brings the database to; applyToCompanies also writes it under a fixed key
     * after each company.
     */
    private BigDecimal version;
    /**
     * Holds every caught exception from all methods; getErrors returns this same list, so callers
     * also see later additions.
     */
    private List<Exception> errors;

    /**
     * AppContext, ConfigService and CrudFacade are resolved here, while the settings service and
     * data source wait until first use; the lazy getters check for null again either way.
     */
    protected CompanyUpdater(BigDecimal version, ApplicationContext context) {
        this.version = version;
        this.context = context;
        this.tenantContext = context.getBean(AppContext.class);
        this.nominaService = (ConfigService) context.getBean(ConfigService.class);
        this.progressReporter = (CrudFacade) context.getBean(CrudFacade.class);
        this.errors = new ArrayList<Exception>();
    }

    @Override
    public BigDecimal getVersion() {
        return version;
    }

    /**
     * Lazy getter: the bean is looked up once and then cached; getTemplateService differs and
     * looks its bean up on every call.
     */
    protected AppContext getTenantContext() {
        if (tenantContext == null) {
            this.tenantContext = context.getBean(AppContext.class);
        }
        return tenantContext;
    }

    protected ConfigService getNominaService() {
        if (nominaService == null) {
            this.nominaService = (ConfigService) context.getBean(ConfigService.class);
        }
        return nominaService;
    }

    protected CrudFacade getProgressReporter() {
        if (this.progressReporter == null) {
            progressReporter = (CrudFacade) context.getBean(CrudFacade.class);
        }
        return progressReporter;
    }

    protected DataService getSettingsService() {
        if (this.settingsService == null) {
            this.settingsService = (DataService) context.getBean(DataService.class);
        }
        return settingsService;
    }

    protected CfdiServices getTemplateService() {
        return (CfdiServices) context.getBean(CfdiServices.class);
    }

    protected DataSource getDataSource() {
        if (this.dataSource == null) {
            this.dataSource = context.getBean(DataSource.class);
        }
        return dataSource;
    }

    /**
     * Runs raw SQL through the config service; errors go only into the list and the log, so
     * callers such as addColumnIfMissing cannot tell a failed ALTER from one that worked.
     */
    protected void execute(String query) {
        try {
            logger.debug(query);
            getNominaService().runStatement(query);
        } catch (Exception e) {
            errors.add(e);
            e.printStackTrace();
            logger.error("exec", e);
        }
    }

    protected void runQuery(Query q) {
        try {
            getNominaService().runQuery(q);
        } catch (Exception e) {
            errors.add(e);
            e.printStackTrace();
            logger.error("exec", e);
        }
    }

    /**
     * On failure this returns Collections.EMPTY_LIST rather than null, so callers can iterate
     * without a check but cannot add to the result.
     */
    protected <T> List<T> queryList(Query q, RowMapper<T> rowMapper) {
        try {
            return getNominaService().queryList(q, rowMapper);
        } catch (Exception e) {
            errors.add(e);
            e.printStackTrace();
            logger.error("exec", e);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Returns 0 on failure, so the *Exists checks report false when the catalog query itself
     * fails.
     */
    protected int queryCount(Query q) {
        try {
            return getNominaService().countQuery(q);
        } catch (Exception e) {
            errors.add(e);
            e.printStackTrace();
            logger.error("exec", e);
        }
        return 0;
    }

    /**
     * Returns true when the ALTER was sent, not when it succeeded, because execute swallows
     * errors; all four parts are joined into the SQL text unquoted, so they must already be valid
     * SQL.
     */
    protected boolean addColumnIfMissing(String schema, String table, String name, String definition) {
        if (!columnExists(schema, table, name)) {
            execute("alter table " + schema + "." + table + " add column " + name + " " + definition);
            return true;
        }
        return false;
    }

    protected boolean dropColumnIfExists(String schema, String table, String name) {
        if (columnExists(schema, table, name)) {
            execute("alter table " + schema + "." + table + " drop column " + name);
            return true;
        }
        return false;
    }

    protected boolean dropConstraintIfExists(String schema, String table, String name) {
        if (constraintExists(schema, table, name)) {
            execute("alter table " + schema + "." + table + " drop constraint " + name);
            return true;
        }
        return false;
    }

    /**
     * Renames only when the old column exists and the new one does not, so running the same step
     * again after a rename does nothing.
     */
    protected boolean renameColumnIfExists(String schema, String table, String oldName, String newName) {
        if (columnExists(schema, table, oldName) && !columnExists(schema, table, newName)) {
            execute("alter table " + schema + "." + table + " rename column " + oldName + " to " + newName);
            return true;
        }
        return false;
    }

    /**
     * Counts the catalog rows that match the names and reports true on any positive count; schema
     * and table are compared with eq, the column name with ilikeEq.
     */
    protected boolean columnExists(String schema, String table, String column) {
        Query query = Query.select("information_schema", "columns as e").
                setProjection(Projections.count("e.*")).
                add(Restrictions.eq("e.table_schema", schema)).
                add(Restrictions.eq("e.table_name", table)).
                add(Restrictions.ilikeEq("e.column_name", column));
        return queryCount(query) > 0;
    }

    protected boolean constraintExists(String schema, String table, String column) {
        Query query = Query.select("information_schema", "table_constraints as e").
                setProjection(Projections.count("e.*")).
                add(Restrictions.eq("e.table_schema", schema)).
                add(Restrictions.eq("e.table_name", table)).
                add(Restrictions.ilikeEq("e.constraint_name", column));
        return queryCount(query) > 0;
    }

    /**
     * pg_catalog.pg_indexes is used because information_schema has no view of indexes; its columns
     * are named schemaname, tablename and indexname.
     */
    protected boolean indexExists(String schema, String table, String index) {
        Query query = Query.select("pg_catalog", "pg_indexes as e").
                setProjection(Projections.count("e.*")).
                add(Restrictions.eq("e.schemaname", schema)).
                add(Restrictions.eq("e.tablename", table)).
                add(Restrictions.ilikeEq("e.indexname", index));
        return queryCount(query) > 0;
    }

    /**
     * Matches on schema and table name only, so a view listed in information_schema.tables also
     * counts as an existing table.
     */
    protected boolean tableExists(String schema, String table) {
        Query query = Query.select("information_schema", "tables as e").
                setProjection(Projections.count("e.*")).
                add(Restrictions.eq("e.table_schema", schema)).
                add(Restrictions.ilikeEq("e.table_name", table));
        return queryCount(query) > 0;
    }

    public void setListener(LogAppender listener) {
        this.listener = listener;
    }

    @Override
    public LogAppender getListener() {
        return listener;
    }

    /**
     * Any exception from the subclass work, or from a missing listener, ends up in the errors list
     * and does not reach the caller.
     */
    @Override
    public final void applyGlobal() {
        try {
            getListener().append("Aplicando actualizaci\u00f3n global...");
            applyGlobalUpdate();
        } catch (Exception e) {
            errors.add(e);
            logger.error("aplicarGlobal", e);
        }
    }

    @Override
    public final void applyToCompanies() {
        // The company list is read once, so companies added while the loop runs are not updated.
        List<EmpresaDto> empresas = getNominaService().getCompanies();
        for (int i = 0; i < empresas.size(); i++) {
            EmpresaDto empresa = empresas.get(i);
            // fijar el tenant que se esta operando
            getTenantContext().startIsolatedCall(empresa.getId());
            // A failure is recorded and the loop moves on to the next company.
            try {
                // With 3 companies, the second message reads "2 de 3. Actualizando <alias>...".
                getListener().append((i + 1) + " de " + empresas.size() + ". Actualizando " + empresa.getAlias() + "...");
                applyToSchema(empresa, Query.buildEmpresaSchema(empresa.getId()));
            } catch (Exception e) {
                errors.add(e);
                logger.error("aplicarEmpresa", e);
            } finally {
                // Runs in finally, so the version is written for failed companies too, and then
                // the tenant call is ended before the next company starts one.
                getProgressReporter().updateDecimalByKey("__000__", getVersion());
                getTenantContext().endIsolatedCall();
            }
        }
    }

    /**
     * Unlike applyToCompanies, this sets no tenant call, writes no version and catches nothing, so
     * exceptions from applyToSchema reach the caller.
     */
    @Override
    public final void applyToCompany(EmpresaDto empresa) {
        applyToSchema(empresa, Query.buildEmpresaSchema(empresa.getId()));
    }

    @Override
    public List<Exception> getErrors() {
        return errors;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    /**
     * One connection is shared by prepareVacuum and every vacuumSchema call, with autocommit on so
     * that each statement commits by itself; if opening or preparing fails, the connection is
     * closed and no schema is processed.
     */
    @Override
    public final void vacuumDatabase() {
        List<EmpresaDto> empresas = getNominaService().getCompanies();
        Connection connection = null;
        try {
            connection = getDataSource().getConnection();
            connection.setAutoCommit(true);
            prepareVacuum(connection);
        } catch (SQLException e) {
            errors.add(e);
            logger.error("ejecutarVacuum", e);
            closeConnection(connection);
            return;
        }
        // A failure in one schema is recorded and the next company is still processed on the same
        // connection.
        for (EmpresaDto empresa : empresas) {
            try {
                getListener().append("Ejecutando limpieza para: " + empresa.getAlias() + "...");
                vacuumSchema(connection, Query.buildEmpresaSchema(empresa.getId()));
            } catch (Exception e) {
                errors.add(e);
                logger.error("ejecutarVacuum", e);
            }
        }
        try {
            connection.setAutoCommit(false);
            connection.close();
        } catch (SQLException e) {
            errors.add(e);
            logger.error("ejecutarVacuum", e);
        }
        closeConnection(connection);
    }

    private void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                errors.add(e);
                logger.error("ejecutarVacuum", e);
            }
        }
    }

    /**
     * Runs on the caller's connection, the one the vacuum hooks receive, instead of through the
     * config service; if createStatement fails nothing runs, and errors on close are ignored.
     */
    protected void executeStatement(Connection connection, String statement) {
        Statement preparedStatement = null;
        try {
            preparedStatement = connection.createStatement();
        } catch (SQLException e) {
            errors.add(e);
            logger.error("executeStatement", e);
        }
        if (preparedStatement != null) {
            try {
                preparedStatement.executeUpdate(statement);
            } catch (SQLException e) {
                errors.add(e);
                logger.error("executeStatement", e);
            } finally {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Subclass work done once for the whole database on each applyGlobal call.
     */
    protected abstract void applyGlobalUpdate();

    /**
     * Called with the company and that company's schema name, as built by
     * Query.buildEmpresaSchema.
     */
    protected abstract void applyToSchema(EmpresaDto empresa, String schema);

    /**
     * Optional hook, run once on the vacuum connection before any schema is processed.
     */
    protected void prepareVacuum(Connection connection) {
        // by default this part is empty
    }

    /**
     * Optional hook, run for each company schema on the shared autocommit connection.
     */
    protected void vacuumSchema(Connection connection, String schema) {
        // by default this part is empty
    }

    protected void applyNominaFormula() {
        applyFormula("Nomina", "nomina:", "Actualizando fórmula para el cálculo de nómina...");
    }

    protected void applyAsimilablesFormula() {
        applyFormula("Asimilables", "asimilables:", "Actualizando fórmula para el cálculo de asimilables...");
    }

    protected void applyFiniquitoFormula() {
        applyFormula("Finiquito", "finiquito:", "Actualizando fórmula para el cálculo de finiquito...");
    }

    protected void applyAguinaldoFormula() {
        applyFormula("Aguinaldo", "aguinaldo:", "Actualizando fórmula para el cálculo de aguinaldo...");
    }

    /**
     * Gets the formula template for tipo from CfdiServices and stores it under nombre; for
     * example, applyNominaFormula stores the "Nomina" template under "nomina:". A failure is not
     * added to errors and is only reported to the listener as needing a manual update.
     */
    private void applyFormula(String tipo, String nombre, String msg) {
        try {
            getListener().append(msg);
            String template = getTemplateService().getFormula(tipo);
            getNominaService().saveValue(nombre, template);
        } catch (Exception e) {
            getListener().append("Error durante la actualizaci\u00f3n de la fórmula de " + tipo + ", actualización manual requerida");
        }
    }

    protected void hook1() {
    }

    protected void hook2() {
    }

    protected void hook3() {
    }

    protected void hook4() {
    }

    protected void hook5() {
    }

    protected void hook6() {
    }

    protected void hook7() {
    }

    protected void hook8() {
    }

    protected void hook9() {
    }

    protected void hook10() {
    }

    protected void applyQuoteTemplate() {
        applyTemplate("Cotizacion", "Def_Cotizaci\u00f3n", "Descargando plantilla pdf predeterminada para cotizaciones ...");
    }

    protected void applyCfdiTemplate() {
        applyTemplate("Cfdi", "Def_CFDI", "Descargando plantilla pdf predeterminada para cfdi's ...");
    }

    protected void applyPayrollTemplate() {
        applyTemplate("Nomina", "Def_Nómina", "Descargando plantilla pdf predeterminada para nómina ...");
    }

    protected void applyRetentionsTemplate() {
        applyTemplate("Retenciones", "Def_Retenciones", "Descargando plantilla pdf predeterminada para retenciones ...");
    }

    /**
     * The storage key is built by ReservedNameTokens.join from a fixed token and nombre; as in
     * applyFormula, failures go only to the listener.
     */
    private void applyTemplate(String tipo, String nombre, String msg) {
        try {
            getListener().append(msg);
            String plantilla = getTemplateService().getPdfTemplate(tipo);
            getNominaService().saveValue(ReservedNameTokens.join("__136__", nombre), plantilla);
        } catch (Exception e) {
            getListener().append("Error durante la actualizaci\u00f3n de la plantilla pdf predeterminada para " + tipo + ", actualización manual requerida");
        }
    }

    protected void addPerception(String clave, String descripcion, boolean capturable, String satClave, String satDescripcion) {
        saveConceptIfAbsent("Percepcion", clave, descripcion, false, capturable, satClave, satDescripcion);
    }

    protected void addVirtualPerception(String clave, String descripcion, boolean capturable) {
        saveConceptIfAbsent("Percepcion", clave, descripcion, true, capturable, "", "");
    }

    protected void addDeduction(String clave, String descripcion, boolean capturable, String satClave, String satDescripcion) {
        saveConceptIfAbsent("Deduccion", clave, descripcion, false, capturable, satClave, satDescripcion);
    }

    protected void addVirtualDeduction(String clave, String descripcion, boolean capturable) {
        saveConceptIfAbsent("Deduccion", clave, descripcion, true, capturable, "", "");
    }

    /**
     * Looks up a concept by clave and tipo together, so one clave may exist once as Percepcion and
     * once as Deduccion. It saves only when no match is found and leaves an existing concept's
     * descriptions and flags as they are. The virtual variants pass empty SAT key and description.
     */
    protected void saveConceptIfAbsent(String tipo, String clave, String descripcion, boolean virtual, boolean capturable, String satClave, String satDescripcion) {
        ConceptoNominaDto prueba = getNominaService().
                findConceptoNomina(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.clave", clave), FilterFactory.eq("e.tipo", tipo)}));
        if (prueba == null) {
            ConceptoNominaDto concepto = new ConceptoNominaDto();
            concepto.setClave(clave);
            concepto.setDescripcion(descripcion);
            concepto.setTipo(tipo);
            concepto.setVirtual(virtual);
            concepto.setCapturable(capturable);
            concepto.setSatClave(satClave);
            concepto.setSatDescripcion(satDescripcion);
            getNominaService().saveConceptoNomina(concepto);
        }
    }

}
