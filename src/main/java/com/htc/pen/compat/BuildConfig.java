package com.htc.pen.compat;

public final class BuildConfig {
}
