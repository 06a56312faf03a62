// Stand-in for Minecraft's Item: its max stack size, max damage and whether it can be enchanted.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final boolean enchantable;

    public Item(int maxStackSize, int maxDamage, boolean enchantable) {
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        this.enchantable = enchantable;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /**
     * The game's version takes the stack and derives this from stack size and durability.
     */
    public boolean isEnchantable() {
        return enchantable;
    }

    @Override
    public String toString() {
        return ForgeRegistries.ITEMS.getKey(this).path();
    }
}
