package app.sync;

/**
 * This package contains classes to help synchronizing large amounts of data from the cloud to the application's internal database.
 */
public final class PlaceholderHolder {
	
}
