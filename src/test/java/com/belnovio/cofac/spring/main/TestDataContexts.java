/*
 * Builds a Spring context over a fresh schema in which the global tables already exist. It
 * registers two beans before the configuration class: the test's pool as dataSource and an idle
 * SchemaUpdater as licenciaHolder. Refresh then finds both in place, and the imported data
 * contexts start without any licence check. Tests reach the beans through the typed getters.
 * close() must run last: it shuts the context, drops the company schemas numbered in this
 * instance's id range, then drops the test schema itself.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.TestDatabase;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.update.SchemaUpdater;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The program's data contexts (GlobalDataContext, EmpresaDataContext, with the report and exporter
 * contexts they refer to) started as CofacContext imports them, with the global tables in a schema
 * of the test's own: its pool stands in for the dataSource bean, which every DAO bean and the
 * transaction manager take. The startup updater
 * (licenciaHolder) is left idle: its schema updates and licence check belong to the program's start,
 * not to the jobs these contexts serve in a test. Companies get ids (and cofac_N schemas) from
 * firstId on; close() drops the schemas of those left behind.
 */
public class TestDataContexts implements AutoCloseable {

	@Configuration
	@EnableTransactionManagement
	@Import({ GlobalDataContext.class, EmpresaDataContext.class, ReportContext.class, HttpExporterContext.class })
	static class DataContexts {
	}

	public final TestDatabase db;
	public final AnnotationConfigApplicationContext spring;
	final int firstId;

	public TestDataContexts(String schema, int firstId) {
		this.firstId = firstId;
		db = new TestDatabase(schema, true).createGlobalTables();
		// Restarting the sequence gives the first company of this instance the id firstId. Tests
		// pick distinct ranges so their companies never share a cofac_N schema.
		db.jdbc().execute("alter sequence cofac_sequence restart with " + firstId);
		spring = new AnnotationConfigApplicationContext();
		spring.registerBean("dataSource", DataSource.class, () -> db.dataSource, bean -> bean.setDestroyMethodName(""));
		// Registered under the bean name the imported configuration uses for the updater. Its
		// empty runOnStartup is why refresh succeeds with no licence stored.
		spring.registerBean("licenciaHolder", SchemaUpdater.class, () -> new SchemaUpdater() {
			@Override
			public void runOnStartup() {
			}
		});
		spring.register(DataContexts.class);
		spring.refresh();
	}

	public GlobalDataContext global() {
		return spring.getBean(GlobalDataContext.class);
	}

	public EmpresaDataContext empresa() {
		return spring.getBean(EmpresaDataContext.class);
	}

	/** The global facade (GlobalDataContext.globalServiceBsi), as the company screens call it. */
	public DataAccess globalService() {
		// Lookup by type: getBean throws if the contexts ever declare a second DataAccess bean.
		return spring.getBean(DataAccess.class);
	}

	/** The company facade (EmpresaDataContext.writeServiceBsi). */
	public RecordService recordService() {
		return spring.getBean(RecordService.class);
	}

	public AppContext appContext() {
		return spring.getBean(AppContext.class);
	}

	@Override
	public void close() throws Exception {
		// The context goes first, so none of its beans is still working when the schemas are
		// dropped. The pool itself stays open for the drops below.
		spring.close();
		// substr from position 7 skips the six characters of "cofac_" and leaves the number. For
		// example, cofac_910000 gives 910000, which falls within [910000, 910999]. A schema past
		// firstId + 999 is not dropped.
		for (String schema : db.jdbc().queryForList("select nspname from pg_namespace where nspname ~ '^cofac_[0-9]+$'"
				+ " and substr(nspname, 7)::int between ? and ?", String.class, firstId, firstId + 999)) {
			db.jdbc().execute("drop schema " + schema + " cascade");
		}
		db.drop();
	}
}
