/*
 * Renders a storage terminal as a Minecraft container screen and drives it from a TerminalSession:
 * slot clicks, scrolling, search text and the three buttons are forwarded to the session, and the
 * visible grid, preview, carried stack and status text are read back for drawing. refresh() is the
 * sync point: it pushes the pending held source and preview on every call but rebuilds the grid
 * only when revision, scroll row or query changed. Mouse presses are tried in order: right-click
 * on a button, double-click collect, right-click drop during a pending gesture, scrollbar, then
 * vanilla. Flags set on a handled press make the next release return early so vanilla never sees
 * it.
 */
package dev.telverix.client;

import dev.telverix.core.SlotAddress;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public final class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {
    private static final Identifier CHEST_GUI = Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");
    private static final Identifier CREATIVE_SCROLL = Identifier.withDefaultNamespace("container/creative_inventory/scroller");
    private final TerminalSession session;
    private EditBox search;
    private Button cacheButton;
    private Button clearButton;
    private Button stackButton;
    private boolean scrollingBar;
    /**
     * Set when a press was handled here, so that mouseReleased swallows the following release
     * instead of passing it to the vanilla slot logic.
     */
    private boolean consumeInventoryCollectRelease;
    private boolean immediateClickConsumed;
    /**
     * The -1 sentinels make the first refresh rebuild the grid unless the session reports revision
     * -1 and scroll row -1 together.
     */
    private int lastRevision = -1;
    private int lastScroll = -1;
    private String lastQuery = "";
    public TerminalScreen(TerminalSession session, Inventory inventory) {
        super(new TerminalMenu(inventory), inventory, Component.literal("Terminal"), 230, 221);
        this.session = session;
        // (230 - 176) / 2 + 8 = 35: the 176-wide player inventory art is centred at x 27, and the
        // label sits 8 pixels inside it.
        this.inventoryLabelX = (this.imageWidth - 176) / 2 + 8;
        this.inventoryLabelY = 127;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }
    @Override
    protected void init() {
        super.init();
        int top = topPos + 2;
        int right = leftPos + imageWidth;
        // The box spans x 60 to 170, leaving the right-hand 55 pixels for three 15-wide buttons
        // placed 18 apart (right - 55, - 37, - 19).
        search = new EditBox(font, leftPos + 60, top + 1, imageWidth - 120, 14, Component.literal("Search"));
        search.setMaxLength(70);
        search.setValue(session.query());
        search.setHint(Component.literal("Search items"));
        // The responder only updates the session; the grid follows on the next refresh, at the
        // latest from containerTick, because lastQuery then differs.
        search.setResponder(session::setQuery);
        addRenderableWidget(search);
        stackButton = Button.builder(Component.literal("S"), b -> session.consolidateStacks()).bounds(right - 55, top + 1, 15, 14).tooltip(Tooltip.create(Component.literal("Combine stacks"))).build();
        addRenderableWidget(stackButton);
        cacheButton = Button.builder(Component.literal("C"), b -> session.startScan()).bounds(right - 37, top + 1, 15, 14).tooltip(Tooltip.create(Component.literal("Scan cache"))).build();
        addRenderableWidget(cacheButton);
        clearButton = Button.builder(Component.literal("×"), b -> session.clearCache()).bounds(right - 19, top + 1, 15, 14).tooltip(Tooltip.create(Component.literal("Clear cache"))).build();
        addRenderableWidget(clearButton);
        refresh();
    }
    public void refresh() {
        menu.setVirtualHeldSource(session.pendingSource(), session.pendingRemainder());
        menu.setOptimistic(session.preview());
        // The held-source and preview calls above run on every call; only the grid rebuild and the
        // carried update below are skipped when nothing changed.
        if (lastRevision == session.revision() && lastScroll == session.scrollRow() && lastQuery.equals(session.query())) return;
        // 12 columns by 6 rows, the same 12 passed to maxScrollRow everywhere else.
        menu.setVisible(session.visible(12, 6), session.scrollRow());
        lastRevision = session.revision();
        lastScroll = session.scrollRow();
        lastQuery = session.query();
        if (minecraft != null && minecraft.player != null) menu.setCarried(session.cursorForDisplay());
    }
    @Override
    protected void containerTick() {
        // Ticking the session first lets refresh show whatever the tick changed in the same frame.
        session.tick();
        this.refresh();
        // Repeated here because refresh sets the carried stack only after a rebuild, and the
        // cursor can change without one.
        if (minecraft != null && minecraft.player != null) menu.setCarried(session.cursorForDisplay());
    }
    @Override
    protected void slotClicked(Slot slot, int id, int mouseButton, ContainerInput input) {
        // A click outside any slot, or on a slot the menu cannot map, reaches the session as a
        // null address.
        SlotAddress address = slot == null ? null : menu.at(slot.index);
        session.dispatch(address, id, mouseButton, input);
        this.refresh();
        if (minecraft != null && minecraft.player != null) menu.setCarried(session.cursorForDisplay());
    }
    private int scrollTrackX() { return leftPos + imageWidth - 7; }
    private int scrollTrackTop() { return topPos + 18; }
    private int scrollTrackHeight() { return 108; }
    private int scrollThumbHeight() { return 15; }
    private void moveScrollbar(double mouseY) {
        int max = session.maxScrollRow(12);
        int length = Math.max(1, scrollTrackHeight() - scrollThumbHeight());
        // The thumb centre follows the mouse over a 93-pixel travel (108 - 15). With max 10 and
        // the mouse 54 pixels below the track top: (54 - 7.5) / 93 * 10 = 5, so row 5. Positions
        // above or below the track give rows outside 0 to max, passed to scrollTo as they are.
        int row = (int) Math.round((mouseY - scrollTrackTop() - scrollThumbHeight() / 2.0) / length * max);
        session.scrollTo(row);
        refresh();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The button lambdas cover left clicks; these three hit tests give a right click on an
        // active button the same action.
        if (event.button() == 1
            && stackButton != null
            && stackButton.active
            && event.x() >= stackButton.getX()
            && event.x() < stackButton.getX() + stackButton.getWidth()
            && event.y() >= stackButton.getY()
            && event.y() < stackButton.getY() + stackButton.getHeight()) {
            session.consolidateStacks();
            return true;
        }
        if (event.button() == 1
            && cacheButton != null
            && cacheButton.active
            && event.x() >= cacheButton.getX()
            && event.x() < cacheButton.getX() + cacheButton.getWidth()
            && event.y() >= cacheButton.getY()
            && event.y() < cacheButton.getY() + cacheButton.getHeight()) {
            session.startScan();
            return true;
        }
        if (event.button() == 1
            && clearButton != null
            && clearButton.active
            && event.x() >= clearButton.getX()
            && event.x() < clearButton.getX() + clearButton.getWidth()
            && event.y() >= clearButton.getY()
            && event.y() < clearButton.getY() + clearButton.getHeight()) {
            session.clearCache();
            return true;
        }
        if (event.button() == 0 && doubleClick && minecraft != null && minecraft.player != null) {
            Slot clicked = null;
            // Skips the first 72 menu slots, the same count as the 12 by 6 grid, so only slots
            // from index 72 on can be hit here.
            for (int i = 72; i < menu.slots.size(); i++) {
                Slot candidate = menu.slots.get(i);
                if (candidate.isActive() && this.isHovering(candidate.x, candidate.y, 16, 16, event.x(), event.y())) {
                    clicked = candidate;
                    break;
                }
            }
            SlotAddress address = clicked == null ? null : menu.at(clicked.index);
            // A double-click on empty space still calls the session with a null address; only a
            // true result consumes the click and its release.
            if (session.collectInventoryOnly(address)) {
                consumeInventoryCollectRelease = true;
                refresh();
                return true;
            }
        }
        // While a gesture is pending, a right click without shift on any mapped slot is sent to
        // the session as a plain left PICKUP on that slot, using the slot index as id.
        if (session.hasPendingGesture() && event.button() == 1 && !event.hasShiftDown()) {
            for (Slot target : menu.slots) {
                if (target.isActive() && this.isHovering(target.x, target.y, 16, 16, event.x(), event.y())) {
                    SlotAddress destination = menu.at(target.index);
                    if (destination != null) {
                        session.dispatch(destination, target.index, 0, ContainerInput.PICKUP);
                        immediateClickConsumed = true;
                        refresh();
                        menu.setCarried(session.cursorForDisplay());
                        return true;
                    }
                }
            }
        }
        // The 7-pixel track takes clicks only when there is more than one page of rows to scroll.
        if (session.maxScrollRow(12) > 0
            && event.button() == 0
            && event.x() >= scrollTrackX()
            && event.x() < scrollTrackX() + 7
            && event.y() >= scrollTrackTop()
            && event.y() < scrollTrackTop() + scrollTrackHeight()) {
            scrollingBar = true;
            moveScrollbar(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (scrollingBar) {
            moveScrollbar(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Each release clears only the first set flag, checked in this order; any other set flag
        // waits for a later release.
        if (immediateClickConsumed) {
            immediateClickConsumed = false;
            return true;
        }
        if (consumeInventoryCollectRelease) {
            consumeInventoryCollectRelease = false;
            return true;
        }
        if (scrollingBar) {
            scrollingBar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only the upper 125 pixels, the grid area above the player inventory, scroll the grid;
        // wheel down (negative) moves one row forward.
        if (vertical != 0 && mouseX >= leftPos && mouseX < leftPos + imageWidth && mouseY >= topPos && mouseY < topPos + 125) {
            session.scroll(vertical < 0 ? 1 : -1);
            this.refresh();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }
    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box has focus every key goes to it, so typing the inventory key cannot
        // close the screen; Escape drops focus instead of closing.
        if (search != null && search.isFocused()) {
            if (event.isEscape()) { search.setFocused(false); setFocused(null); return true; }
            search.keyPressed(event); return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor out, int mouseX, int mouseY, float delta) {
        super.extractBackground(out, mouseX, mouseY, delta);
        // The 230-pixel top panel is assembled from the 176-wide chest art: the left 169 columns,
        // a 54-wide slice from u 7 as filler, then the 7-pixel right edge from u 169 (169 + 54 + 7
        // = 230).
        out.blit(RenderPipelines.GUI_TEXTURED, CHEST_GUI, leftPos, topPos, 0, 0, 169, 125, 256, 256);
        out.blit(RenderPipelines.GUI_TEXTURED, CHEST_GUI, leftPos + 169, topPos, 7, 0, 54, 125, 256, 256);
        out.blit(RenderPipelines.GUI_TEXTURED, CHEST_GUI, leftPos + 223, topPos, 169, 0, 7, 125, 256, 256);
        // The 176 by 96 player inventory sits at x 27, with 27-pixel bottom-edge strips from v 215
        // filling both sides (27 + 176 + 27 = 230), for a total height of 125 + 96 = 221.
        out.blit(RenderPipelines.GUI_TEXTURED, CHEST_GUI, leftPos + 27, topPos + 125, 0, 126, 176, 96, 256, 256);
        out.blit(RenderPipelines.GUI_TEXTURED, CHEST_GUI, leftPos, topPos + 125, 0, 215, 27, 7, 256, 256);
        out.blit(RenderPipelines.GUI_TEXTURED, CHEST_GUI, leftPos + 203, topPos + 125, 149, 215, 27, 7, 256, 256);
        if (session.maxScrollRow(12) > 0) {
            int top = scrollTrackTop();
            int x = scrollTrackX();
            out.fill(x, top, x + 7, top + scrollTrackHeight(), 0xFF8B8B8B);
            // Maps the row onto the 93-pixel travel: row 5 of 10 gives 5 * 93 / 10 = 46 with
            // integer division.
            int offset = session.scrollRow() * (scrollTrackHeight() - scrollThumbHeight()) / session.maxScrollRow(12);
            out.blitSprite(RenderPipelines.GUI_TEXTURED, CREATIVE_SCROLL, x, top + offset, 7, scrollThumbHeight());
        }
    }
    @Override
    protected void extractLabels(GuiGraphicsExtractor out, int mouseX, int mouseY) {
        extractTitle(out);
        out.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
        // Text here is drawn in screen-relative coordinates, while mouse coordinates are absolute,
        // so hover boxes add leftPos and topPos.
        int titleX = leftPos + 7;
        int titleY = topPos + 3;
        if (mouseX >= titleX && mouseX < titleX + 48 && mouseY >= titleY && mouseY < titleY + 14) {
            out.setTooltipForNextFrame(Component.literal(session.status()), mouseX, mouseY);
        }
        if (session.changedCount() > 0) {
            // The badge at relative (52, 6) matches the hover box at leftPos + 49, topPos + 3,
            // shifted for the tooltip margin.
            out.text(font, "!", 52, 6, 0xFFFF3535, true);
            int badgeX = leftPos + 49;
            int badgeY = topPos + 3;
            if (mouseX >= badgeX && mouseX < badgeX + 10 && mouseY >= badgeY && mouseY < badgeY + 13) {
                out.setTooltipForNextFrame(Component.literal(session.cacheWarning()), mouseX, mouseY);
            }
        }
    }

    // Draws the title, then overlays a green copy clipped to the scan progress.
    private void extractTitle(GuiGraphicsExtractor out) {
        int color = session.titleColor();
        out.text(font, title, titleLabelX, titleLabelY, color, false);
        // Counts each glyph as its width minus one, dropping the trailing spacing column, so
        // progress is measured only over inked pixels.
        int fullWidth = title.getString().codePoints()
            .map(codePoint -> font.width(Character.toString(codePoint)))
            .reduce(0, (left, right) -> left + Math.max(0, right - 1));
        int remaining = session.scanProgressPixels(fullWidth);
        // Zero progress means no green overlay and no scissor at all.
        if (remaining == 0) return;
        int width = 0;
        // Turns the inked-pixel count back into a screen width by re-adding each spacing column
        // that is passed. With two 6-wide glyphs and 7 remaining: first glyph 5 visible, width 6
        // after spacing, 2 left; second glyph 2 visible, width 8, stop.
        for (int codePoint : title.getString().codePoints().toArray()) {
            int glyph = font.width(Character.toString(codePoint));
            int visible = Math.min(remaining, Math.max(0, glyph - 1));
            width += visible;
            remaining -= visible;
            if (remaining == 0) break;
            width += glyph - visible;
        }
        out.enableScissor(titleLabelX, titleLabelY, titleLabelX + width, titleLabelY + font.lineHeight);
        // The finally block keeps a failed draw from leaving the scissor active for the rest of
        // the frame.
        try {
            out.text(font, title, titleLabelX, titleLabelY, 0xFF55FF55, false);
        } finally {
            out.disableScissor();
        }
    }
    /**
     * The session is closed only here; removed() below is left empty, so it does not close the
     * session.
     */
    @Override public void onClose() { session.close(); minecraft.gui.setScreen(null); }
    @Override public void removed() {}
}
