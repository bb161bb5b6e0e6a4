/*
 * Publishes an ICFinder to Spring as a singleton factory bean. The finder is passed in directly or
 * read from a Config, which implements ICFinderAware so a bean post processor can set the finder
 * on it.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;

import org.springframework.beans.factory.FactoryBean;
import org.xeril.log.Log;

/**
 * This bean factory exposes the configured
 * {@link com.linkedin.container.ic.api.ICFinder com.linkedin.container.ic.api.ICFinder} as a Spring bean.
 *
 * @see ICFinderAwareBeanPostProcessor
 */
public class ICFinderBeanFactory implements FactoryBean
{
	public static final String MODULE = ICFinderBeanFactory.class.getName();
	public static final Log log = Log.getLog(MODULE);

	private ICFinder _icFinder;

	public Object getObject() throws Exception
	{
		// With no finder supplied, an error is logged but null is still returned to the container.
		if (_icFinder == null)
		{
			log.error("ICFinderBeanFactory was not processed by the ICFinder Bean Post Processor - no ICFinder available");
		}
		return _icFinder;
	}

	public Class getObjectType()
	{
		return ICFinder.class;
	}

	public boolean isSingleton()
	{
		return true;
	}

	/**
	 * The finder is read from the config only once, here, so it must be set before this runs;
	 * later changes to the config do not reach this factory.
	 */
	public ICFinderBeanFactory(Config config)
	{
		this(config.getIcFinder());
	}
	
	public ICFinderBeanFactory(ICFinder icFinder)
	{
		_icFinder = icFinder;
	}

    //Receives the ICFinder through its setter, e.g. from ICFinderAwareBeanPostProcessor.
	public static class Config implements com.linkedin.container.ic.api.ICFinderAware
	{
		private ICFinder _icFinder;

		public ICFinder getIcFinder()
		{
			return _icFinder;
		}

		public void setIcFinder(ICFinder icFinder)
		{
			_icFinder = icFinder;
		}
	}
}
