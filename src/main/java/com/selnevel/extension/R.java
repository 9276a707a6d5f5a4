package com.selnevel.extension;

public final class R {
    private R() { }
}
