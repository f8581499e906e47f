// Stand-in for QuickBlox chat's QBChatDialog: the app only declares a list of this type.
package com.quickblox.chat.model;

public class QBChatDialog {
}
