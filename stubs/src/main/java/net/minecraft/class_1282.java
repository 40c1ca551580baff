// Stand-in for Minecraft 1.20.1's DamageSource (intermediary class_1282): what killed or hurt an entity; carries nothing here.
package net.minecraft;

public class class_1282 {
}
