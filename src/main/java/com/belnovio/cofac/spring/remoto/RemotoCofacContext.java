package com.belnovio.cofac.spring.remoto;

import com.belnovio.cofac.spring.main.ReportContext;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Root of the context for the remote and vende modes: the global beans and the report services
 * that run on this machine, and the services of the CoFac server, reached through HTTP invoker
 * proxies.
 */
@Configuration
@Import({ RemotoGlobalDataContext.class, HttpImporterContext.class, ReportContext.class })
public class RemotoCofacContext {

}
