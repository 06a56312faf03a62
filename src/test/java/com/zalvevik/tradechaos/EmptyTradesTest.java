/*
 * Checks that handling, twice, an event whose five levels all hold empty lists leaves every list
 * empty and prints the "[Trade Chaos]" tag to standard error exactly once.
 */
package com.zalvevik.tradechaos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraftforge.event.village.VillagerTradesEvent;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own: the mod warns only once per JVM.
 */
class EmptyTradesTest {
    @Test
    void emptyListsAreLeftUntouchedAndWarnedAboutOnce() {
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        for (int level = 1; level <= 5; level++) {
            trades.put(level, new ArrayList<>());
        }

        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream original = System.err;
        // Standard error goes to a buffer so the warnings can be counted; the finally block puts
        // the real stream back even if the handler throws.
        System.setErr(new PrintStream(errors, true));
        try {
            TradeChaos.ForgeEvents.replaceVillagerTrades(new VillagerTradesEvent(trades));
            TradeChaos.ForgeEvents.replaceVillagerTrades(new VillagerTradesEvent(trades));
        } finally {
            System.setErr(original);
        }

        trades.values().forEach(levelTrades -> assertTrue(levelTrades.isEmpty()));
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the tag
        // count: one warning gives two pieces, hence 1.
        assertEquals(1, errors.toString().split("\\[Trade Chaos]", -1).length - 1);
    }
}
