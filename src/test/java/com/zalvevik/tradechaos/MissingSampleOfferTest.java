/*
 * Checks that the mod's replacement for a level-1 listing returns null while the vanilla listing
 * gives no offer, and returns an offer once the vanilla listing does. A flag flipped after the
 * replacement switches the vanilla listing's behaviour. Standard error is captured over all three
 * calls so the "[Trade Chaos]" tag can be counted.
 */
package com.zalvevik.tradechaos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own: the mod warns only once per JVM and caches what its first offer finds.
 */
class MissingSampleOfferTest {
    @Test
    void noOfferUntilAListingGivesASample() {
        Item emerald = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "emerald"));
        // An array because the lambda may only capture effectively final locals; setting its
        // element later changes what the vanilla listing returns.
        boolean[] gives = {false};
        VillagerTrades.ItemListing vanilla = (trader, random) -> gives[0]
                ? new MerchantOffer(new ItemStack(emerald, 1), new ItemStack(emerald, 2), 16, 2, 0.05F)
                : null;
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        trades.put(1, new ArrayList<>(List.of(vanilla)));
        TradeChaos.ForgeEvents.replaceVillagerTrades(new VillagerTradesEvent(trades));
        // Read only after the event is handled, so this is whatever listing the mod left at index
        // 0 of level 1.
        VillagerTrades.ItemListing listing = trades.get(1).get(0);
        RandomSource random = RandomSource.create(1);

        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream original = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            // Two calls while the vanilla listing returns null; together with the third call they
            // may print the tag only once in total.
            assertNull(listing.getOffer(new Entity(), random));
            assertNull(listing.getOffer(new Entity(), random));
            gives[0] = true;
            assertNotNull(listing.getOffer(new Entity(), random));
        } finally {
            System.setErr(original);
        }

        assertEquals(1, errors.toString().split("\\[Trade Chaos]", -1).length - 1);
    }
}
