package com.welronix.pbachallenge.object.programconfig;

import com.welronix.util.Point3D;

/**
 * A lit program config with a key light and a rim light. Positions are stored normalized, so they
 * act as directions.
 */
public interface LightingPositionConfig {
	Point3D getKeyLightPosition();

	void setKeyLightPosition(Point3D keyLightPosition);

	Point3D getRimLightPosition();

	void setRimLightPosition(Point3D rimLightPosition);
}
