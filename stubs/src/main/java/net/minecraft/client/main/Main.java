// Stand-in for Minecraft 26.2's client entry point: joins one small singleplayer world and turns
// typed commands, one a line, into the mouse, keyboard and tick input that the game would give.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's entry point, which opens a window and drives the game from its render loop,
 * this one reads text commands from standard input and runs client ticks between them.
 */
public final class Main {
    private static final long TICK_NANOS = 50_000_000L;
    private static final String COMMANDS = """
            Commands:
              inventory                          the inventory key: opens the inventory screen
              click X Y [right] [shift] [double] press and release a mouse button at GUI coordinates X Y
              press X Y [right] | drag X Y | release X Y [right]   a drag, step by step
              move X Y                           move the mouse
              scroll X Y AMOUNT                  mouse wheel (negative is down)
              key NAME                           escape, e, q, 1..9, backspace, at the mouse's position
              type TEXT                          characters to the focused widget
              use X Y Z                          right-click that block by hand
              sneak on|off                       hold or release Shift
              hotbar N                           select hotbar slot N (0-8)
              wait N                             run N client ticks, 50 ms each
              screen                             print the current screen as drawn
              quit                               leave the world and exit
            """;

    private final Minecraft minecraft;
    private final PrintStream out;
    private long nextTick = System.nanoTime();

    /**
     * Makes the game directory and joins its world, saves/Example, standing at 0 64 0; the items are
     * those saved when the player last left it, or the example's at the first start.
     */
    public Main(Path gameDirectory, PrintStream out) throws IOException {
        this.out = out;
        Path save = gameDirectory.resolve("saves").resolve("Example");
        Files.createDirectories(save);
        minecraft = new Minecraft(gameDirectory.toFile());
        minecraft.joinSingleplayer(save, exampleWorld(), 0.5, 64, 0.5);
        Inventory inventory = minecraft.player.getInventory();
        inventory.setItem(0, new ItemStack(Items.SHULKER_BOX));
        inventory.setItem(1, new ItemStack(Items.COBBLESTONE, 32));
        inventory.setItem(9, new ItemStack(Items.OAK_LOG, 3));
        inventory.setItem(20, new ItemStack(Items.COBBLESTONE, 16));
        minecraft.getSingleplayerServer().load();
        tick();
    }

