/*
 * Runs a NanoHTTPD server on port 8082 that answers every request, whatever its URI or method,
 * with a chunked plain-text stream of the pebble/camerakk1.1.pbw asset.
 */
package com.garralix;

import android.content.Context;
import android.content.res.AssetManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class PebbleServer extends NanoHTTPD
{
	private static final String APP_NAME = "camerakk1.1.pbw";
	public static final int APP_VERSION = 2;
	public static final int WEBSERVER_PORT = 8082;
	public static final String MIME_TYPE = "text/plain";
	
	public static final String FILE_PATH = "pebble/" + APP_NAME ;
	
	/**
	 * serve reads assets through this, so it must be assigned before the first request arrives.
	 */
	public static Context appContext;

    public PebbleServer()
    {
        super( WEBSERVER_PORT );
    }

	@Override
	public Response serve (String uri, Method method,
		Map<String, String> header, Map<String, String> parameters,
		Map<String, String> files)
	{
		// Get Assets
		AssetManager assetManager = appContext.getAssets();

		InputStream pbwInput = null;

		try 
		{
			// Read .pbw from directory
			pbwInput = assetManager.open( FILE_PATH );
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		// Buffers the asset stream, which NanoHTTPD then sends as chunks.
		pbwInput = new BufferedInputStream(pbwInput);    		
		return newChunkedResponse( Response.Status.OK, MIME_TYPE, pbwInput );
	}
}
