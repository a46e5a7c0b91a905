// Stand-in for the EPUB engine's link area on a rendered page (com.stsepub.LinkValue).
package com.stsepub;

public class LinkValue {
    /** Area in page-bitmap pixels. */
    public float m_fLeft, m_fTop, m_fWidth, m_fHeight;
    /** True for an outside address (src); false for a link into the book (m_nChapterNum). */
    public boolean m_bIsUrl;
    public String src;
    public int m_nChapterNum;
}
