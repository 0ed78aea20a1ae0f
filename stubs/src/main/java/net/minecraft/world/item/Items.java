// Stand-in for Minecraft's net.minecraft.world.item.Items, not the real one.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla items the mod names, each registered in BuiltInRegistries.ITEM. */
public class Items {
    /** AIR */
    public static final Item f_41852_ = item("air");
    /** BARRIER */
    public static final Item f_42009_ = item("barrier");
    /** NETHERRACK */
    public static final Item f_42048_ = item("netherrack");
    /** END_STONE */
    public static final Item f_42102_ = item("end_stone");
    /** GRASS_BLOCK */
    public static final Item f_42276_ = item("grass_block");
    /** IRON_SWORD */
    public static final Item f_42383_ = item("iron_sword");
    /** COMPASS */
    public static final Item f_42522_ = item("compass");

    private static Item item(String path) { return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), new Item(new Item.Properties())); }
}
