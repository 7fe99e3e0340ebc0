/*
 * Holds the set of tags for the other dictionary package, filled once when the class loads. It has
 * 923, 924, 925 and 999, which uk.co.brisalin.artio.Constants lacks, and lacks tags such as 98,
 * 108 and 35002 that the other set has.
 */
package uk.co.brisalin.artio.other;

import org.agrona.collections.IntHashSet;

/**
 * Every tag of this dictionary, which validate() uses to tell a tag of another message from an
 * unknown one.
 */
public final class Constants
{
    /**
     * The static block adds 39 tags; any tag outside them is unknown to this dictionary.
     */
    public static final IntHashSet ALL_FIELDS = new IntHashSet(78);

    /**
     * This runs once, at class initialisation, so every reader of ALL_FIELDS sees the full set.
     */
    static
    {
        ALL_FIELDS.add(7);
        ALL_FIELDS.add(8);
        ALL_FIELDS.add(9);
        ALL_FIELDS.add(10);
        ALL_FIELDS.add(11);
        ALL_FIELDS.add(16);
        ALL_FIELDS.add(17);
        ALL_FIELDS.add(34);
        ALL_FIELDS.add(35);
        ALL_FIELDS.add(36);
        ALL_FIELDS.add(37);
        ALL_FIELDS.add(38);
        ALL_FIELDS.add(39);
        ALL_FIELDS.add(40);
        ALL_FIELDS.add(43);
        ALL_FIELDS.add(44);
        ALL_FIELDS.add(49);
        ALL_FIELDS.add(50);
        ALL_FIELDS.add(52);
        ALL_FIELDS.add(54);
        ALL_FIELDS.add(55);
        ALL_FIELDS.add(56);
        ALL_FIELDS.add(57);
        ALL_FIELDS.add(58);
        ALL_FIELDS.add(60);
        ALL_FIELDS.add(97);
        ALL_FIELDS.add(112);
        ALL_FIELDS.add(122);
        ALL_FIELDS.add(123);
        ALL_FIELDS.add(142);
        ALL_FIELDS.add(143);
        ALL_FIELDS.add(150);
        ALL_FIELDS.add(369);
        ALL_FIELDS.add(553);
        ALL_FIELDS.add(554);
        ALL_FIELDS.add(923);
        ALL_FIELDS.add(924);
        ALL_FIELDS.add(925);
        ALL_FIELDS.add(999);
    }
}
