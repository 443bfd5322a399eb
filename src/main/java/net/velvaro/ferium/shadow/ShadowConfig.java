/*
 * Holds one shared, mutable set of shadow tuning values reached through get(); the fields are
 * public and non-final, so callers read and change them in place.
 */
package net.velvaro.ferium.shadow;

public final class ShadowConfig {
    /**
     * Created once when the class loads, so get() always returns this same object.
     */
    private static final ShadowConfig INSTANCE = new ShadowConfig();

    public static ShadowConfig get() { return INSTANCE; }

    public boolean texelSnapEnabled = true;
    public boolean useCameraWorldForDepthZ = true;

    public float depthPaddingBase = 160.0f;
    public float depthPaddingExtra = 64.0f;

    public float xyPadding = 12.0f;

    public float  layoutUpdateDistSq = 0.5625f;
    public float  shadowFloorOverride = -1f;
    public boolean entityShadowsEveryFrame = true;
    public int    cascade0RefreshInterval = 2;

    /**
     * A private constructor means INSTANCE is the only instance.
     */
    private ShadowConfig() {}
}
