// Stand-in for the game's efficiency enchantment, a subclass that overrides getMaxLevel.
package net.minecraft.world.item.enchantment;

public class EfficiencyEnchantment extends Enchantment {
    @Override
    public int getMaxLevel() {
        return 5;
    }
}
