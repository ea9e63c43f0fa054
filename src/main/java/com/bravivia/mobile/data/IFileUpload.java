/*
 * Requires implementers to expose a UUID through getID.
 */
package com.bravivia.mobile.data;

import java.util.UUID;

public interface IFileUpload {
	public UUID getID();
}
