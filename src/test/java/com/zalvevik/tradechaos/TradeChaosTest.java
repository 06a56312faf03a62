/*
 * Exercises the mod's villager trade replacement against the stub registries. One test checks the
 * shape of the replaced trade map. Two others draw 500 rounds of offers from replaced farmer
 * listings: the first checks items, counts, uses, xp and price multiplier, and the second checks
 * the potions, enchantments and damage on the stacks. farmerTrades builds the input map,
 * randomOffers runs the replacement and collects offers with a fixed seed, and stacks gathers the
 * two or three stacks of an offer.
 */
package com.zalvevik.tradechaos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

class TradeChaosTest {
    /**
     * Items no offer may contain, even though the stub item registry holds all three.
     */
    private static final Set<String> BLOCKED_ITEMS =
            Set.of("minecraft:air", "minecraft:barrier", "minecraft:command_block");
    /**
     * Items whose stacks must carry a potion; each must also turn up at least once over the
     * sampled offers.
     */
    private static final Set<String> POTION_ITEMS = Set.of(
            "minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion", "minecraft:tipped_arrow");
    /**
     * Potions that a potion item may not carry.
     */
    private static final Set<String> BORING_POTIONS = Set.of("minecraft:water", "minecraft:awkward");

    @Test
    void eachLevelWithAListGetsTwoNewListings() {
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = farmerTrades();
        List<VillagerTrades.ItemListing> vanilla = new ArrayList<>();
        // Keeps the original listings so the disjointness check can show that none of them
        // survive.
        trades.values().forEach(vanilla::addAll);

        TradeChaos.ForgeEvents.replaceVillagerTrades(new VillagerTradesEvent(trades));

        // Each level that had a list ends with exactly two listings, and the level that had none
        // stays absent rather than being created.
        for (int level : new int[]{1, 2, 4, 5}) {
            assertEquals(2, trades.get(level).size());
            assertTrue(Collections.disjoint(vanilla, trades.get(level)));
        }
        assertNull(trades.get(3));
    }

    @Test
    void offersAreBuiltFromRegisteredItemsWithinTheirLimits() {
        List<MerchantOffer> offers = randomOffers();
        for (MerchantOffer offer : offers) {
            for (ItemStack stack : stacks(offer)) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.getItem());
                assertNotNull(key);
                assertFalse(BLOCKED_ITEMS.contains(key.toString()), key::toString);
                // Counts run from 1 to the smaller of 64 and the item's max stack, so a diamond
                // sword (max 1) only comes as a single item while dirt can reach 64.
                assertTrue(stack.getCount() >= 1 && stack.getCount() <= Math.min(64, stack.getMaxStackSize()),
                        stack::toString);
            }
            // Uses 3 to 16 and xp 1 to 10, both inclusive; the multiplier is compared with exact
            // float equality.
            assertTrue(offer.getMaxUses() >= 3 && offer.getMaxUses() <= 16);
            assertTrue(offer.getXp() >= 1 && offer.getXp() <= 10);
            assertEquals(0.05F, offer.getPriceMultiplier());
        }
        // With 500 rounds over the eight replaced listings (4000 offers), at least one must have a
        // second cost.
        assertTrue(offers.stream().anyMatch(offer -> offer.getCostB() != null));
    }

    @Test
    void stacksGetUsefulPotionsEnchantmentsAndDamage() {
        Set<String> decorations = new HashSet<>();
        for (MerchantOffer offer : randomOffers()) {
            for (ItemStack stack : stacks(offer)) {
                String key = ForgeRegistries.ITEMS.getKey(stack.getItem()).toString();
                // Each stack counts toward at most one label: potion items first, then the
                // enchanted book, then any other enchanted item. Enchantment levels and damage are
                // checked for every stack.
                if (POTION_ITEMS.contains(key)) {
                    assertNotNull(stack.getPotion(), key);
                    // Water and awkward are rejected, so only swiftness, healing, night_vision or
                    // strength from the stub registry pass.
                    assertFalse(BORING_POTIONS.contains(ForgeRegistries.POTIONS.getKey(stack.getPotion()).toString()));
                    decorations.add(key);
                } else if (key.equals("minecraft:enchanted_book")) {
                    int count = stack.getEnchantments().size();
                    // A book holds 1 to 4 enchantments, so never all five of the registered ones.
                    assertTrue(count >= 1 && count <= 4, stack::toString);
                    decorations.add(key);
                } else if (!stack.getEnchantments().isEmpty()) {
                    decorations.add("enchanted");
                }
                stack.getEnchantments().forEach((enchantment, level) ->
                        assertTrue(level >= 1 && level <= enchantment.getMaxLevel(), stack::toString));
                if (stack.isDamaged()) {
                    // Damage from 1 to max minus 1 leaves the item unbroken: a bow (384) may carry
                    // 1 to 383.
                    assertTrue(stack.getDamageValue() >= 1 && stack.getDamageValue() <= stack.getMaxDamage() - 1);
                    decorations.add("damaged");
                }
            }
        }
        // Exact equality: every label must occur at least once over the 4000 offers, and since
        // only these labels are ever added, none can be extra.
        assertEquals(Set.of("minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion",
                "minecraft:tipped_arrow", "minecraft:enchanted_book", "enchanted", "damaged"), decorations);
    }

    /**
     * Levels 1, 2, 4 and 5 have lists; level 3 has none.
     */
    private static Int2ObjectMap<List<VillagerTrades.ItemListing>> farmerTrades() {
        Item wheat = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "wheat"));
        Item emerald = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "emerald"));
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        for (int level : new int[]{1, 2, 4, 5}) {
            VillagerTrades.ItemListing listing = (trader, random) ->
                    new MerchantOffer(new ItemStack(wheat, 20), new ItemStack(emerald, 1), 16, 2, 0.05F);
            // Wrapped in an ArrayList so the handler may change the list; a list from List.of
            // alone rejects changes.
            trades.put(level, new ArrayList<>(List.of(listing)));
        }
        return trades;
    }

    private static List<MerchantOffer> randomOffers() {
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = farmerTrades();
        TradeChaos.ForgeEvents.replaceVillagerTrades(new VillagerTradesEvent(trades));
        // A fixed seed, so the draws from this RandomSource repeat from run to run.
        RandomSource random = RandomSource.create(12);
        Entity villager = new Entity();
        List<MerchantOffer> offers = new ArrayList<>();
        // 500 rounds over 8 listings give 4000 offers, all drawing from the one shared
        // RandomSource.
        for (int round = 0; round < 500; round++) {
            for (List<VillagerTrades.ItemListing> levelTrades : trades.values()) {
                for (VillagerTrades.ItemListing listing : levelTrades) {
                    offers.add(listing.getOffer(villager, random));
                }
            }
        }
        return offers;
    }

    private static List<ItemStack> stacks(MerchantOffer offer) {
        // Cost A and the result are always present; cost B is added only when it is not null, as
        // the stub offer leaves it null for a one-cost trade.
        List<ItemStack> stacks = new ArrayList<>(List.of(offer.getCostA(), offer.getResult()));
        if (offer.getCostB() != null) {
            stacks.add(offer.getCostB());
        }
        return stacks;
    }
}
