/*
 * Shows a settings panel whose buttons edit working copies of the FeriumConfig values, so no
 * change is applied until Save is pressed. init() places the buttons in a 260×220 panel centred on
 * screen. The shaders and shadows toggles call rebuildWidgets(), which reruns init() so the
 * dependent buttons' active state and INACTIVE labels follow the new values. Save writes the
 * values back only if any differ, persists them, clears Vulkan caches or recreates shadow textures
 * as needed, then returns to the parent screen. Cancel returns without writing.
 * extractRenderState() draws the frame and title before the widgets.
 */
package net.velvaro.ferium.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.velvaro.ferium.config.FeriumConfig;
import net.velvaro.ferium.shader.VulkanShaderEngine;
import net.velvaro.ferium.shader.VulkanShadowPassManager;

public final class FeriumConfigScreen extends Screen {
    /**
     * Screen reopened by both Save and Cancel.
     */
    private final Screen parent;

    /**
     * Working copies changed by the buttons; they reach FeriumConfig only through saveConfig().
     */
    private boolean shaders;
    private boolean shadows;
    private boolean caustics;
    private boolean clouds;
    private boolean waves;
    private boolean wetness;
    private int resolution;

    public FeriumConfigScreen(Screen parent) {
        super(Component.literal("Ferium Settings"));
        this.parent = parent;
        
        FeriumConfig config = FeriumConfig.get();
        // Unboxes the Boolean field; load() replaces a null value with true before get() returns.
        this.shaders = config.enableShaders;
        this.shadows = config.enableShadows;
        this.caustics = config.enableCaustics;
        this.clouds = config.enableClouds;
        this.waves = config.enableWaterWaves;
        this.wetness = config.enableWetness;
        this.resolution = config.shadowResolution;
    }

    @Override
    protected void init() {
        int panelWidth = 260;
        int panelHeight = 220;
        // Centres the panel and shifts it down 10 pixels to make room for the title above it; on a
        // 480×360 screen this gives startX = 110 and startY = 80.
        int startX = (this.width - panelWidth) / 2;
        int startY = (this.height - panelHeight) / 2 + 10;

        // Master Switch
        this.addRenderableWidget(new FeriumButton(
            startX + 10, startY + 10, panelWidth - 20, 20,
            getShadersText(),
            b -> {
                this.shaders = !this.shaders;
                b.setMessage(getShadersText());
                // Rebuilding is needed because every dependent button reads shaders for its active
                // flag and label inside init(); changing only this button would leave them stale.
                this.rebuildWidgets();
            }
        ));

        // Shadow settings
        FeriumButton shadowsBtn = new FeriumButton(
            startX + 10, startY + 32, panelWidth - 20, 20,
            getShadowsText(),
            b -> {
                this.shadows = !this.shadows;
                b.setMessage(getShadowsText());
                // Rebuilds so that the resolution button's active flag and label follow the new
                // shadows value.
                this.rebuildWidgets();
            }
        );
        // A disabled button keeps its stored value, and saveConfig() still writes that value.
        shadowsBtn.active = this.shaders;
        this.addRenderableWidget(shadowsBtn);

        FeriumButton resBtn = new FeriumButton(
            startX + 10, startY + 54, panelWidth - 20, 20,
            getResolutionText(),
            b -> {
                cycleResolution();
                b.setMessage(getResolutionText());
            }
        );
        // Needs both switches on, which matches the INACTIVE rule in getResolutionText().
        resBtn.active = this.shaders && this.shadows;
        this.addRenderableWidget(resBtn);

        // Effects Toggles
        FeriumButton causticsBtn = new FeriumButton(
            startX + 10, startY + 76, panelWidth - 20, 20,
            getCausticsText(),
            b -> {
                this.caustics = !this.caustics;
                b.setMessage(getCausticsText());
            }
        );
        causticsBtn.active = this.shaders;
        this.addRenderableWidget(causticsBtn);

        FeriumButton wavesBtn = new FeriumButton(
            startX + 10, startY + 98, panelWidth - 20, 20,
            getWavesText(),
            b -> {
                this.waves = !this.waves;
                b.setMessage(getWavesText());
            }
        );
        wavesBtn.active = this.shaders;
        this.addRenderableWidget(wavesBtn);

        FeriumButton cloudsBtn = new FeriumButton(
            startX + 10, startY + 120, panelWidth - 20, 20,
            getCloudsText(),
            b -> {
                this.clouds = !this.clouds;
                b.setMessage(getCloudsText());
            }
        );
        cloudsBtn.active = this.shaders;
        this.addRenderableWidget(cloudsBtn);

        FeriumButton wetnessBtn = new FeriumButton(
            startX + 10, startY + 142, panelWidth - 20, 20,
            getWetnessText(),
            b -> {
                this.wetness = !this.wetness;
                b.setMessage(getWetnessText());
            }
        );
        wetnessBtn.active = this.shaders;
        this.addRenderableWidget(wetnessBtn);

        // Bottom Buttons
        int btnWidth = 115;
        // Save and Cancel share the bottom row, each 115 wide, with Cancel right-aligned; the two
        // fill the 240-pixel inner width with a 10-pixel gap between them.
        this.addRenderableWidget(new FeriumButton(
            startX + 10, startY + 185, btnWidth, 20,
            Component.literal("Save"),
            b -> {
                saveConfig();
                // Saving happens even when minecraft is null; only the return to the parent screen
                // is skipped.
                if (this.minecraft != null) {
                    this.minecraft.setScreenAndShow(this.parent);
                }
            }
        ));

        this.addRenderableWidget(new FeriumButton(
            startX + panelWidth - 10 - btnWidth, startY + 185, btnWidth, 20,
            Component.literal("Cancel"),
            b -> {
                // Leaves FeriumConfig untouched, so the working copies are dropped with this
                // screen.
                if (this.minecraft != null) {
                    this.minecraft.setScreenAndShow(this.parent);
                }
            }
        ));
    }

