package com.zalvera.input.sdk;

public final class R {
    private R() {}
}
