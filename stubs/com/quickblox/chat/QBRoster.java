// Stand-in for QuickBlox chat's QBRoster: the app only declares a field of this type.
package com.quickblox.chat;

public class QBRoster {
}
