/*
 * Lists the validation modes: no check, or a required value.
 */
package com.bravivia.mobile.data;

public enum ValidationType
{
	NONE,
	REQUIRED
}
