package com.jalrevex.ring.service;

/**
 * Implementations may cast the request and response to their own subtypes, as LocalHttpService
 * does.
 */
public interface Service {

	/**
	 * This method processes the given request and writes the results into the given response.
	 */
	public void service(ServiceRequest request, ServiceResponse response);
}