    private Component getShadersText() {
        return Component.literal("Ferium Shaders: ").append(this.shaders ? Component.literal("ENABLED").withColor(0x38BDF8) : Component.literal("DISABLED").withColor(0x94A3B8));
    }

    private Component getShadowsText() {
        // With shaders off the label reads INACTIVE, but the stored shadows value is kept.
        if (!this.shaders) {
            return Component.literal("Shadows: ").append(Component.literal("INACTIVE").withColor(0x64748B));
        }
        return Component.literal("Shadows: ").append(this.shadows ? Component.literal("ON").withColor(0x38BDF8) : Component.literal("OFF").withColor(0x94A3B8));
    }

    private Component getResolutionText() {
        // Reads INACTIVE unless shaders and shadows are both on.
        if (!this.shaders || !this.shadows) {
            return Component.literal("Shadow Resolution: ").append(Component.literal("INACTIVE").withColor(0x64748B));
        }
        return Component.literal("Shadow Resolution: ").append(Component.literal(this.resolution + "x" + this.resolution).withColor(0x38BDF8));
    }

    private Component getCausticsText() {
        if (!this.shaders) {
            return Component.literal("Water Caustics: ").append(Component.literal("INACTIVE").withColor(0x64748B));
        }
        return Component.literal("Water Caustics: ").append(this.caustics ? Component.literal("ON").withColor(0x38BDF8) : Component.literal("OFF").withColor(0x94A3B8));
    }

    private Component getWavesText() {
        if (!this.shaders) {
            return Component.literal("Water Waves: ").append(Component.literal("INACTIVE").withColor(0x64748B));
        }
        return Component.literal("Water Waves: ").append(this.waves ? Component.literal("ON").withColor(0x38BDF8) : Component.literal("OFF").withColor(0x94A3B8));
    }

    private Component getCloudsText() {
        if (!this.shaders) {
            return Component.literal("Volumetric Clouds: ").append(Component.literal("INACTIVE").withColor(0x64748B));
        }
        return Component.literal("Volumetric Clouds: ").append(this.clouds ? Component.literal("ON").withColor(0x38BDF8) : Component.literal("OFF").withColor(0x94A3B8));
    }

