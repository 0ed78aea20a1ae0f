// Stand-in for Forge's net.minecraftforge.fml.IExtensionPoint, not the real one.
package net.minecraftforge.fml;

public interface IExtensionPoint<T extends Record> {
}
