// Stand-in for Minecraft 26.2's AbstractContainerScreen: a menu's slots drawn in a centred image, and the vanilla click forms on them.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** The slot id of a click outside the image. */
    private static final int OUTSIDE = -999;

    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle = Component.literal("Inventory");

    private Slot lastClickSlot;
    private boolean skipNextRelease;
    private boolean quickCrafting;
    private int quickCraftingType;
    private final List<Slot> quickCraftSlots = new ArrayList<>();

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        this(menu, inventory, title, 176, 166);
    }

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // The player's inventory rows start 83 above the image's bottom edge; the label sits just above them.
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Whether the mouse is in the area (x, y, width, height) given relative to the image's corner. */
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relativeX = mouseX - leftPos;
        double relativeY = mouseY - topPos;
        return relativeX >= x && relativeX < x + width && relativeY >= y && relativeY < y + height;
    }

    private Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    private boolean outsideImage(double mouseX, double mouseY) {
        return mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
    }

    /** Sends one click to the game; a screen over its own menu replaces this. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    /**
     * Widgets first. Then a double left click on the slot of the previous press gathers matching items; with
     * an item on the cursor a press starts a drag over slots; otherwise the press picks up (or, with Shift,
     * moves) the slot's stack, or drops the cursor outside the image.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        int button = event.button();
        if (button != 0 && button != 1) {
            return false;
        }
        Slot slot = slotAt(event.x(), event.y());
        boolean repeat = slot != null && slot == lastClickSlot;
        lastClickSlot = slot;
        if (doubleClick && button == 0 && repeat) {
            slotClicked(slot, slot.index, 0, ContainerInput.PICKUP_ALL);
            skipNextRelease = true;
            return true;
        }
        if (!menu.getCarried().isEmpty()) {
            quickCrafting = true;
            quickCraftingType = button;
            quickCraftSlots.clear();
            addQuickCraftSlot(slot);
            return true;
        }
        skipNextRelease = true;
        ContainerInput input = event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
        if (slot != null) {
            slotClicked(slot, slot.index, button, input);
        } else if (outsideImage(event.x(), event.y())) {
            slotClicked(null, OUTSIDE, button, input);
        }
        return true;
    }

    /** A slot joins the drag once, if it can take the carried item and the cursor has an item left for it. */
    private void addQuickCraftSlot(Slot slot) {
        ItemStack carried = menu.getCarried();
        if (slot != null && !quickCraftSlots.contains(slot)
                && AbstractContainerMenu.canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                && menu.canDragTo(slot) && carried.getCount() > quickCraftSlots.size()) {
            quickCraftSlots.add(slot);
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (quickCrafting) {
            addQuickCraftSlot(slotAt(event.x(), event.y()));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    /**
     * Ends a drag: over several slots the carried stack is spread by the quick-craft clicks; over one slot or
     * none it is a plain click with the released button.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (skipNextRelease) {
            skipNextRelease = false;
            return true;
        }
        if (!quickCrafting) {
            return super.mouseReleased(event);
        }
        quickCrafting = false;
        if (quickCraftSlots.size() > 1) {
            slotClicked(null, OUTSIDE, AbstractContainerMenu.getQuickcraftMask(0, quickCraftingType), ContainerInput.QUICK_CRAFT);
            for (Slot slot : quickCraftSlots) {
                slotClicked(slot, slot.index, AbstractContainerMenu.getQuickcraftMask(1, quickCraftingType), ContainerInput.QUICK_CRAFT);
            }
            slotClicked(null, OUTSIDE, AbstractContainerMenu.getQuickcraftMask(2, quickCraftingType), ContainerInput.QUICK_CRAFT);
        } else {
            Slot slot = slotAt(event.x(), event.y());
            if (slot != null) {
                slotClicked(slot, slot.index, event.button(), ContainerInput.PICKUP);
            } else if (outsideImage(event.x(), event.y())) {
                slotClicked(null, OUTSIDE, event.button(), ContainerInput.PICKUP);
            }
        }
        quickCraftSlots.clear();
        return true;
    }

    /** Escape (through Screen) and E close; over a slot, 1–9 swap it with that hotbar slot and Q throws one. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        int key = event.key();
        if (key == KeyEvent.KEY_E) {
            onClose();
            return true;
        }
        Slot hovered = slotAt(minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos());
        if (hovered == null) {
            return false;
        }
        if (key >= KeyEvent.KEY_1 && key <= KeyEvent.KEY_9) {
            slotClicked(hovered, hovered.index, key - KeyEvent.KEY_1, ContainerInput.SWAP);
            return true;
        }
        if (key == KeyEvent.KEY_Q && hovered.hasItem()) {
            slotClicked(hovered, hovered.index, 0, ContainerInput.THROW);
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
    }

    /**
     * Background, each slot's item, widgets, then labels relative to the image, the cursor's item at the
     * mouse, and the hovered slot's item name as the tooltip when the cursor is empty.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
        extractBackground(out, mouseX, mouseY, partial);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                out.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            }
        }
        for (Renderable renderable : renderables) {
            renderable.extractRenderState(out, mouseX, mouseY, partial);
        }
        out.pose().pushMatrix();
        out.pose().translate(leftPos, topPos);
        extractLabels(out, mouseX, mouseY);
        out.pose().popMatrix();
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            out.cursorItem(carried, mouseX, mouseY);
        } else {
            Slot hovered = slotAt(mouseX, mouseY);
            if (hovered != null && hovered.hasItem()) {
                out.setTooltipForNextFrame(hovered.getItem().getHoverName(), mouseX, mouseY);
            }
        }
    }

    protected void extractLabels(GuiGraphicsExtractor out, int mouseX, int mouseY) {
        out.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        out.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }
}