    private Component getWetnessText() {
        if (!this.shaders) {
            return Component.literal("Wetness/Rain Effects: ").append(Component.literal("INACTIVE").withColor(0x64748B));
        }
        return Component.literal("Wetness/Rain Effects: ").append(this.wetness ? Component.literal("ON").withColor(0x38BDF8) : Component.literal("OFF").withColor(0x94A3B8));
    }

    /**
     * Steps through 1024, 2048, 4096, 8192 and 16384, then wraps to 1024. Any other value, for
     * example one edited by hand in ferium.json, also jumps to 1024. From the default 4096, one
     * click gives 8192.
     */
    private void cycleResolution() {
        if (this.resolution == 1024) {
            this.resolution = 2048;
        } else if (this.resolution == 2048) {
            this.resolution = 4096;
        } else if (this.resolution == 4096) {
            this.resolution = 8192;
        } else if (this.resolution == 8192) {
            this.resolution = 16384;
        } else {
            this.resolution = 1024;
        }
    }

    private void saveConfig() {
        FeriumConfig config = FeriumConfig.get();
        // Compares the working copies against the stored values; if nothing differs, no file is
        // written and no caches or textures are touched.
        boolean shadersChanged = config.enableShaders != this.shaders;
        boolean effectsChanged = config.enableShadows != this.shadows || config.enableCaustics != this.caustics 
            || config.enableClouds != this.clouds || config.enableWaterWaves != this.waves || config.enableWetness != this.wetness;
        boolean resChanged = config.shadowResolution != this.resolution;

        boolean changed = shadersChanged || effectsChanged || resChanged;

        if (changed) {
            // Every field is copied, not just the changed ones, because save() writes the whole
            // instance.
            config.enableShaders = this.shaders;
            config.enableShadows = this.shadows;
            config.enableCaustics = this.caustics;
            config.enableClouds = this.clouds;
            config.enableWaterWaves = this.waves;
            config.enableWetness = this.wetness;
            config.shadowResolution = this.resolution;
            FeriumConfig.save();

            // Switching the shaders recompiles every pipeline with or without the overrides
            if (shadersChanged) {
                VulkanShaderEngine.clearVulkanCaches();
            }

            // Re-create textures if shaders/shadows are active and resolution changed
            if (resChanged && this.shaders && this.shadows) {
                // Only reached with shaders and shadows both on; otherwise the new resolution is
                // stored but the existing textures are left as they are.
                VulkanShadowPassManager.recreateTextures();
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Repeats the layout math from init() so the frame lines up with the buttons; a change to
        // one must be copied to the other.
        int panelWidth = 260;
        int panelHeight = 220;
        int startX = (this.width - panelWidth) / 2;
        int startY = (this.height - panelHeight) / 2 + 10;

        // 1. Draw background frame panel
        graphics.fill(startX, startY, startX + panelWidth, startY + panelHeight, 0xCD0A0F1D); // Translucent dark background
        
        // Each border edge is a one-pixel-thick fill along one side of the panel.
        graphics.fill(startX, startY, startX + panelWidth, startY + 1, 0xFF38BDF8); // Top
        graphics.fill(startX, startY + panelHeight - 1, startX + panelWidth, startY + panelHeight, 0x4038BDF8); // Bottom
        graphics.fill(startX, startY, startX + 1, startY + panelHeight, 0x4038BDF8); // Left
        graphics.fill(startX + panelWidth - 1, startY, startX + panelWidth, startY + panelHeight, 0x4038BDF8); // Right

        // 2. Draw title
        Component titleComponent = Component.literal("FERIUM OPTIONS").withColor(0x38BDF8);
        // Centres the title horizontally by its rendered width, 25 pixels above the panel.
        int w = this.font.width(titleComponent);
        graphics.text(this.font, titleComponent, (this.width - w) / 2, startY - 25, 0xFFFFFFFF, true);

        // Called last so the widgets draw over the panel background and title.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
