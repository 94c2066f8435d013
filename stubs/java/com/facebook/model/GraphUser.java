/*
 * Stand-in for the Facebook SDK: the user a "me" request answers with.
 */
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

	Map<String, Object> asMap();

	String getName();
}
