/*
 * Plain holder for a response's code, server message, flag and nullable type.
 */
package com.bravivia.mobile.data;

public class Response {
  public int responseCode;
  public String serverMessage;
  public boolean wfOAuth;

  public Integer type;
}
