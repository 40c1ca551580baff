// Stand-in for Minecraft 1.20.1's PointOfInterestType (intermediary class_4158): a kind of point of interest (bells make one).
package net.minecraft;

/**
 * Carries none of the game's block states, ticket count or search distance.
 */
public record class_4158() {
}
