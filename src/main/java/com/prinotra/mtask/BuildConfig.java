package com.prinotra.mtask;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
