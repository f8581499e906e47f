// Stand-in for QuickBlox auth's QBSession: the app only declares a field of this type.
package com.quickblox.auth.session;

public class QBSession {
}
