// Stand-in for Minecraft's Entity: the trader handed to a listing.
package net.minecraft.world.entity;

public class Entity {
}
