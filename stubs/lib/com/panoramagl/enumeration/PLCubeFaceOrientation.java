/*
 * Stand-in for PanoramaGL's cube face names.
 */
package com.panoramagl.enumeration;

public enum PLCubeFaceOrientation {
    PLCubeFaceOrientationFront, PLCubeFaceOrientationRight, PLCubeFaceOrientationBack,
    PLCubeFaceOrientationLeft, PLCubeFaceOrientationUp, PLCubeFaceOrientationDown
}
