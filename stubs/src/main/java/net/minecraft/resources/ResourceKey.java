// Stand-in for Minecraft 26.2's ResourceKey: the id of a registered value, such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
