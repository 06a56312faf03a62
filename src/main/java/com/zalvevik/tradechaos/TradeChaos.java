/*
 * Replaces the trade lists handed out by the Forge villager-trades event with randomized listings,
 * two per level for levels 1 to 5. The event handler gathers the existing listings, finds their
 * two-argument listing interface by reflection, clears each level and fills it with dynamic
 * proxies of that interface. The first time a proxy is asked for an offer, it builds one shared
 * RuntimeAccess: it calls the original listings once to get a sample offer, then finds the stack,
 * offer, random and enchantment members by testing how they behave rather than by their names.
 * Each later call builds an offer from random registry items with random counts, potions,
 * enchantments and damage. Failures are printed once to stderr, and the proxy then returns null.
 */
package com.zalvevik.tradechaos;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Mod entry class with only static members; the nested subscriber receives the trade event, and
 * everything else is reflective machinery that the proxies reach through the static runtimeAccess
 * field.
 */
@Mod(TradeChaos.MOD_ID)
public final class TradeChaos {
    public static final String MOD_ID = "tradechaos";

    /**
     * Subscribed on the FORGE bus, where VillagerTradesEvent is posted, so the static handler
     * below is found through the annotation and needs no instance.
     */
    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        private ForgeEvents() {}

        /**
         * LOWEST priority means handlers registered at higher priorities have already run, so
         * listings they added are collected as sources and then replaced along with the rest.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void replaceVillagerTrades(VillagerTradesEvent event) {
            Int2ObjectMap<?> trades = event.getTrades();
            // A separate list holds the source listings, so clearing the level lists in the second
            // loop does not empty it; each handler then takes its own copy.
            List<Object> sourceListings = new ArrayList<>();

            // A level missing from the map gives null, which fails the instanceof test and is
            // skipped, so partial maps are handled without special cases.
            for (int level = 1; level <= 5; level++) {
                if (trades.get(level) instanceof List<?> levelTrades) {
                    sourceListings.addAll(levelTrades);
                }
            }

            // Null when no listings were collected or none implements a qualifying interface; the
            // event's lists are then left exactly as they were and the failure is reported once.
            Class<?> listingInterface = findListingInterface(sourceListings);
            if (listingInterface == null) {
                warnOnce(new IllegalStateException("Could not discover the villager ItemListing interface"));
                return;
            }

            // The proxy class must be defined in a loader that can see the interface; a null
            // loader means the bootstrap loader, so the mod's own loader is used instead.
            ClassLoader proxyLoader = listingInterface.getClassLoader();
            if (proxyLoader == null) {
                proxyLoader = TradeChaos.class.getClassLoader();
            }

            for (int level = 1; level <= 5; level++) {
                // Raw List so that add(Object) compiles; the proxies implement the same interface
                // as the entries removed by clear().
                if (trades.get(level) instanceof List levelTrades) {
                    levelTrades.clear();

                    // Each proxy gets its own handler, but all handlers share the static
                    // RuntimeAccess, and each call rolls a fresh offer, so one proxy can give
                    // different trades to different villagers.
                    for (int trade = 0; trade < TRADES_PER_LEVEL; trade++) {
                        RandomTradeHandler handler = new RandomTradeHandler(sourceListings);
                        Object proxy = Proxy.newProxyInstance(
                                proxyLoader,
                                new Class<?>[]{listingInterface},
                                handler
                        );
                        levelTrades.add(proxy);
                    }
                }
            }
        }
    }

    /**
     * Backs every proxy listing: the three Object methods are answered locally, and a two-argument
     * listing call is turned into a random offer built through RuntimeAccess.
     */
    private static final class RandomTradeHandler implements InvocationHandler {
        private final List<Object> originalListings;

        private RandomTradeHandler(List<Object> originalListings) {
            // List.copyOf throws NullPointerException on a null element, so a null listing
            // collected from the event would make this constructor, and thus the event handler,
            // fail.
            this.originalListings = List.copyOf(originalListings);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Identity semantics: hashCode is the identity hash and equals is true only for the
            // very same proxy instance, so two proxies never compare equal.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> "TradeChaosRandomListing";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == (args == null ? null : args[0]);
                    default -> null;
                };
            }

            // Only calls with exactly two arguments produce offers; args[1] is treated as the
            // random source both here and when the shared access is first built.
            if (args == null || args.length != 2) {
                return null;
            }

