package net.velvaro.ferium.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.velvaro.ferium.accessor.ScreenAccessor;
import net.velvaro.ferium.gui.FeriumConfigScreen;
import net.velvaro.ferium.gui.FeriumLogoButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects Ferium's config button into the video-settings screen.
 *
 * <p>We inject at TAIL of {@code init(II)V} so the button is added after the
 * screen's own widgets.</p>
 */
@Mixin(Screen.class)
public abstract class ScreenMixin implements ScreenAccessor {

    @Override
    @Invoker("addRenderableWidget")
    public abstract <T extends GuiEventListener & Renderable & NarratableEntry> T invokeAddRenderableWidget(T widget);

    /**
     * With remap off, both the Mojang and the intermediary descriptor are listed, so init matches
     * under either mapping. It fires for every Screen subclass, so the class-name check filters.
     */
    @Inject(
            method = {
                    "init(II)V",   // Mojang name
                    "method_25426(II)V" // intermediary name
            },
            at = @At("TAIL"),
            remap = false
    )
    private void ferium$addSettingsButton(int width, int height, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        // getClass() gives the runtime subclass, not Screen.
        String cls = self.getClass().getName();

        // Match video settings screens by class name.
        boolean isVideoSettings = cls.endsWith(".VideoSettingsScreen")
                // Intermediary class name.
                || cls.equals("net.minecraft.class_449");

        if (!isVideoSettings) return;

        // Placed 24 px left of the right edge and 8 px down. self.width is read after init, so the
        // position follows the current width. self is passed as the parent screen.
        FeriumLogoButton logoBtn = new FeriumLogoButton(
                self.width - 24,
                8,
                btn -> Minecraft.getInstance().setScreenAndShow(
                        new FeriumConfigScreen(self))
        );
        this.invokeAddRenderableWidget(logoBtn);
    }
}
