/* Stand-in for ML Kit's selfie segmenter, which RoomSession only looks up by name. */
package com.google.mlkit.vision.segmentation;

public interface Segmenter {
}
