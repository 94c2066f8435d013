/*
 * Callback that asks for the token in a TokenInfo to be refreshed, with the outcome sent to the
 * listener.
 */
package com.garvelio.youtube;

public interface RefreshTokenListener {
	
	public void refreshAccessToken(TokenInfo info,OnCompleteListener listener);

}
