package com.wellerix.cmon.firehose;

/**
 * A wrapper exception for exceptions generated from the interface methods.
 * 
 */
public class FirehoseServiceException extends Exception {

	/**
	 * Only wraps other exceptions; there is no message-only constructor.
	 */
	public FirehoseServiceException(Exception e) {
		super(e);
	}
}
