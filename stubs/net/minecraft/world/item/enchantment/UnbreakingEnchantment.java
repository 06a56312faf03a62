// Stand-in for the game's unbreaking enchantment, a subclass that overrides getMaxLevel.
package net.minecraft.world.item.enchantment;

public class UnbreakingEnchantment extends Enchantment {
    @Override
    public int getMaxLevel() {
        return 3;
    }
}
