/*
 * Serializable description of one line on a master-detail record button, passed between activities
 * inside intent extras.
 */
package com.bravivia.mobile;

import java.io.Serializable;

public class MasterDetailColumn implements Serializable {
  /**
   * Optional; when set, its bound value is shown before the content, followed by ": ".
   */
  private String myHeaderBindingValue;

  private String myContentBindingValue;
  /**
   * Defaults to String; Date makes the content go through date formatting.
   */
  private DataType myDataType = DataType.String;
  public String getHeaderBindingValue() {
    return myHeaderBindingValue;
  }

  public void setHeaderBindingValue(String headerBindingValue) {
    this.myHeaderBindingValue = headerBindingValue;
  }

  public String getContentBindingValue() {
    return myContentBindingValue;
  }
  public void setContentBindingValue(String contentBindingValue) {
    this.myContentBindingValue = contentBindingValue;
  }

  public enum DataType {
    Date,
    String
  }

  public DataType getDataType() {
    return myDataType;
  }

  public void setDataType(DataType dataType) {
    myDataType = dataType;
  }
}
