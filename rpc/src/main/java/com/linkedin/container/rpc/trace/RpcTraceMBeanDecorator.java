/*
 * Decorates a DynamicMBean so that each operation invoked through JMX runs inside its own new
 * trace, started with the trace context and the operation name and stopped afterwards. Attribute
 * reads and writes and getMBeanInfo pass straight to the wrapped MBean with no trace.
 */
package com.linkedin.container.rpc.trace;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.xeril.util.config.ConfigHelper;

/**
 * Wraps a {@link javax.management.DynamicMBean} so that it automatically gets a unique call trace context when
 * its operation is called.
 *
 *
 */
public class RpcTraceMBeanDecorator implements DynamicMBean
{
  private final DynamicMBean _decoratedMBean;
  private final String _traceContext;
  private final RpcTraceHandler _rpcTraceHandler;

  public RpcTraceMBeanDecorator(Config config)
  {
    this(config.getMbean(), config.getRpcTraceHandler(), config.getTraceContext());
  }

  public RpcTraceMBeanDecorator(DynamicMBean decoratedMBean, RpcTraceHandler rpcTraceHandler, final String traceContext)
  {
    this._decoratedMBean = decoratedMBean;
    this._rpcTraceHandler = rpcTraceHandler;
    // A null context falls back to the wrapped MBean's class name, so every trace still has a
    // first value.
    this._traceContext = traceContext != null ? traceContext : _decoratedMBean.getClass().getName();
  }

  public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException
  {
    return _decoratedMBean.getAttribute(attributeName);
  }

  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
  {
    _decoratedMBean.setAttribute(attribute);
  }

  public AttributeList getAttributes(String[] attributeNames)
  {
    return _decoratedMBean.getAttributes(attributeNames);
  }

  public AttributeList setAttributes(AttributeList attributeList)
  {
    return _decoratedMBean.setAttributes(attributeList);
  }

  /**
   * Only operations are traced: with context "jmx" and operation "reset", the handler receives
   * startNewTrace("jmx", "reset"), and the wrapped MBean's result or exception passes through
   * unchanged.
   */
  public Object invoke(String operation, Object[] args, String[] argTypes) throws MBeanException, ReflectionException
  {
    try
    {
      _rpcTraceHandler.startNewTrace(_traceContext, operation);
      return _decoratedMBean.invoke(operation, args, argTypes);
    }
    finally
    {
      // Runs even when the operation throws, so the thread serving the JMX request holds no trace
      // after the call.
      _rpcTraceHandler.stopTrace();
    }
  }

  public MBeanInfo getMBeanInfo()
  {
    return _decoratedMBean.getMBeanInfo();
  }

  /**
   * Settings for the Config constructor; the MBean and the handler go through
   * ConfigHelper.getRequired, and a null trace context selects the class-name default.
   */
  public static class Config
  {
    private DynamicMBean _mbean;
    private RpcTraceHandler _rpcTraceHandler;
    private String _traceContext;

    public DynamicMBean getMbean()
    {
      return ConfigHelper.getRequired(_mbean);
    }

    public void setMbean(DynamicMBean mbean)
    {
      this._mbean = mbean;
    }

    public RpcTraceHandler getRpcTraceHandler()
    {
      return ConfigHelper.getRequired(_rpcTraceHandler);
    }

    public void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler)
    {
      _rpcTraceHandler = rpcTraceHandler;
    }

    public String getTraceContext()
    {
      return _traceContext;
    }

    public void setTraceContext(String traceContext)
    {
      _traceContext = traceContext;
    }
  }
}
