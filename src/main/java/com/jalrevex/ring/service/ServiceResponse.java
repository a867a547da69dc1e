/*
 * Wraps the output stream a service writes its result to; subclasses also reach it through the
 * protected field.
 */
package com.jalrevex.ring.service;

import java.io.OutputStream;

public class ServiceResponse {

	protected OutputStream outputStream;
	
	public ServiceResponse(OutputStream os) {
		outputStream=os;
	}
	
	public OutputStream getOutputStream() {
		return outputStream;
	}
}
