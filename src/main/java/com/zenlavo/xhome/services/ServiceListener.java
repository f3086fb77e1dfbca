/*
 * Callback for a service call: a result object with its type, or only the type on failure.
 */
package com.zenlavo.xhome.services;

public interface ServiceListener {
	public void OnSuccess(Object object, ENUM.SERVICE_TYPE type);

	public void OnFailed(ENUM.SERVICE_TYPE type);
}
