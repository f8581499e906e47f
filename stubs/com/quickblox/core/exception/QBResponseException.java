// Stand-in for QuickBlox core's QBResponseException: a request that failed, with the HTTP status (0 when no
// answer came) and the server's error texts.
package com.quickblox.core.exception;

import java.util.List;

public class QBResponseException extends Exception {

    private final int httpStatusCode;
    private final List<String> errors;

    public QBResponseException(int httpStatusCode, List<String> errors, Throwable cause) {
        super(httpStatusCode + " " + errors, cause);
        this.httpStatusCode = httpStatusCode;
        this.errors = errors;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public List<String> getErrors() {
        return errors;
    }
}
