// Stand-in for the EPUB engine's table-of-contents entry (com.stsepub.EpubToc).
package com.stsepub;

public class EpubToc {
    /** Order of the entry in the book's table of contents, from 1. */
    public int m_nPlayOrder;
    /** Target section (spine position), from 1; 0 when the target is not in the spine. */
    public int m_nChapter;
    public String m_text;
    /** Nesting depth: 0, 1 or 2. */
    public int m_nLevel;
}
