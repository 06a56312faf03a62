// Stand-in for Minecraft's Enchantment. As in the game, an enchantment with more than one level is a
// subclass that overrides getMaxLevel.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    public int getMaxLevel() {
        return 1;
    }
}
