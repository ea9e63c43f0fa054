/*
 * Holds four public string fields, with no methods or checks.
 */
package com.bravivia.mobile.data;

public class DataContextSerialiseParams {
    
    public String Origin;
    public String ExecutionItem;
    public String ActionSource;
    public String AntiForgeryToken;
}
