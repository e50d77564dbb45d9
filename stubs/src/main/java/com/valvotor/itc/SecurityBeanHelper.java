// Stand-in for the platform: replaces the platform's security bean lookup, answering from the Spring bean factory.
package com.valvotor.itc;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/** A bean factory post-processor, so that it answers before any bean that calls it is constructed. */
@Component
public class SecurityBeanHelper implements BeanFactoryPostProcessor {
	private static SecurityBeanHelper instance;
	private ConfigurableListableBeanFactory beanFactory;

	public static SecurityBeanHelper getInstance() {
		return instance;
	}

	public <T> T getBean(Class<T> type) {
		return beanFactory.getBean(type);
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		this.beanFactory = beanFactory;
		instance = this;
	}
}
