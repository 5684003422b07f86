package com.welronix.ui.interfaces;

/**
 * Something placed in 3D that can be moved, rotated and scaled, like an Object3D or an AtlasObject.
 */
public interface Transformable3D extends Movable3D, Rotatable3D, Scalable3D {
}
