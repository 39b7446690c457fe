// Stand-in for Forge's event base class.
package net.minecraftforge.event;

/**
 * Has no cancel or result state, unlike Forge's Event.
 */
public class Event {
}
