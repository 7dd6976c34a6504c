// Stand-in for Minecraft 26.2's ContainerScreen: the screen of chest, barrel and shulker box menus, rows of 9 above the player's inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");

    private final int rows;

    /** The menu's slots are its rows of 9, then the player's 36. */
    public ContainerScreen(AbstractContainerMenu menu, Inventory inventory, Component title) {
        this(menu, inventory, title, (menu.slots.size() - 36) / 9);
    }

    private ContainerScreen(AbstractContainerMenu menu, Inventory inventory, Component title, int rows) {
        super(menu, inventory, title, 176, 114 + rows * 18);
        this.rows = rows;
    }

    /** The texture's top with this many rows, then its player inventory part. */
    @Override
    public void extractBackground(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
        out.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0, 0, imageWidth, rows * 18 + 17, 256, 256);
        out.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos + rows * 18 + 17, 0, 126, imageWidth, 96, 256, 256);
    }
}
