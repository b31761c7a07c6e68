package com.quadarix.middleware.http;

import java.io.IOException;
import java.net.Socket;

/**
 * Reads one request from the socket, hands it to the server's listeners and closes the socket
 * when they return.
 */
public class HTTPServerThread implements Runnable
{
	private HTTPServer httpServer;
	private Socket sock;

	public HTTPServerThread(HTTPServer httpServer, Socket sock)
	{
		this.httpServer = httpServer;
		this.sock = sock;
	}

	public void run()
	{
		HTTPRequest httpReq = new HTTPRequest(sock);
		if (httpReq.read())
			httpServer.performRequestListener(httpReq);
		try {
			sock.close();
		} catch (IOException e) {
			Debug.warning(e);
		}
	}
}
