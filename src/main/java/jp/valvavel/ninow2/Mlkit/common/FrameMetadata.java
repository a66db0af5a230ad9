/*
 * Holds one camera frame's width, height and rotation, which never change after it is built. It
 * can only be made through Builder, because the constructor is private. VisionProcessorBase reads
 * these values to wrap an NV21 buffer as an InputImage.
 */
package jp.valvavel.ninow2.Mlkit.common;

/** Size and rotation of one camera frame. */
public class FrameMetadata {
    private final int width;
    private final int height;
    private final int rotation;

    /**
     * Private, so Builder.build is the only way to create one.
     */
    private FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Degrees the frame is turned from upright: 0, 90, 180 or 270. */
    public int getRotation() {
        return rotation;
    }

    /**
     * Fields that are never set build as 0. Each setter returns the builder, so calls can be
     * chained.
     */
    public static class Builder {
        private int width;
        private int height;
        private int rotation;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FrameMetadata build() {
            return new FrameMetadata(width, height, rotation);
        }
    }
}
