// Stand-in for the game: the game's video options that the renderer reads.
package net.minecraft.client;

public class Options {
    public final OptionInstance<Integer> renderDistance = new OptionInstance<>(8);
    public final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> cloudRange = new OptionInstance<>(128);

    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public CloudStatus getCloudStatus() {
        return cloudStatus.get();
    }

    public OptionInstance<Integer> cloudRange() {
        return cloudRange;
    }
}
