/*
 * Callback interface for objects that want each received HTTP request.
 */
package com.quadarix.middleware.http;

public interface HTTPRequestListener {
    void httpRequestRecieved(HTTPRequest req);
}
