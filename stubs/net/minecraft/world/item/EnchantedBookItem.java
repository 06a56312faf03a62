// Stand-in for Minecraft's EnchantedBookItem.
package net.minecraft.world.item;

import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem() {
        super(1, 0, false);
    }

    public static void addEnchantment(ItemStack stack, EnchantmentInstance instance) {
        // The game keeps these apart as stored enchantments.
        stack.enchant(instance.enchantment, instance.level);
    }
}
