// Stand-in for NeoForge 21.1: an extension a mod registers on its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}
