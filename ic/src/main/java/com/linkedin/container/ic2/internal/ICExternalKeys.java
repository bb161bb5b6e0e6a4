package com.linkedin.container.ic2.internal;

/**
 * External keys used with IC 2.0.
 *
 * @link {com.linkedin.container.ic.internal.ICExternalKeys}
 *
 */
public final class ICExternalKeys
{
  /**
   * External key used for RPC trace.
   */
  public static final String RPC_TRACE_EXTERNAL_KEY = "com.linkedin.container.rpc.trace.rpcTrace";

  /**
   * External key used for service call trace data. It is used to enable service call trace for a request flow.
   */
  public static final String TRACE_DATA_EXTERNAL_KEY = "serviceCallTraceData";

  /**
   * External key used for the page key that is tracked through the request flow.
   */
  public static final String PAGE_KEY_EXTERNAL_KEY = "rpc.pageKey";

  /**
   * External key used for the logging in the request flow.
   */
  public static final String LOG_EFFECTIVE_LEVEL_EXTERNAL_KEY = "logging.effectiveLevel";

  /**
   * External key used to propagate whether requests should be directed to the currently active or inactive datacenter.
   */
  public static final String MULTI_COLO_EXTERNAL_KEY = "MultiColoGenerationKey";

  /**
   * External key used to propagate which consistenthash routing routing would like to use. 
   */
  public static final String QD_ROUTING_EXTERNAL_KEY = "QD-qd.routingKey";

  /**
   * External key used for RTF.
   */
  public static final String RTF_EXTERNAL_KEY = "RTF";

  /**
   * This is a separate key from RTF_EXTERNAL_KEY. A value set under one is not read under the
   * other.
   */
  public static final String AUTORTF_EXTERNAL_KEY = "AUTORTF";

  /**
   * Key used for DSC.
   */
  public static final String DSC_EXTERNAL_KEY = "com.linkedin.container.dsc";

  /**
   * IC key used to enable DSC in a frontend-initiated request flow only (ACRE).
   */
  public static final String DSC_FRONTEND_ENABLED_EXTERNAL_KEY = "com.linkedin.container.dsc_fe_enabled";

  /**
   *  Test key used to test IC propagation with {@link com.linkedin.ic.internal.SimpleICLocalTestCodec}
   *  and {@link com.linkedin.ic.internal.SimpleICLocalSerializer} test utilities.
   */
  public static final String TEST_IC_VALUE_EXTERNAL_KEY = "test.icValue";
  /**
   * A second test key, used with the same test utilities as TEST_IC_VALUE_EXTERNAL_KEY.
   */
  public static final String TEST_IC_TWOWAY_VALUE_EXTERNAL_KEY = "test.ic2WayValue";

  /**
   * External key of the member identity token (mikey) which clients of memberIdentity will
   * generate for any async call  All the memberIdentity API calls will be signed for
   * authentication and authorization against the member identity token(mikey).
   */
  public static final String MEMBER_IDENTITY_TOKEN_KEY = "mik";

  /**
   * External key used to track whether IC value has been repaired.
   */
  public static final String IC_REPAIRED_EXTERNAL_KEY = "icRepaired";

  /**
   * Key used for Entity Data Routing
   */
  public static final String EDR_DATA_EXTERNAL_KEY = "entityDataRouting.edrData";

  /**
   * These strings are used as external keys when registering serializers, checking the whitelist
   * and serializing values. Changing one changes the key other services must use to read that
   * value. The private constructor and the final class keep this holder from being instantiated or
   * extended.
   */
  private ICExternalKeys()
  {
    // Utility class
  }
}
