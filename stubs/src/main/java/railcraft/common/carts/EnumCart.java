// Stand-in for Railcraft's cart kinds: the anchor carts.
package railcraft.common.carts;

public enum EnumCart {
    ANCHOR, ANCHOR_PERSONAL
}
