/*
 * Stand-in for the container util library's ServiceInfoAware, which no registry serves.
 */
package com.linkedin.util;

public interface ServiceInfoAware
{
  void setServiceInfo(ServiceInfo serviceInfo);

  ServiceInfo getServiceInfo();
}
