package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;

/**
 * Per-application hooks: the server-side application ID, forced static products and installation
 * handling.
 */
public interface ICurrent {
	/**
	 * called when a broadcast of an application installation is caught from server
	 *
	 * @param context the context used for installation
	 */
	void install(Context context);

	boolean shouldNewProductBeInstalled(String product);

	/**
	 * application id is used in some server queries to distinguish the applications one from
	 * another in an end-user system.
	 * @return the numerical ID used by server to distinguish this app from
	 * other applications on the device with a unique user.
	 */
	int getApplicationID();

	/**
	 * The method is used to get the list of static products. these products are taken forced by this method
	 * @return the static products
	 */
	Product[] getStaticProducts();
}
