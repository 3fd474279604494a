/*
 * Sends text commands over one Android local socket shared by all callers. The first call connects
 * to the named address and wraps its streams in buffered streams held in static fields, and later
 * calls reuse them.
 */
package com.telverel.util;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class AddOnClient {
	static LocalSocket client = new LocalSocket();
	static BufferedOutputStream  out=null;
	static BufferedInputStream  in=null;
		
	public static String SendCommand(String filename,String command)throws IOException, InterruptedException
	{
		String ret="";

		if (client == null)
		{	
		    client = new LocalSocket();
		}
		
		if (!client.isConnected())
		{
			// The name is resolved in LocalSocketAddress's default abstract namespace.
			client.connect(new LocalSocketAddress(filename));	
		}
		if(out==null){
	        out=new BufferedOutputStream(client.getOutputStream());
		}
		if(in==null){
	        in=new BufferedInputStream(client.getInputStream());
		}
        // Encodes with the platform default charset and flushes so the bytes leave the buffer; no
        // reply is read.
        out.write(command.getBytes());
        out.flush();
        
        return ret;
	}
}
