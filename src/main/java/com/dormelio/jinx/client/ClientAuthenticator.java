/*
 * Supplies the user name and computes the response to a server's authentication challenge for the
 * negotiated protocol version.
 */
package com.dormelio.jinx.client;

public interface ClientAuthenticator
{
	public static final int AUTH_VERSION_1_0 = 256;
	public static final int AUTH_VERSION_2_0 = 512;

	public String getName();

	public String getResponse(int version, String name,
							  String challenge, String device);
}
