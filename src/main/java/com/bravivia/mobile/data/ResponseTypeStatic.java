package com.bravivia.mobile.data;

/**
 * Codes for Response.type. Values are not contiguous: 6 is FROM_CACHE, and the certificate error
 * uses 495.
 */
public class ResponseTypeStatic {
  // Ping Failed
  public static final int PING_FAILED = 0; // Ping failed for unknown reason
  public static final int TIMEOUT = 1; // HTTP Connection Timed Out
  public static final int UNKNOWN_ERROR = 2; // Some IOException
  public static final int NO_RESPONSE = 3; // Clearly something wrong with the response, perhaps bad credentials
  public static final int UNKNOWN_HOST = 4; // UnknownHostException
  public static final int NOT_CONNECTED = 5; // Bad mobile setup, not connected to WIFI or Mobile network
  public static final int INVALID_API_VERSION = 7; // API version the server is returning does not match the client
  public static final int CERTIFICATION_ERROR = 495; //Certificate not recognized or valid
  /**
   * Not a failure, so callers should not treat this like the error codes.
   */
  public static final int FROM_CACHE = 6; // This result came from cached code, suppressed upload, not a failure
  public static final int DISABLED = 8;
  public static final int UPGRADE_IN_PROGRESS = 9;
}