    public static void main(String[] args) throws IOException {
        Path gameDirectory = Path.of("run");
        // Only --gameDir is read here; any other option that Minecraft's launcher passes is
        // ignored.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDirectory = Path.of(args[i + 1]);
        }
        Main client = new Main(gameDirectory, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && client.execute(line)) {
            // One command a line, until quit or the end of input.
        }
        client.execute("quit");
    }

    /**
     * The world: a single chest, a double chest, a barrel and a shulker box within reach of 0 64 0,
     * a chest out of reach at 8 64 0, and stone under the player.
     */
    private static ClientLevel exampleWorld() {
        ClientLevel level = new ClientLevel();
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());
        level.setBlock(new BlockPos(2, 64, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
        level.setBlock(new BlockPos(0, 64, 2), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT));
        level.setBlock(new BlockPos(1, 64, 2), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT));
        level.setBlock(new BlockPos(-2, 64, 0), Blocks.BARREL.defaultBlockState());
        level.setBlock(new BlockPos(0, 64, -2), Blocks.SHULKER_BOX.defaultBlockState());
        level.setBlock(new BlockPos(8, 64, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
        Container chest = level.getContainer(new BlockPos(2, 64, 0));
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        chest.setItem(1, new ItemStack(Items.DIAMOND_PICKAXE));
        chest.setItem(5, new ItemStack(Items.COBBLESTONE, 10));
        Container left = level.getContainer(new BlockPos(0, 64, 2));
        left.setItem(0, new ItemStack(Items.OAK_LOG, 64));
        left.setItem(1, named(Items.BREAD, 5, "Lunch"));
        left.setItem(2, new ItemStack(Items.BREAD, 7));
        level.getContainer(new BlockPos(1, 64, 2)).setItem(3, new ItemStack(Items.IRON_INGOT, 12));
        Container barrel = level.getContainer(new BlockPos(-2, 64, 0));
        barrel.setItem(0, new ItemStack(Items.COBBLESTONE, 30));
        barrel.setItem(3, new ItemStack(Items.ENDER_PEARL, 4));
        level.getContainer(new BlockPos(0, 64, -2)).setItem(0, new ItemStack(Items.IRON_INGOT, 16));
        level.getContainer(new BlockPos(8, 64, 0)).setItem(0, new ItemStack(Items.ENDER_PEARL, 8));
        return level;
    }

    private static ItemStack named(Item item, int count, String name) {
        ItemStack stack = new ItemStack(item, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /** One client tick, 50 ms after the last one, as the game loop runs them. */
    public void tick() {
        long wait = nextTick - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        nextTick = Math.max(nextTick, System.nanoTime() - TICK_NANOS) + TICK_NANOS;
        minecraft.tick();
    }

    /** Runs one command line and the tick after it; false once the player has quit. */
    public boolean execute(String line) {
        int comment = line.indexOf('#');
        String[] words = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
        if (words[0].isEmpty()) return true;
        if (minecraft.player == null) return false;
        try {
            switch (words[0]) {
                case "quit" -> {
                    minecraft.disconnect();
                    return false;
                }
                case "wait" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
                    return true;
                }
                case "screen" -> printScreen();
                default -> {
                    if (!input(words)) {
                        out.print(COMMANDS);
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("Could not run '" + line.trim() + "': " + e);
            out.print(COMMANDS);
            return true;
        }
        tick();
        return true;
    }

    /** Player input; false for an unknown command. */
    private boolean input(String[] words) {
        String args = String.join(" ", words);
        boolean right = args.contains(" right");
        switch (words[0]) {
            case "inventory" -> {
                if (minecraft.gui.screen() == null) minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
                else minecraft.keyboardHandler.press("e");
            }
            case "click" -> {
                minecraft.mouseHandler.move(number(words[1]), number(words[2]));
                minecraft.mouseHandler.press(right ? 1 : 0, args.contains(" shift"), args.contains(" double"));
                minecraft.mouseHandler.release(right ? 1 : 0);
            }
            case "press" -> {
                minecraft.mouseHandler.move(number(words[1]), number(words[2]));
                minecraft.mouseHandler.press(right ? 1 : 0, false, false);
            }
            case "drag" -> minecraft.mouseHandler.drag(number(words[1]), number(words[2]));
            case "release" -> {
                minecraft.mouseHandler.move(number(words[1]), number(words[2]));
                minecraft.mouseHandler.release(right ? 1 : 0);
            }
            case "move" -> minecraft.mouseHandler.move(number(words[1]), number(words[2]));
            case "scroll" -> {
                minecraft.mouseHandler.move(number(words[1]), number(words[2]));
                minecraft.mouseHandler.scroll(number(words[3]));
            }
            case "key" -> minecraft.keyboardHandler.press(words[1]);
            case "type" -> minecraft.keyboardHandler.type(args.substring("type ".length()));
            case "use" -> use(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
            case "sneak" -> minecraft.player.setShiftKeyDown(words[1].equals("on"));
            case "hotbar" -> {
                int slot = Integer.parseInt(words[1]);
                minecraft.player.getInventory().setSelectedSlot(slot);
                minecraft.player.connection.send(new ServerboundSetCarriedItemPacket(slot));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    /** Aims from the eyes at the block's centre, as the crosshair would, and uses what it hits. */
    private void use(BlockPos pos) {
        if (minecraft.gui.screen() != null) {
            out.println("Close the screen first");
            return;
        }
        Vec3 eye = minecraft.player.getEyePosition();
        // Unlike the game's crosshair pick, which casts along the player's look direction, this
        // ray is aimed straight at the block's centre, so the player's rotation plays no part in
        // what is hit.
        BlockHitResult hit = minecraft.level.clip(new ClipContext(eye, Vec3.atCenterOf(pos),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, minecraft.player));
        if (hit.getType() == HitResult.Type.BLOCK) {
            minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
        }
    }

    /** The current screen as drawn at the mouse, then its widgets with their bounds. */
    private void printScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.println("No screen");
            return;
        }
        out.println("Screen " + screen.getClass().getSimpleName());
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
        screen.extractRenderState(frame, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(), 0);
        frame.lines().forEach(out::println);
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                out.println("widget \"" + widget.getMessage().getString() + "\" at " + widget.getX() + "," + widget.getY()
                        + " size " + widget.getWidth() + "x" + widget.getHeight()
                        + (widget instanceof LockIconButton lock ? lock.isLocked() ? " locked" : " unlocked" : ""));
            }
        }
    }
}
