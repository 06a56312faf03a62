// Example, not part of the mod: it does Forge's part for one villager profession, then plays the villager.
// Forge posts a VillagerTradesEvent with vanilla-like farmer listings at levels 1 to 5 and the mod replaces
// them; a villager then asks each new listing for an offer with a seeded RandomSource.
package example;

import com.zalvevik.tradechaos.TradeChaos;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class VillagerTradesExample {
    private VillagerTradesExample() {}

    public static void main(String[] args) {
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        trades.put(1, new ArrayList<>(List.of(sell("wheat", 20, "emerald", 1), sell("emerald", 1, "bread", 6))));
        trades.put(2, new ArrayList<>(List.of(sell("emerald", 1, "bread", 4))));
        trades.put(3, new ArrayList<>(List.of(sell("bread", 12, "emerald", 1))));
        trades.put(4, new ArrayList<>(List.of(sell("wheat", 32, "emerald", 2))));
        trades.put(5, new ArrayList<>(List.of(sell("emerald", 3, "bread", 16))));

        TradeChaos.ForgeEvents.replaceVillagerTrades(new VillagerTradesEvent(trades));

        RandomSource random = RandomSource.create(12);
        // Minecraft's Entity is abstract and its constructor takes an entity type and a level, so
        // this no-argument construction works only against this stub's Entity.
        Entity villager = new Entity();
        for (int level = 1; level <= 5; level++) {
            System.out.println("Level " + level + ": " + trades.get(level));
            for (VillagerTrades.ItemListing listing : trades.get(level)) {
                MerchantOffer offer = listing.getOffer(villager, random);
                System.out.println("  " + offer.getCostA()
                        + (offer.getCostB() == null ? "" : " + " + offer.getCostB())
                        + " -> " + offer.getResult()
                        + " (" + offer.getMaxUses() + " uses, " + offer.getXp() + " xp)");
            }
        }
    }

    private static VillagerTrades.ItemListing sell(String cost, int costCount, String result, int resultCount) {
        return (trader, random) -> new MerchantOffer(
                stack(cost, costCount), stack(result, resultCount), 16, 2, 0.05F);
    }

    private static ItemStack stack(String path, int count) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", path)), count);
    }
}
