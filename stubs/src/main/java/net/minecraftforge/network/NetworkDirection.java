// Stand-in for Forge's net.minecraftforge.network.NetworkDirection, not the real one.
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
