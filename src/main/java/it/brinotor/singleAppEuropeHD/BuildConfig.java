package it.brinotor.singleAppEuropeHD;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
