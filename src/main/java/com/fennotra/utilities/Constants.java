package com.fennotra.utilities;

public class Constants {
	// Milliseconds to wait before each request
	public static final long SLEEP_TIME = 1000;
}
