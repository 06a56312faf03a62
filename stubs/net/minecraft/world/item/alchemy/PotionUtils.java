// Stand-in for Minecraft's PotionUtils.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    private PotionUtils() {}

    public static ItemStack setPotion(ItemStack stack, Potion potion) {
        // The game writes a tag and removes it for the empty potion.
        stack.setPotion(potion);
        return stack;
    }
}
