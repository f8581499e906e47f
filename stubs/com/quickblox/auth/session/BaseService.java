// Stand-in for QuickBlox auth's BaseService: the base of the SDK's service classes (QBLocations extends it).
// The location calls are static and need no session here, so it holds nothing.
package com.quickblox.auth.session;

public class BaseService {
}
