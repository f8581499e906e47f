// Stand-in for QuickBlox chat's QBPrivacyList: the app only declares a field of this type.
package com.quickblox.chat.model;

public class QBPrivacyList {
}
