// Stand-in for Minecraft's ItemStack: a count of one item, with its damage, enchantments and potion.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemStack {
    private final Item item;
    private final int count;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private int damage;
    private Potion potion;

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public int getMaxStackSize() {
        return item.getMaxStackSize();
    }

    public int getMaxDamage() {
        return item.getMaxDamage();
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = damage;
    }

    /**
     * The game also requires a damageable item.
     */
    public boolean isDamaged() {
        return damage > 0;
    }

    public boolean isEnchantable() {
        return item.isEnchantable();
    }

    /**
     * The game appends, so a repeat adds an entry; here it overwrites the level.
     */
    public void enchant(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return enchantments;
    }

    public Potion getPotion() {
        return potion;
    }

    public void setPotion(Potion potion) {
        this.potion = potion;
    }

    /**
     * The game prints only count and item.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(count + " " + item);
        if (potion != null) {
            text.append(" of ").append(ForgeRegistries.POTIONS.getKey(potion).path());
        }
        enchantments.forEach((enchantment, level) -> text.append(' ')
                .append(ForgeRegistries.ENCHANTMENTS.getKey(enchantment).path()).append(' ').append(level));
        if (isDamaged()) {
            text.append(" damaged ").append(damage).append('/').append(getMaxDamage());
        }
        return text.toString();
    }
}
