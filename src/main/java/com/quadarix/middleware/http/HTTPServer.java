/*
 * Runs a small threaded HTTP server. open binds a ServerSocket, and start launches an accept
 * thread that executes run; each accepted socket is handed to an HTTPServerThread on a cached
 * thread pool. Registered HTTPRequestListener objects receive requests through
 * performRequestListener. stop closes the socket, shuts the pool down and clears the accept-thread
 * field, which run checks on each pass to know when to quit. The socket, bind fields and pool are
 * shared between the caller's thread and the accept thread.
 */
package com.quadarix.middleware.http;

import com.quadarix.middleware.log.MLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class HTTPServer implements Runnable {
    public static final String TAG="HTTPServer";
    public static final String NAME = "CyberHTTP";
    public static final String VERSION = "1.0";
    public static final int DEFAULT_PORT = 80;
    /**
     * Per-connection read timeout in milliseconds (80 seconds), applied to each accepted socket.
     */
    public static final int DEFAULT_TIMEOUT = 1000 * 80;
    private String serverName = "";
    private ServerSocket serverSock = null;
    protected int timeout = DEFAULT_TIMEOUT;
    private InetAddress bindAddr = null;
    private int bindPort = 0;
    private ListenerList httpRequestListenerList = new ListenerList();
    /**
     * Identifies the current accept thread. run keeps looping only while this field still equals
     * its own thread, so clearing or replacing the field ends the old loop.
     */
    private volatile Thread httpServerThread = null;
    
    ExecutorService pool;

    /**
     * Builds a server identification string of the form osName/osVersion CyberHTTP/1.0 from system
     * properties.
     */
    public static String getName() {
        String osName = System.getProperty("os.name");
        String osVer = System.getProperty("os.version");
        return osName + "/" + osVer + " " + NAME + "/" + VERSION;
    }

    public HTTPServer(String name) {
        serverName = name;
        serverSock = null;
        // Worker threads are named after this server. The hashCode here belongs to the factory
        // itself, so every worker made by one factory shares the same name.
        pool=Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r,"HTTPServer_" + serverName + "_RequestProcess_" + hashCode());
            }
        });
    }

    public ServerSocket getServerSock() {
        return serverSock;
    }

    public String getBindAddress() {
        return (bindAddr == null) ? "" : bindAddr.toString();
    }

    public int getBindPort() {
        return bindPort;
    }

    ////////////////////////////////////////////////
    //   Timeout
    ////////////////////////////////////////////////

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    ////////////////////////////////////////////////
    //  Open / Close
    ////////////////////////////////////////////////

    public boolean open(InetAddress addr, int port) {
        if (serverSock == null) {
            try {
                bindAddr = addr;
                bindPort = port;
                serverSock = new ServerSocket(bindPort, 0, bindAddr);
                bindPort = serverSock.getLocalPort();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public boolean open(String addr, int port) {
        if (serverSock == null) {
            try {
                bindAddr = InetAddress.getByName(addr);
                bindPort = port;
                serverSock = new ServerSocket(bindPort, 0, bindAddr);
                bindPort = serverSock.getLocalPort();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public boolean open(int port) {
        if (serverSock == null) {
            try {
                bindPort = port;
                InetAddress addr = null;
                // A null address binds on all local interfaces.
                serverSock = new ServerSocket(bindPort, 0, addr);
                bindPort = serverSock.getLocalPort();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * On a close error the fields keep their old values and false is returned.
     */
    public boolean close() {
        if (serverSock != null) {
            try {
                serverSock.close();
                serverSock = null;
                bindAddr = null;
                bindPort = 0;
            } catch (Exception e) {
                Debug.warning(e);
                return false;
            }
        }
        return true;
    }
    
    ////////////////////////////////////////////////
    // Accept
    ////////////////////////////////////////////////
    
    public Socket accept() {
        if (serverSock == null)
            return null;
        Socket socket = null;
        try {
            // Blocks until a client connects. Any failure, including a close from another thread,
            // returns null instead of throwing.
            socket = serverSock.accept();
            socket.setSoTimeout(getTimeout());
        } catch (Exception e) {
            socket = null;
        }
        return socket; 
    }
    
    ////////////////////////////////////////////////
    // isOpened
    ////////////////////////////////////////////////

    public boolean isOpened() {
        return (serverSock != null) ? true : false;
    }
    
    ////////////////////////////////////////////////
    // Request Listener
    ////////////////////////////////////////////////

    public void addRequestListener(HTTPRequestListener listener) {
        httpRequestListenerList.add(listener);
    }

    public void removeRequestListener(HTTPRequestListener listener) {
        httpRequestListenerList.remove(listener);
    }

    /**
     * Notifies listeners in registration order on the calling thread; a listener that throws stops
     * the rest from being notified.
     */
    public void performRequestListener(HTTPRequest httpReq) {
        int listenerSize = httpRequestListenerList.size();
        for (int n = 0; n < listenerSize; n++) {
            HTTPRequestListener listener = (HTTPRequestListener) httpRequestListenerList.get(n);
            listener.httpRequestRecieved(httpReq);
        }
    }
    
    ////////////////////////////////////////////////
    // run
    ////////////////////////////////////////////////

    public void run() {
        if (!isOpened()) {
            return;
        }
        Thread thisThread = Thread.currentThread();
        // Exits once stop or a later start changes httpServerThread. A null socket from a closed
        // server just rechecks this condition.
        while (httpServerThread == thisThread) {
            Thread.yield();
            Socket sock;
            try{
                sock=accept();
                if(sock==null){
                    MLog.e(TAG, "sock = null");
                    continue;
                }
            }catch(Exception e){
                Debug.warning(e);
                return;
            }
            // Each connection is processed on a pool thread so that this loop can return to accept
            // at once.
            HTTPServerThread httpServThread = new HTTPServerThread(this, sock);
            pool.execute(httpServThread);
        }
    }

    ////////////////////////////////////////////////
    // start
    ////////////////////////////////////////////////
    
    public boolean start() {
        // After stop the pool is shut down, so a start after stop gets a new one.
        if (pool.isShutdown()) {
            pool = Executors.newCachedThreadPool(((ThreadPoolExecutor) pool).getThreadFactory());
        }
        // serverSock must already be open, because its local address is read here for the thread
        // name.
        httpServerThread = new Thread(this,"HTTPServer_" + serverName + "_SocketAccpt " + serverSock.getLocalSocketAddress());
        httpServerThread.start();
        return true;
    }
    
    /**
     * Closing the socket first unblocks accept. shutdown lets running request tasks finish but
     * accepts no new ones, and nulling the field ends the accept loop.
     */
    public boolean stop(){
        close();
        pool.shutdown();
        httpServerThread = null;
        return true;
    }
}
