/*
 * Callback that receives the Location a user tapped in a location list.
 */
package adapters;

import app.config.Location;

public interface LocationSelectListener {

	void onLocationSelected(Location item);
}
