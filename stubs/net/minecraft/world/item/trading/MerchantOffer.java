// Stand-in for Minecraft's MerchantOffer: keeps the costs, result, uses, xp and price multiplier it is given.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        // The game uses ItemStack.EMPTY here, not null.
        this(costA, null, result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(
            ItemStack costA,
            ItemStack costB,
            ItemStack result,
            int maxUses,
            int xp,
            float priceMultiplier
    ) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getCostA() {
        // The game's getCostA adjusts the count for demand and special price; here it does not.
        return costA;
    }

    /**
     * Null when the offer has one cost.
     */
    public ItemStack getCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getXp() {
        return xp;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }
}
