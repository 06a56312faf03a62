// Stand-in for Forge's ForgeRegistries: a small vanilla set of items, potions and enchantments, as the game
// has registered them by the time a mod reads them.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.EfficiencyEnchantment;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;
import net.minecraft.world.item.enchantment.SharpnessEnchantment;
import net.minecraft.world.item.enchantment.UnbreakingEnchantment;

public final class ForgeRegistries {
    /**
     * Eighteen items, each with stack size, durability and enchantable flag set by hand; the game
     * registers far more and takes these values from each item's properties.
     */
    public static final IForgeRegistry<Item> ITEMS = new VanillaRegistry<Item>()
            .register("air", new Item(64, 0, false))
            .register("barrier", new Item(64, 0, false))
            .register("command_block", new Item(64, 0, false))
            .register("dirt", new Item(64, 0, false))
            .register("wheat", new Item(64, 0, false))
            .register("bread", new Item(64, 0, false))
            .register("emerald", new Item(64, 0, false))
            .register("book", new Item(64, 0, true))
            .register("diamond_sword", new Item(1, 1561, true))
            .register("iron_pickaxe", new Item(1, 250, true))
            .register("bow", new Item(1, 384, true))
            .register("enchanted_book", new EnchantedBookItem())
            .register("tipped_arrow", new Item(64, 0, false))
            .register("potion", new Item(1, 0, false))
            .register("splash_potion", new Item(1, 0, false))
            .register("lingering_potion", new Item(1, 0, false))
            .register("zombie_spawn_egg", new Item(64, 0, false))
            .register("villager_spawn_egg", new Item(64, 0, false));

    public static final IForgeRegistry<Potion> POTIONS = new VanillaRegistry<Potion>()
            .register("water", new Potion())
            .register("awkward", new Potion())
            .register("swiftness", new Potion())
            .register("healing", new Potion())
            .register("night_vision", new Potion())
            .register("strength", new Potion());

    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = new VanillaRegistry<Enchantment>()
            .register("sharpness", new SharpnessEnchantment())
            .register("efficiency", new EfficiencyEnchantment())
            .register("protection", new ProtectionEnchantment())
            .register("unbreaking", new UnbreakingEnchantment())
            .register("mending", new Enchantment());

    private ForgeRegistries() {}

    private static final class VanillaRegistry<V> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> values = new LinkedHashMap<>();

        private VanillaRegistry<V> register(String path, V value) {
            values.put(new ResourceLocation("minecraft", path), value);
            return this;
        }

        @Override
        public Collection<V> getValues() {
            return values.values();
        }

        @Override
        public V getValue(ResourceLocation key) {
            // An unknown key gives null here; Forge's item registry has air as its default and
            // returns that instead.
            return values.get(key);
        }

        @Override
        public ResourceLocation getKey(V value) {
            for (Map.Entry<ResourceLocation, V> entry : values.entrySet()) {
                if (entry.getValue() == value) {
                    return entry.getKey();
                }
            }
            // An unregistered value likewise gives null, where Forge's item registry falls back to
            // the air key.
            return null;
        }
    }
}
