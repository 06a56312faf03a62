// Stand-in for the game's sharpness enchantment, a subclass that overrides getMaxLevel.
package net.minecraft.world.item.enchantment;

public class SharpnessEnchantment extends Enchantment {
    @Override
    public int getMaxLevel() {
        return 5;
    }
}
