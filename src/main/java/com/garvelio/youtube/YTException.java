/*
 * Checked error passed to onError. It can be empty, wrap a cause or carry a message.
 */
package com.garvelio.youtube;

public class YTException extends Exception {
	
	private static final long serialVersionUID = -4447844570189393927L;
	private String errorMessage;
	
	public YTException(Throwable error){
		super(error);
	}
	
	public YTException(){}
	
	/**
	 * The message is kept in its own field, so getMessage stays null.
	 */
	public YTException(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * Only the description is kept, and errorCode and failingUrl are dropped.
	 */
	public YTException(String description, int errorCode, String failingUrl) {
		super(description);
	}
	
	

}