            try {
                // The first successful call builds the shared access from this call's own
                // arguments; later calls on any proxy reuse it.
                RuntimeAccess runtime = getRuntimeAccess(originalListings, method, args);
                return runtime.createOffer(args[1]);
            } catch (Throwable throwable) {
                // Any throwable, including one from building RuntimeAccess, is reported at most
                // once and yields null; since runtimeAccess stays null after a failed build, the
                // next call tries the build again.
                warnOnce(throwable);
                return null;
            }
        }
    }

    /**
     * Double-checked lazy initialization: the volatile static field gives a lock-free fast path,
     * and the lock on the class ensures that only one thread runs the sample call and the probes.
     */
    private static RuntimeAccess getRuntimeAccess(
            List<Object> originalListings,
            Method method,
            Object[] args
    ) throws ReflectiveOperationException {
        RuntimeAccess result = runtimeAccess;
        if (result != null) {
            return result;
        }

        synchronized (TradeChaos.class) {
            result = runtimeAccess;
            if (result != null) {
                return result;
            }

            // The sample offer is needed only for its runtime class; producing it uses the
            // caller's random source, and the offer itself is never returned to the game.
            Object sampleOffer = invokeOriginalListings(originalListings, method, args);
            if (sampleOffer == null) {
                throw new IllegalStateException("Vanilla trade listings did not produce a sample MerchantOffer");
            }

            // args[1] is the random source that findNextIntMethod probes for a bounded int method.
            result = new RuntimeAccess(sampleOffer, args[1]);
            runtimeAccess = result;
            return result;
        }
    }

    /**
     * Tries the original listings in order and returns the first non-null offer, or null if every
     * listing returns null or is skipped.
     */
    private static Object invokeOriginalListings(
            List<Object> originalListings,
            Method method,
            Object[] args
    ) throws ReflectiveOperationException {
        for (Object listing : originalListings) {
            Object offer;
            try {
                offer = method.invoke(listing, args);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            if (offer != null) {
                return offer;
            }
        }

        return null;
    }

    /**
     * Picks an interface with an abstract, two-parameter, non-void method; the first listing that
     * has one decides, and among its interfaces the order comes from HashSet iteration, which is
     * unspecified.
     */
    private static Class<?> findListingInterface(List<Object> originalListings) {
        for (Object listing : originalListings) {
            for (Class<?> candidate : allInterfaces(listing.getClass())) {
                for (Method method : candidate.getMethods()) {
                    if (Modifier.isAbstract(method.getModifiers())
                            && method.getParameterCount() == 2
                            && method.getReturnType() != void.class) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Walks the whole superclass chain, because interfaces declared on a superclass are not
     * returned by getInterfaces of the subclass.
     */
    private static Set<Class<?>> allInterfaces(Class<?> type) {
        Set<Class<?>> result = new HashSet<>();
        Class<?> current = type;
        while (current != null) {
            collectInterfaces(current, result);
            current = current.getSuperclass();
        }
        return result;
    }

    private static void collectInterfaces(Class<?> type, Set<Class<?>> result) {
        for (Class<?> candidate : type.getInterfaces()) {
            // add returns false for an interface already seen, so shared superinterfaces are
            // expanded once and the recursion always ends.
            if (result.add(candidate)) {
                collectInterfaces(candidate, result);
            }
        }
    }

    /**
     * Built once per game run and shared by every proxy. It holds members found by probing their
     * behaviour, together with immutable item pools sorted into books, tipped arrows, potion
     * containers, spawn eggs and general items.
     */
    private static final class RuntimeAccess {
        private final Constructor<?> singleInputOfferConstructor;
        private final Constructor<?> doubleInputOfferConstructor;
        private final Constructor<?> stackConstructor;
        private final Method stackMaxSizeMethod;
        private final Method nextIntMethod;
        private final ClassLoader minecraftLoader;
        private final List<Object> generalTradeItems;
        private final List<Object> spawnEggItems;
        private final List<Object> potionContainerItems;
        private final Object tippedArrowItem;
        private final Object enchantedBookItem;
        private final Map<Object, String> itemKeys;
        private final List<Object> usefulPotions;
        private final List<Object> enchantments;
        private final Method stackMaxDamageMethod;
        private final Method stackIsEnchantableMethod;
        private final Method stackDamageValueMethod;
        private final Method stackSetDamageMethod;

        /**
         * Resolved lazily on first use, each behind its own double-checked lock on this instance;
         * volatile so another thread sees a fully resolved member once it is non-null.
         */
        private volatile Method setPotionMethod;
        private volatile Constructor<?> enchantmentInstanceConstructor;
        private volatile Method addBookEnchantmentMethod;
        private volatile Method enchantmentMaxLevelMethod;
        private volatile Method addItemEnchantmentMethod;

        /**
         * Order matters here: stackConstructor must be set before any createStack call,
         * stackMaxSizeMethod before the maxStackSize loop, and both before findDamageAccess and
         * findStackIsEnchantableMethod, all of which build probe stacks.
         */
        private RuntimeAccess(Object sampleOffer, Object randomSource) throws ReflectiveOperationException {
            Class<?> offerClass = sampleOffer.getClass();
            ClassLoader classLoader = offerClass.getClassLoader();
            this.minecraftLoader = classLoader == null ? TradeChaos.class.getClassLoader() : classLoader;

            OfferConstructors offers = findOfferConstructors(offerClass);
            this.singleInputOfferConstructor = offers.singleInput();
            this.doubleInputOfferConstructor = offers.doubleInput();

            // The stack type is taken as the first parameter of the single-input offer
            // constructor, so everything stack-related follows from the sample offer's class.
            Class<?> stackClass = singleInputOfferConstructor.getParameterTypes()[0];

            Map<Object, String> discoveredKeys = new HashMap<>();
            List<Object> tradableItems = new ArrayList<>();
            for (Object item : ForgeRegistries.ITEMS.getValues()) {
                // Keys are the String.valueOf form of the registry key, compared with constants
                // such as minecraft:dirt; items with a null key or a blocked key are left out of
                // both the list and the map.
                String key = registryKey(((IForgeRegistry) ForgeRegistries.ITEMS).getKey(item));
                if (key != null && !BLOCKED_ITEMS.contains(key)) {
                    tradableItems.add(item);
                    discoveredKeys.put(item, key);
                }
            }

            if (tradableItems.isEmpty()) {
                throw new IllegalStateException("The item registry was empty");
            }

            Object dirt = findByKey(tradableItems, discoveredKeys, "minecraft:dirt");
            Object diamondSword = findByKey(tradableItems, discoveredKeys, "minecraft:diamond_sword");
            Object book = findByKey(tradableItems, discoveredKeys, "minecraft:book");

            // Only the probe's class matters for matching the stack constructor; the fallback to
            // the first item only helps that match, because findStackMaxSizeMethod right after
            // throws if dirt is missing.
            Object stackProbe = dirt != null ? dirt : tradableItems.get(0);
            this.stackConstructor = findStackConstructor(stackClass, stackProbe.getClass());
            this.stackMaxSizeMethod = findStackMaxSizeMethod(stackClass, dirt, diamondSword);
            this.nextIntMethod = findNextIntMethod(randomSource);

            List<Object> registryItems = new ArrayList<>();
            for (Object item : tradableItems) {
                try {
                    // maxStackSize never returns less than 1, so an item is dropped only when
                    // building or measuring its probe stack throws.
                    int maxStack = maxStackSize(item);
                    if (maxStack > 0) {
                        registryItems.add(item);
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
            if (registryItems.isEmpty()) {
                throw new IllegalStateException("No usable trade items were available");
            }

            List<Object> general = new ArrayList<>();
            List<Object> eggs = new ArrayList<>();
            List<Object> potions = new ArrayList<>();
            Object arrow = null;
            Object enchantedBook = null;

            // The tipped arrow is tested before POTION_ITEMS because that set contains it too; it
            // is kept as a single item with its own chance, not as a potion container.
            for (Object item : registryItems) {
                String key = discoveredKeys.get(item);
                if ("minecraft:enchanted_book".equals(key)) {
                    enchantedBook = item;
                } else if ("minecraft:tipped_arrow".equals(key)) {
                    arrow = item;
                } else if (POTION_ITEMS.contains(key)) {
                    potions.add(item);
                } else if (key != null && key.endsWith("_spawn_egg")) {
                    eggs.add(item);
                } else {
                    general.add(item);
                }
            }

            // Guarantees a non-empty general pool, so the final pick in pickTradeItem always has
            // something to index.
            if (general.isEmpty()) {
                general.addAll(registryItems);
            }

            // These probes need dirt and a diamond sword, and the enchantability probe also needs
            // a book; if one is missing they throw and the whole build fails.
            DamageAccess damageAccess = findDamageAccess(stackClass, dirt, diamondSword);
            this.stackMaxDamageMethod = damageAccess.maxDamageMethod();
            this.stackIsEnchantableMethod = findStackIsEnchantableMethod(
                    stackClass, dirt, diamondSword, book);
            this.stackDamageValueMethod = damageAccess.damageValueMethod();
            this.stackSetDamageMethod = damageAccess.setDamageMethod();
            this.generalTradeItems = List.copyOf(general);
            this.spawnEggItems = List.copyOf(eggs);
            this.potionContainerItems = List.copyOf(potions);
            this.tippedArrowItem = arrow;
            this.enchantedBookItem = enchantedBook;
            this.itemKeys = Map.copyOf(discoveredKeys);
            // Potions and enchantments are snapshots of their registries taken here; later
            // registry changes are not seen.
            this.usefulPotions = loadUsefulPotions();
            this.enchantments = List.copyOf(ForgeRegistries.ENCHANTMENTS.getValues());
        }

        /**
         * Each input is drawn on its own, so both sides of a trade can be the same item. The
         * result is always an offer with random uses, random experience and the fixed price
         * multiplier.
         */
        private Object createOffer(Object randomSource) throws ReflectiveOperationException {
            Object inputA = pickTradeItem(randomSource);
            Object inputB = pickTradeItem(randomSource);
            Object stackA = createRandomStack(inputA, randomSource);
            Object stackB = createRandomStack(inputB, randomSource);
            stackA = decorateStack(stackA, inputA, randomSource);
            stackB = decorateStack(stackB, inputB, randomSource);

            // MAX_USES - MIN_USES + 1 is 14, so nextInt gives 0 to 13 and maxUses falls in 3 to
            // 16; villager experience likewise falls in 1 to 10.
            int maxUses = MIN_USES + nextInt(randomSource, MAX_USES - MIN_USES + 1);
            int villagerExperience = 1 + nextInt(randomSource, 10);

            // The extra input appears only when the runtime offers a six-parameter constructor,
            // and then on 10 percent of calls.
            if (doubleInputOfferConstructor != null && nextInt(randomSource, 100) < SECOND_INPUT_CHANCE_PERCENT) {
                Object inputC = pickTradeItem(randomSource);
                Object stackC = createRandomStack(inputC, randomSource);
                stackC = decorateStack(stackC, inputC, randomSource);
                // stackB stays the last stack in both constructors. The extra input C goes in
                // the middle position.
                return doubleInputOfferConstructor.newInstance(
                        stackA, stackC, stackB, maxUses, villagerExperience, PRICE_MULTIPLIER);
            }

            return singleInputOfferConstructor.newInstance(
                    stackA, stackB, maxUses, villagerExperience, PRICE_MULTIPLIER);
        }

        // Stack of 1 up to min(64, max stack size) items.
        private Object createRandomStack(Object item, Object randomSource) throws ReflectiveOperationException {
            // Example: an item stacking to 16 gives nextInt(16), 0 to 15, so 1 to 16 items; an
            // unstackable item gives bound 1, which yields 0, so exactly 1.
            return createStack(item, 1 + nextInt(randomSource, Math.min(64, maxStackSize(item))));
        }

        /**
         * Cumulative thresholds out of 10000: with every pool present, rolls 0 to 199 give the
         * enchanted book, 200 to 324 the tipped arrow, and 325 to 674 a potion container. An
         * absent pool adds nothing, which shifts the later ranges down.
         */
        private Object pickTradeItem(Object randomSource) throws ReflectiveOperationException {
            int roll = nextInt(randomSource, CHANCE_SCALE);
            int chance = 0;

            if (enchantedBookItem != null) {
                chance += ENCHANTED_BOOK_CHANCE_BPS;
                if (roll < chance) {
                    return enchantedBookItem;
                }
            }

            if (tippedArrowItem != null) {
                chance += TIPPED_ARROW_CHANCE_BPS;
                if (roll < chance) {
                    return tippedArrowItem;
                }
            }

            if (!potionContainerItems.isEmpty()) {
                chance += POTION_CONTAINER_CHANCE_BPS;
                if (roll < chance) {
                    return pick(potionContainerItems, randomSource);
                }
            }

            // A second roll: about 3 percent of the remaining outcomes become a spawn egg, and the
            // rest come from the general pool.
            if (!spawnEggItems.isEmpty() && nextInt(randomSource, 100) < SPAWN_EGG_CHANCE_WITHIN_GENERAL_PERCENT) {
                return pick(spawnEggItems, randomSource);
            }

            return pick(generalTradeItems, randomSource);
        }

        /**
         * Callers must pass a non-empty list; for an empty list nextInt returns 0 and get(0)
         * throws.
         */
        private Object pick(List<Object> options, Object randomSource) throws ReflectiveOperationException {
            return options.get(nextInt(randomSource, options.size()));
        }

        /**
         * Bounds of 0 or 1 return 0 without touching the random source, which covers one-item
         * lists and enchantments whose max level is 1.
         */
        private int nextInt(Object randomSource, int exclusiveBound) throws ReflectiveOperationException {
            if (exclusiveBound <= 1) {
                return 0;
            }
            return (Integer) nextIntMethod.invoke(randomSource, exclusiveBound);
        }

        private Object createStack(Object item, int count) throws ReflectiveOperationException {
            return stackConstructor.newInstance(item, count);
        }

        /**
         * Measures an item by building a one-item stack and reading its maximum; clamped to at
         * least 1 so that later random bounds stay positive.
         */
        private int maxStackSize(Object item) throws ReflectiveOperationException {
            Object probe = createStack(item, 1);
            int value = (Integer) stackMaxSizeMethod.invoke(probe);
            return Math.max(1, value);
        }

        /**
         * Modifies the stack in place and always returns it. The key decides the branch: potion
         * items get a potion, the enchanted book gets stored enchantments, and anything else may
         * get enchantments and then damage.
         */
        private Object decorateStack(Object stack, Object item, Object randomSource) {
            String key = itemKeys.get(item);
            if (key == null) {
                return stack;
            }

            try {
                // Covers potions, splash and lingering potions and the tipped arrow. The potion
                // class for the method lookup is taken from the first useful potion.
                if (POTION_ITEMS.contains(key) && !usefulPotions.isEmpty()) {
                    Method setPotion = getSetPotionMethod(stack.getClass(), usefulPotions.get(0).getClass());
                    setPotion.invoke(null, stack, pick(usefulPotions, randomSource));
                    return stack;
                }

                if ("minecraft:enchanted_book".equals(key) && !enchantments.isEmpty()) {
                    // Book enchantment counts: 1 for 55 percent; 2 for 0.45 * 0.70 = 31.5 percent;
                    // 3 for 0.45 * 0.30 * 0.85, about 11.5 percent; and 4 for about 2 percent.
                    int enchantmentCount = 1;
                    if (nextInt(randomSource, 100) < 45) {
                        enchantmentCount++;
                        if (nextInt(randomSource, 100) < 30) {
                            enchantmentCount++;
                            if (nextInt(randomSource, 100) < 15) {
                                enchantmentCount++;
                            }
                        }
                    }

                    // Capped at the number of registered enchantments so that the removals below
                    // never run out.
                    enchantmentCount = Math.min(enchantmentCount, enchantments.size());
                    List<Object> available = new ArrayList<>(enchantments);
                    for (int i = 0; i < enchantmentCount; i++) {
                        // Removing from a working copy keeps the enchantments on one book
                        // distinct.
                        Object enchantment = available.remove(nextInt(randomSource, available.size()));
                        Constructor<?> constructor =
                                getEnchantmentInstanceConstructor(enchantment.getClass());
                        int maxLevel = getEnchantmentMaxLevel(enchantment);
                        // Level is 1 to maxLevel; for example, a max level of 5 gives nextInt(5),
                        // 0 to 4, so levels 1 to 5.
                        int level = 1 + nextInt(randomSource, Math.max(1, maxLevel));
                        Object enchantmentInstance = constructor.newInstance(enchantment, level);
                        Method addEnchantment = getAddBookEnchantmentMethod(
                                stack.getClass(), enchantmentInstance.getClass());
                        addEnchantment.invoke(null, stack, enchantmentInstance);
                    }
                    return stack;
                }

                // Non-book items are checked with the probed enchantability getter; the 15 percent
                // roll happens only for enchantable stacks.
                boolean enchantable = (Boolean) stackIsEnchantableMethod.invoke(stack);
                if (enchantable && nextInt(randomSource, 100) < ENCHANTMENT_CHANCE_PERCENT && !enchantments.isEmpty()) {
                    // Item enchantment counts: 1 for 75 percent, then 25 percent of stacks get a
                    // second, 20 percent of those a third and 20 percent of those a fourth.
                    int enchantmentCount = 1;
                    if (nextInt(randomSource, 100) < 25) {
                        enchantmentCount++;
                        if (nextInt(randomSource, 100) < 20) {
                            enchantmentCount++;
                            if (nextInt(randomSource, 100) < 20) {
                                enchantmentCount++;
                            }
                        }
                    }

                    enchantmentCount = Math.min(enchantmentCount, enchantments.size());
                    List<Object> available = new ArrayList<>(enchantments);
                    // Resolved once, with the first enchantment's class as the parameter type to
                    // match, before the loop applies each distinct enchantment.
                    Method addItemEnchantment = getAddItemEnchantmentMethod(
                            stack.getClass(), enchantments.get(0).getClass());
                    for (int i = 0; i < enchantmentCount; i++) {
                        Object enchantment = available.remove(nextInt(randomSource, available.size()));
                        int maxLevel = Math.max(1, getEnchantmentMaxLevel(enchantment));
                        int level = 1 + nextInt(randomSource, maxLevel);
                        addItemEnchantment.invoke(stack, enchantment, level);
                    }
                }

                // Damage applies after any enchanting and only to stacks with a max damage above
                // 1, on 25 percent of them.
                int maxDamage = (Integer) stackMaxDamageMethod.invoke(stack);
                if (maxDamage > 1 && nextInt(randomSource, 100) < DAMAGE_CHANCE_PERCENT) {
                    // Example: a max damage of 1561 gives nextInt(1560), so damage is 1 to 1560,
                    // never zero and never the full maximum.
                    int damage = 1 + nextInt(randomSource, maxDamage - 1);
                    stackSetDamageMethod.invoke(stack, damage);
                }
            } catch (Throwable ignored) {
                return stack;
            }

            return stack;
        }

        /**
         * Collects every potion except those in BORING_POTIONS and those without a registry key;
         * may be empty, which turns off potion decoration.
         */
        private List<Object> loadUsefulPotions() {
            List<Object> result = new ArrayList<>();
            for (Object potion : ForgeRegistries.POTIONS.getValues()) {
                String key = registryKey(((IForgeRegistry) ForgeRegistries.POTIONS).getKey(potion));
                if (key != null && !BORING_POTIONS.contains(key)) {
                    result.add(potion);
                }
            }
            return List.copyOf(result);
        }

        /**
         * Finds a static two-argument method on PotionUtils that accepts the stack and a potion
         * and returns a stack type. The class is loaded without being initialized, through the
         * loader that the offer class came from.
         */
        private Method getSetPotionMethod(Class<?> stackClass, Class<?> potionClass)
                throws ReflectiveOperationException {
            Method result = setPotionMethod;
            if (result != null) {
                return result;
            }

            synchronized (this) {
                result = setPotionMethod;
                if (result != null) {
                    return result;
                }

                Class<?> potionUtilsClass = Class.forName(
                        "net.minecraft.world.item.alchemy.PotionUtils", false, minecraftLoader);
                for (Method method : potionUtilsClass.getMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (Modifier.isStatic(method.getModifiers())
                            && params.length == 2
                            && params[0].isAssignableFrom(stackClass)
                            && params[1].isAssignableFrom(potionClass)
                            && stackClass.isAssignableFrom(method.getReturnType())) {
                        result = method;
                        break;
                    }
                }

                if (result == null) {
                    throw new NoSuchMethodException("PotionUtils set-potion method");
                }

                setPotionMethod = result;
                return result;
            }
        }

        /**
         * Finds the public two-argument constructor of EnchantmentInstance taking an enchantment
         * and an int level; the book branch pairs an instance with each chosen enchantment.
         */
        private Constructor<?> getEnchantmentInstanceConstructor(Class<?> enchantmentClass)
                throws ReflectiveOperationException {
            Constructor<?> result = enchantmentInstanceConstructor;
            if (result != null) {
                return result;
            }

            synchronized (this) {
                result = enchantmentInstanceConstructor;
                if (result != null) {
                    return result;
                }

                Class<?> instanceClass = Class.forName(
                        "net.minecraft.world.item.enchantment.EnchantmentInstance", false, minecraftLoader);
                for (Constructor<?> constructor : instanceClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 2
                            && params[0].isAssignableFrom(enchantmentClass)
                            && params[1] == int.class) {
                        result = constructor;
                        break;
                    }
                }

                if (result == null) {
                    throw new NoSuchMethodException("EnchantmentInstance constructor");
                }

                enchantmentInstanceConstructor = result;
                return result;
            }
        }

        /**
         * Identifies the max-level getter by how it behaves: first, an int getter that returns 5
         * for sharpness; failing that, the fallback below. The method is cached, and every result
         * is clamped to at least 1.
         */
        private int getEnchantmentMaxLevel(Object enchantment) throws ReflectiveOperationException {
            Method result = enchantmentMaxLevelMethod;
            if (result == null) {
                synchronized (this) {
                    result = enchantmentMaxLevelMethod;
                    if (result == null) {
                        Object sharpness = null;
                        for (Object candidate : enchantments) {
                            if ("minecraft:sharpness".equals(
                                    registryKey(((IForgeRegistry) ForgeRegistries.ENCHANTMENTS).getKey(candidate)))) {
                                sharpness = candidate;
                                break;
                            }
                        }

                        List<Method> numericGetters = new ArrayList<>();
                        for (Method method : Class.forName("net.minecraft.world.item.enchantment.Enchantment",
                                false, minecraftLoader).getMethods()) {
                            if (!Modifier.isStatic(method.getModifiers())
                                    && method.getParameterCount() == 0
                                    && method.getReturnType() == int.class) {
                                numericGetters.add(method);
                            }
                        }

                        if (sharpness != null) {
                            for (Method method : numericGetters) {
                                try {
                                    if ((Integer) method.invoke(sharpness) == 5) {
                                        result = method;
                                        break;
                                    }
                                } catch (ReflectiveOperationException | RuntimeException ignored) {
                                }
                            }
                        }

                        // Fallback when no getter reports sharpness's max level of 5.
                        if (result == null) {
                            // A getter passes the fallback only if every enchantment returns a
                            // value from 1 to 255, at least one is above 1 and the largest is at
                            // most 10; any throw or out-of-range value rejects it.
                            for (Method method : numericGetters) {
                                int observedMax = 0;
                                boolean numericLevels = true;
                                boolean saw2OrHigher = false;

                                for (Object candidate : enchantments) {
                                    try {
                                        int maxLevel = (Integer) method.invoke(candidate);
                                        if (maxLevel < 1 || maxLevel > 255) {
                                            numericLevels = false;
                                            break;
                                        }
                                        observedMax = Math.max(observedMax, maxLevel);
                                        if (maxLevel > 1) {
                                            saw2OrHigher = true;
                                        }
                                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                                        numericLevels = false;
                                        break;
                                    }
                                }

                                if (numericLevels && saw2OrHigher && observedMax <= 10) {
                                    result = method;
                                    break;
                                }
                            }
                        }

                        if (result == null) {
                            throw new NoSuchMethodException("Enchantment max-level method");
                        }

                        enchantmentMaxLevelMethod = result;
                    }
                }
            }

            // Clamped so that callers can use the value directly as a positive bound for nextInt.
            return Math.max(1, (Integer) result.invoke(enchantment));
        }

        /**
         * Finds a static void method on EnchantedBookItem that takes the stack and an enchantment
         * instance and adds it as a stored enchantment.
         */
        private Method getAddBookEnchantmentMethod(Class<?> stackClass, Class<?> instanceClass)
                throws ReflectiveOperationException {
            Method result = addBookEnchantmentMethod;
            if (result != null) {
                return result;
            }

            synchronized (this) {
                result = addBookEnchantmentMethod;
                if (result != null) {
                    return result;
                }

                Class<?> bookClass = Class.forName(
                        "net.minecraft.world.item.EnchantedBookItem", false, minecraftLoader);
                for (Method method : bookClass.getMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (Modifier.isStatic(method.getModifiers())
                            && method.getReturnType() == void.class
                            && params.length == 2
                            && params[0].isAssignableFrom(stackClass)
                            && params[1].isAssignableFrom(instanceClass)) {
                        result = method;
                        break;
                    }
                }

                if (result == null) {
                    throw new NoSuchMethodException("EnchantedBookItem add-enchantment method");
                }

                addBookEnchantmentMethod = result;
                return result;
            }
        }

        /**
         * Finds an instance void method on the stack that takes an enchantment and an int level;
         * the first match in getMethods order is cached.
         */
        private Method getAddItemEnchantmentMethod(Class<?> stackClass, Class<?> enchantmentClass)
                throws ReflectiveOperationException {
            Method result = addItemEnchantmentMethod;
            if (result != null) {
                return result;
            }

            synchronized (this) {
                result = addItemEnchantmentMethod;
                if (result != null) {
                    return result;
                }

                for (Method method : stackClass.getMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (!Modifier.isStatic(method.getModifiers())
                            && method.getReturnType() == void.class
                            && params.length == 2
                            && params[0].isAssignableFrom(enchantmentClass)
                            && params[1] == int.class) {
                        result = method;
                        break;
                    }
                }

                if (result == null) {
                    throw new NoSuchMethodException("ItemStack add-enchantment method");
                }

                addItemEnchantmentMethod = result;
                return result;
            }
        }

        /**
         * Accepts the first boolean getter that is false for dirt but true for a diamond sword and
         * for a book; getters that throw on a probe are skipped.
         */
        private Method findStackIsEnchantableMethod(
                Class<?> stackClass,
                Object dirt,
                Object diamondSword,
                Object book
        ) throws ReflectiveOperationException {
            if (dirt == null || diamondSword == null || book == null) {
                throw new IllegalStateException("Vanilla dirt, diamond sword, and book were not found");
            }

            Object dirtStack = createStack(dirt, 1);
            Object diamondSwordStack = createStack(diamondSword, 1);
            Object bookStack = createStack(book, 1);

            for (Method method : stackClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0
                        && method.getReturnType() == boolean.class) {
                    try {
                        boolean dirtResult = (Boolean) method.invoke(dirtStack);
                        boolean swordResult = (Boolean) method.invoke(diamondSwordStack);
                        boolean bookResult = (Boolean) method.invoke(bookStack);
                        if (!dirtResult && swordResult && bookResult) {
                            return method;
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }

            throw new NoSuchMethodException("ItemStack enchantable-state method");
        }

        /**
         * First finds max damage as an int getter that reads 0 for dirt and above 100 for a
         * diamond sword. It then pairs an int setter with an int getter by writing 7 to a fresh
         * sword stack and reading it back.
         */
        private DamageAccess findDamageAccess(Class<?> stackClass, Object dirt, Object diamondSword)
                throws ReflectiveOperationException {
            if (dirt == null || diamondSword == null) {
                throw new IllegalStateException("Vanilla dirt and diamond sword were not found");
            }

            Object dirtStack = createStack(dirt, 1);
            Object diamondSwordStack = createStack(diamondSword, 1);

            Method maxDamageMethod = null;
            for (Method method : stackClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0
                        && method.getReturnType() == int.class) {
                    try {
                        int dirtMax = (Integer) method.invoke(dirtStack);
                        int swordMax = (Integer) method.invoke(diamondSwordStack);
                        if (dirtMax == 0 && swordMax > 100) {
                            maxDamageMethod = method;
                            break;
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }

            if (maxDamageMethod == null) {
                throw new NoSuchMethodException("ItemStack max-damage method");
            }

            // Sorts the public instance methods by shape into int getters, boolean getters and
            // void int setters, so the pairing loop tries only plausible combinations.
            List<Method> intGetters = new ArrayList<>();
            List<Method> intSetters = new ArrayList<>();
            List<Method> booleanGetters = new ArrayList<>();
            for (Method method : stackClass.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                if (params.length == 0 && method.getReturnType() == int.class) {
                    intGetters.add(method);
                } else if (params.length == 0 && method.getReturnType() == boolean.class) {
                    booleanGetters.add(method);
                } else if (params.length == 1
                        && params[0] == int.class
                        && method.getReturnType() == void.class) {
                    intSetters.add(method);
                }
            }

            for (Method damageSetter : intSetters) {
                for (Method damageGetter : intGetters) {
                    try {
                        // A fresh probe for each pair keeps one setter's effect from leaking into
                        // the next test.
                        Object probe = createStack(diamondSword, 1);

                        Map<Method, Boolean> booleanBefore = new HashMap<>();
                        for (Method booleanGetter : booleanGetters) {
                            try {
                                booleanBefore.put(booleanGetter, (Boolean) booleanGetter.invoke(probe));
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                            }
                        }

                        damageSetter.invoke(probe, 7);
                        int readBack = (Integer) damageGetter.invoke(probe);
                        int stillMax = (Integer) maxDamageMethod.invoke(probe);
                        // The max-damage check rejects setters that change the maximum itself; a
                        // read-back other than 7 rejects getters that do not report the stored
                        // value.
                        if (readBack != 7 || stillMax <= 100) {
                            continue;
                        }

                        // Accept the pair only if setting damage turned some false boolean getter true.
                        boolean booleanGetterFlipped = false;
                        for (Map.Entry<Method, Boolean> entry : booleanBefore.entrySet()) {
                            if (entry.getValue()) {
                                continue;
                            }
                            try {
                                if ((Boolean) entry.getKey().invoke(probe)) {
                                    booleanGetterFlipped = true;
                                    break;
                                }
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                            }
                        }

                        if (booleanGetterFlipped) {
                            return new DamageAccess(maxDamageMethod, damageGetter, damageSetter);
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }

            throw new NoSuchMethodException("ItemStack damage getter/setter methods");
        }

        /**
         * Bundles the three damage members found together, so the constructor can assign them from
         * one probe pass.
         */
        private record DamageAccess(
                Method maxDamageMethod,
                Method damageValueMethod,
                Method setDamageMethod
        ) {}

        /**
         * Scans the public constructors for a five-parameter form (stack, stack, int, int, float)
         * and an optional six-parameter form with three stacks; when several match, the last one
         * listed wins.
         */
        private OfferConstructors findOfferConstructors(Class<?> offerClass)
                throws NoSuchMethodException {
            Constructor<?> singleInput = null;
            Constructor<?> doubleInput = null;
            for (Constructor<?> constructor : offerClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 5
                        && params[0] == params[1]
                        && params[2] == int.class
                        && params[3] == int.class
                        && params[4] == float.class) {
                    singleInput = constructor;
                } else if (params.length == 6
                        && params[0] == params[1]
                        && params[1] == params[2]
                        && params[3] == int.class
                        && params[4] == int.class
                        && params[5] == float.class) {
                    doubleInput = constructor;
                }
            }

            if (singleInput == null) {
                throw new NoSuchMethodException("MerchantOffer(ItemStack, ItemStack, int, int, float)");
            }
            return new OfferConstructors(singleInput, doubleInput);
        }

        private record OfferConstructors(Constructor<?> singleInput, Constructor<?> doubleInput) {}

        /**
         * Returns the first public constructor whose first parameter accepts the probe item's
         * class and whose second is an int count.
         */
        private Constructor<?> findStackConstructor(Class<?> stackClass, Class<?> itemClass)
                throws NoSuchMethodException {
            for (Constructor<?> constructor : stackClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 2
                        && params[0].isAssignableFrom(itemClass)
                        && params[1] == int.class) {
                    return constructor;
                }
            }

            throw new NoSuchMethodException("ItemStack(ItemLike, int)");
        }

        /**
         * Accepts the first int getter that returns 64 for dirt and 1 for a diamond sword.
         */
        private Method findStackMaxSizeMethod(Class<?> stackClass, Object dirt, Object diamondSword)
                throws ReflectiveOperationException {
            if (dirt == null || diamondSword == null) {
                throw new IllegalStateException("Vanilla dirt and diamond sword were not found");
            }

            Object dirtStack = createStack(dirt, 1);
            Object diamondSwordStack = createStack(diamondSword, 1);
            for (Method method : stackClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0
                        && method.getReturnType() == int.class) {
                    try {
                        int dirtMax = (Integer) method.invoke(dirtStack);
                        int swordMax = (Integer) method.invoke(diamondSwordStack);
                        if (dirtMax == 64 && swordMax == 1) {
                            return method;
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }

            throw new NoSuchMethodException("ItemStack max-stack-size method");
        }

        /**
         * Only methods from public interfaces or public declaring classes are candidates, so
         * reflective calls do not fail on a non-public implementation class.
         */
        private Method findNextIntMethod(Object randomSource) throws ReflectiveOperationException {
            List<Method> candidates = new ArrayList<>();
            for (Class<?> interfaceType : allInterfaces(randomSource.getClass())) {
                if (Modifier.isPublic(interfaceType.getModifiers())) {
                    candidates.addAll(List.of(interfaceType.getMethods()));
                }
            }
            for (Method method : randomSource.getClass().getMethods()) {
                if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                    candidates.add(method);
                }
            }

            // Prefer a method named nextInt; otherwise keep the last one that behaves like a bounded roll.
            Method probedMethod = null;
            for (Method method : candidates) {
                Class<?>[] params = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers())
                        || method.getReturnType() != int.class
                        || params.length != 1
                        || params[0] != int.class) {
                    continue;
                }

                if ("nextInt".equals(method.getName())) {
                    return method;
                }

                try {
                    // Probing draws real values from the caller's random source. A bounded roll
                    // must give 0 for bound 1 and a value from 0 to 16 for bound 17.
                    int oneBucketResult = (Integer) method.invoke(randomSource, 1);
                    int seventeenBucketResult = (Integer) method.invoke(randomSource, 17);
                    if (oneBucketResult == 0 && seventeenBucketResult >= 0 && seventeenBucketResult < 17) {
                        probedMethod = method;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }

            if (probedMethod != null) {
                return probedMethod;
            }

            throw new NoSuchMethodException("RandomSource nextInt(int)");
        }
    }

    /**
     * Linear search through the list for the item whose key equals wanted; returns null if none
     * matches.
     */
    private static Object findByKey(
            List<Object> items,
            Map<Object, String> itemKeys,
            String wanted
    ) {
        for (Object item : items) {
            if (wanted.equals(itemKeys.get(item))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Null-preserving conversion of a registry key to its string form, the form that the key sets
     * and checks compare against.
     */
    private static String registryKey(Object registryKey) {
        return registryKey == null ? null : String.valueOf(registryKey);
    }

    /**
     * Shared lazily built access for all proxies; stays null until the first successful build.
     */
    private static volatile RuntimeAccess runtimeAccess;
    private static volatile boolean warned;

    /**
     * Only the first failure is printed with its stack trace; all later failures are silent.
     */
    private static void warnOnce(Throwable throwable) {
        if (!warned) {
            warned = true;
            System.err.println("[Trade Chaos] Random trade generation failed; the affected listing will be skipped.");
            throwable.printStackTrace(System.err);
        }
    }

    /**
     * Two replacement proxies per level, so each of the five levels ends up with exactly two
     * listings.
     */
    private static final int TRADES_PER_LEVEL = 2;
    private static final int MIN_USES = 3;
    private static final int MAX_USES = 16;
    private static final float PRICE_MULTIPLIER = 0.05F;

    /**
     * Item-type chances are in basis points out of 10000, so 200 means 2 percent; the *_PERCENT
     * constants are rolled against 100.
     */
    private static final int CHANCE_SCALE = 10000;
    private static final int ENCHANTED_BOOK_CHANCE_BPS = 200;
    private static final int TIPPED_ARROW_CHANCE_BPS = 125;
    private static final int POTION_CONTAINER_CHANCE_BPS = 350;
    private static final int SPAWN_EGG_CHANCE_WITHIN_GENERAL_PERCENT = 3;
    private static final int SECOND_INPUT_CHANCE_PERCENT = 10;
    private static final int ENCHANTMENT_CHANCE_PERCENT = 15;
    private static final int DAMAGE_CHANCE_PERCENT = 25;

    /**
     * Items with these keys are never tradable, because they are dropped during the registry scan
     * before any pool is built.
     */
    private static final Set<String> BLOCKED_ITEMS = Set.of(
            "minecraft:air",
            "minecraft:barrier",
            "minecraft:structure_void",
            "minecraft:structure_block",
            "minecraft:jigsaw",
            "minecraft:command_block",
            "minecraft:chain_command_block",
            "minecraft:repeating_command_block",
            "minecraft:debug_stick",
            "minecraft:knowledge_book",
            "minecraft:light",
            "minecraft:filled_map",
            "minecraft:command_block_minecart"
    );

    /**
     * Items that get a random useful potion in decorateStack; the tipped arrow appears here for
     * decoration but is pooled on its own.
     */
    private static final Set<String> POTION_ITEMS = Set.of(
            "minecraft:potion",
            "minecraft:splash_potion",
            "minecraft:lingering_potion",
            "minecraft:tipped_arrow"
    );

    /**
     * Potions left out of the potion choice, so only potions not in this set are applied.
     */
    private static final Set<String> BORING_POTIONS = Set.of(
            "minecraft:empty",
            "minecraft:water",
            "minecraft:mundane",
            "minecraft:thick",
            "minecraft:awkward"
    );
}
