/*
 * Hooks into Spring startup. Before any bean is created it announces the count of bean
 * definitions, then it registers a post-processor that counts the beans as they finish
 * initializing.
 */
package com.belnovio.cofac.spring.main;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Reports the building of the context to a progress monitor: the number of bean definitions is the
 * total work, and each bean that finishes initializing is one unit more.
 */
public class CoFacProgressMonitoringBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

	private final CoFacProgressMonitor monitor;

	public CoFacProgressMonitoringBeanFactoryPostProcessor(CoFacProgressMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// Runs after the definitions are loaded and before the singletons are created, so the
		// monitor learns the total first.
		monitor.taskStarted(beanFactory.getBeanDefinitionCount());
		beanFactory.addBeanPostProcessor(new BeanPostProcessor() {
			// Goes up once for each bean that finishes initializing. Beans created before this
			// processor was registered are not counted.
			private int created;

			@Override
			public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
				// The monitor gets the count done so far, not the step.
				monitor.worked(++created);
				return bean;
			}
		});
	}
}
