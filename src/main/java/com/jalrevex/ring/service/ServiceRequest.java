/*
 * Base for requests built from raw request text: the constructor stores the text, clears doPost,
 * then calls the subclass's analyzeRequest to fill in the path, accept type, input stream and
 * buffer.
 */
package com.jalrevex.ring.service;

import java.io.InputStream;

public abstract class ServiceRequest {

	protected boolean doPost;
	protected String requestPath;
	protected String acceptType;
	protected InputStream inputStream;
	protected byte[] inputBuffer;
	protected String requestText;
	
	public boolean isDoPost() {
		return doPost;
	}
	
	public ServiceRequest(String text) {
		requestText=text;
		doPost=false;
		analyzeRequest();
	}
	
	public String getRequestPath() {
		return requestPath;
	}

	public String getAcceptType() {
		return acceptType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Runs from the constructor before a subclass's field initializers, so implementations cannot
	 * rely on their own initialized fields.
	 */
	public abstract void analyzeRequest();
	
}
