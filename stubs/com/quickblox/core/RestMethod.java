// Stand-in for QuickBlox core's RestMethod: the HTTP method of a REST request.
package com.quickblox.core;

public enum RestMethod {
    GET, POST, PUT, DELETE
}
