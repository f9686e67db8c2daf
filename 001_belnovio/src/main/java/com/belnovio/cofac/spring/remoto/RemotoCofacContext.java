package com.belnovio.cofac.spring.remoto;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Root of the context for the remote and vende modes: the global beans that run on this machine
 * and the services of the CoFac server, reached through HTTP invoker proxies.
 */
@Configuration
@Import({ RemotoGlobalDataContext.class, HttpImporterContext.class })
public class RemotoCofacContext {

}
