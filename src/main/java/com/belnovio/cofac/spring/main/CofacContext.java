/*
 * Root configuration that pulls in the data, report and HTTP exporter configurations,
 * config.properties and the XML security setup. It also turns on annotation-driven transactions
 * and defines the access decision manager used for authorization.
 */
package com.belnovio.cofac.spring.main;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@Import({ GlobalDataContext.class, EmpresaDataContext.class, ReportContext.class, HttpExporterContext.class })
@PropertySource({ "classpath:config.properties" })
@ImportResource({ "classpath:META-INF/security.xml" })
public class CofacContext {

	private static Log logger = LogFactory.getLog(CofacContext.class);

	@Bean(name = "accessDecisionManager")
	public AffirmativeBased accessDecisionManager() {
		logger.info("### accessDecisionManager");
		RoleVoter roleVoter = new RoleVoter();
		// With the prefix cleared, every configuration attribute is read as an authority name, so
		// an attribute ADMIN matches a granted authority ADMIN with no ROLE_ prefix.
		roleVoter.setRolePrefix("");
		List<AccessDecisionVoter<? extends Object>> decisionVoters = Arrays.asList(roleVoter);
		// With only one voter, its vote decides the outcome, and if it abstains, access is denied
		// by default.
		return new AffirmativeBased(decisionVoters);
	} // m: accessDecisionManager

} // class: CofacContext
