// Stand-in for the EPUB engine's page-text excerpt (com.stsepub.Abbreviation).
package com.stsepub;

public class Abbreviation {
    /** The excerpt's chars as char codes. */
    public int[] wordlist = new int[0];
}
