/*
 * Stand-in for the container util library's service identity, which no registry serves. Written
 * from its callers: the running service's environment, container, name, version, machine and
 * instance. Serializable, because a trace carries it.
 */
package com.linkedin.util;

import java.io.Serializable;

import org.xeril.util.version.VersionNumber;

public class ServiceInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String _environment;
  private final String _containerName;
  private final String _serviceName;
  private final VersionNumber _versionNumber;
  private final String _machineName;
  private final String _instanceID;

  public ServiceInfo(String environment, String containerName, String serviceName, VersionNumber versionNumber,
                     String machineName, String instanceID)
  {
    _environment = environment;
    _containerName = containerName;
    _serviceName = serviceName;
    _versionNumber = versionNumber;
    _machineName = machineName;
    _instanceID = instanceID;
  }

  public String getEnvironment()
  {
    return _environment;
  }

  public String getContainerName()
  {
    return _containerName;
  }

  public String getServiceName()
  {
    return _serviceName;
  }

  public VersionNumber getVersionNumber()
  {
    return _versionNumber;
  }

  public String getMachineName()
  {
    return _machineName;
  }

  public String getInstanceID()
  {
    return _instanceID;
  }
}
