/*
 * Reads page XML with one pull parser and extracts either text or coordinates. getPageContent
 * joins the Content attribute of every Text tag, and getPageContentInFirstTag stops at the first
 * non-empty one; both strip newlines and turn escaped ampersands back into "&". getSearchTextRects
 * builds a Text from a Page tag and collects rectangles from Tc tags whose site is requested. Each
 * method points the shared parser at a new stream, walks its events and closes the stream in
 * finally, so calls on one instance must not overlap.
 */
package com.bravano.vvportal.viewer.pdf.search.parser;

import android.graphics.RectF;

import com.bravano.vvportal.viewer.pdf.search.entity.Text;
import com.bravano.vvportal.viewer.pdf.util.NumberValidationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 用于解析xml文件中的标签属性值获取所需的值。主要包含方法:1.解析xml文档获取Page下属的内容,
 * 2.解析xml获取搜索内容的文本和坐标
 */
public class TextXMLParser {

	/**
	 * Created once in the constructor; each public method re-targets it with setInput, which
	 * discards any earlier parse state.
	 */
	private XmlPullParser xpp;

	public TextXMLParser() {
		super();
		try {

			this.xpp = XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取页面里的所有文本内容
	 */
	public String getPageContent(InputStream is) {
		// A null stream gives null, while a document with no Text tags gives an empty string; on a
		// parse or IO error, the text gathered so far is returned.
		String text = null;
		if (is == null) {
			return text;
		}
		StringBuilder sb = new StringBuilder();

		try {
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if ("Text".equals(tagName)) {
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							if ("Content".equals(attrName)) {
								sb.append(replaceXmlIllegalCharacters(attrValue));
								// Only the first Content attribute of a tag is used; text from
								// successive tags is joined with no separator.
								break;
							}
						}
					}
					break;
				default:
					break;
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		text = sb.toString();
		return text;

	}

	/**
	 * 获取第一个Text标签里的Content属性值
	 */
	public String getPageContentInFirstTag(InputStream is) {
		// Starts as "" rather than null so that the check after each event keeps the loop
		// advancing until some tag supplies text.
		String text = "";
		if (is == null) {
			return null;
		}
		try {
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if ("Text".equals(tagName)) {
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							if ("Content".equals(attrName)) {
								text = replaceXmlIllegalCharacters(attrValue);
								break;
							}
						}
					}
					break;
				default:
					break;
				}
				// A Text tag with an empty or missing Content does not stop the walk. For example,
				// Content="" followed by Content="ab" returns "ab", and a document with no
				// non-empty Content returns "".
				if (text == null || text.equals("")) {
					eventType = xpp.next();
				} else {
					break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return text;

	}

	/**
	 * 获取文本坐标信息所需参数类
	 * 只有在找到全部site的rect时才设置到Text中
	 */
	public Text getSearchTextRects(InputStream is, ArrayList<Integer> sites, int pageNo) {
		// Stays null until a Page tag is seen, so XML without a Page returns null. A later Page
		// tag replaces the earlier Text.
		Text text = null;

		if (is == null || sites == null) {
			return null;
		}
		HashMap<Integer, RectF> textRect = new HashMap<Integer, RectF>();
		try {
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if ("Page".equals(tagName)) {
						text = new Text();
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							// The presence of a num attribute sets the page number from the pageNo
							// argument; the attribute's own value is ignored.
							if ("num".equals(attrName)) {
								text.setPageNo(pageNo);
							} else if ("MediaBox".equals(attrName)) {
								text.setPageRect(getRectF(attrValue));
							}
						}
					} else if ("Tc".equals(tagName)) {
						int count = xpp.getAttributeCount();
						// Zero marks "no usable site", so a missing or non-natural site value
						// never lands in the map.
						int site = 0;
						RectF rect = null;
						for (int i = 0; i < count; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							if ("site".equals(attrName)) {
								if (NumberValidationUtil.isNatureNumber(attrValue)) {
									site = Integer.parseInt(attrValue);
								} else {
									site = 0;
								}
								// An unrequested site ends the scan of this tag's attributes, so
								// its rect is never parsed. A rect that comes before the site
								// attribute is parsed, but it is stored only if the site is
								// requested.
								if (!sites.contains(site))
									break;
							} else if ("rect".equals(attrName)) {
								rect = getRectF(attrValue);
							}
							// The check runs after every attribute, so the pair is stored
							// whichever order site and rect appear in.
							if (site != 0 && rect != null) {
								textRect.put(site, rect);
							}
						}
					}
					break;
				default:
					break;
				}
				// Stops as soon as one rectangle exists per requested site. With an empty sites
				// list, 0 equals 0 at the very first event, before any Page, so null is returned.
				// If sites holds duplicates, the map's distinct keys never reach that count, and
				// textRects keeps the constructor's empty map.
				if (textRect.size() == sites.size()) {
					if (text != null) {
						text.setTextRects(textRect);
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return text;
	}

	/**
	 * 替换xml中的非法字符
	 */
	private String replaceXmlIllegalCharacters(String content) {
		// replaceAll takes a regex; these patterns hold no special characters, so they match
		// literally. The &#38; and &amp; forms both become "&".
		return content.replaceAll("&#38;", "&")// 替换&#38;
				.replaceAll("&amp;", "&")// 替换&amp;
				.replaceAll("\n", "")// 替换换行
				.replaceAll("\r", "");
	}

	private RectF getRectF(String rect) {
		// Reads "left,top,right,bottom"; the array indexing needs at least four parts, and any
		// parts beyond four are ignored.
		String[] rectArray = rect.split(",");
		RectF mRect = new RectF();
		// Each part that is not a natural number becomes 0. For example, "10,20,30,x" gives left
		// 10, top 20, right 30 and bottom 0.
		mRect.left = NumberValidationUtil.isNatureNumber(rectArray[0]) ? Integer.parseInt(rectArray[0]) : 0;
		mRect.top = NumberValidationUtil.isNatureNumber(rectArray[1]) ? Integer.parseInt(rectArray[1]) : 0;
		mRect.right = NumberValidationUtil.isNatureNumber(rectArray[2]) ? Integer.parseInt(rectArray[2]) : 0;
		mRect.bottom = NumberValidationUtil.isNatureNumber(rectArray[3]) ? Integer.parseInt(rectArray[3]) : 0;
		return mRect;
	}

}
