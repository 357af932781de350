package com.bradaro.musicquiz;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
