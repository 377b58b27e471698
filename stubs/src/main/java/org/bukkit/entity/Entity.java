// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.entity;

/** LagWatch only counts entities, so an entity here holds nothing. */
public class Entity {
}
