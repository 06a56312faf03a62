// Stand-in for Minecraft's Potion; the registry key tells potions apart.
package net.minecraft.world.item.alchemy;

public class Potion {
}
