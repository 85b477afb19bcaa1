/*
 * Callbacks for the drawer's share and rate actions, which open no screen.
 */
package adapters;

public interface MenuListener {

	void onShare();

	void onRate();
}
