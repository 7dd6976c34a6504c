/*
 * Mixin exposes Screen's protected addRenderableWidget, so code outside a Screen subclass can add
 * a widget that is both drawn and given input events.
 */
package dev.telverix.mixin;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface ScreenInvoker {
    @Invoker("addRenderableWidget")
    GuiEventListener telveRix$addRenderableWidget(GuiEventListener widget);
}
