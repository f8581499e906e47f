// Stand-in for QuickBlox core's Performer: a prepared request; perform() runs it now and returns the result.
package com.quickblox.core.server;

import com.quickblox.core.exception.QBResponseException;

public interface Performer<T> {

    T perform() throws QBResponseException;
}
