// Stand-in for the game's protection enchantment, a subclass that overrides getMaxLevel.
package net.minecraft.world.item.enchantment;

public class ProtectionEnchantment extends Enchantment {
    @Override
    public int getMaxLevel() {
        return 4;
    }
}
