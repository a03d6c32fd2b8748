/*
 * Server address and ports used by login and purchase threads.
 */
package com.hs.pcphonebuy3.network;

public class ConstantInfo
{
	public static String IP = "203.0.113.10";
	
    static final int socket_login = 44651;
    static final int socket_sendPurchase = 44631;
    
}
