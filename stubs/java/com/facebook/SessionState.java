/*
 * Stand-in for the Facebook SDK (sign-in can't be had here): the states of a session.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
