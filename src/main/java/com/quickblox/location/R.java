package com.quickblox.location;

public final class R {
}
